package com.obroria.jelly.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of profiles from the social lists (search, matches, pending likes, views). For search,
 * level is the search level the page came from and limit the page size asked for.
 */
public class BrowseModel extends BaseModel {
    private List<ProfileModel> result = new ArrayList<>();
    private Integer level;
    private Integer limit;

    public List<ProfileModel> getResult() {
        return result;
    }

    public void setResult(List<ProfileModel> result) {
        this.result = result;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }
}
