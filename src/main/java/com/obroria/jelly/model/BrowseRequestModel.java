package com.obroria.jelly.model;

/**
 * Params of social "search": an optional name filter (left out while null) and the search level.
 */
class BrowseRequestModel extends BaseModel {
    private String fullName;
    private Integer level;

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }
}
