/*
 * Jackson fills result through setResult when a page of online profiles is read from a reply.
 */
package com.obroria.jelly.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of online profiles (fetchOnline, fetchOnlineHome).
 */
public class OnlineModel extends BaseModel {
    /**
     * Starts empty, so a reply without a result field gives an empty page.
     */
    private List<ProfileModel> result = new ArrayList<>();

    public List<ProfileModel> getResult() {
        return result;
    }

    public void setResult(List<ProfileModel> result) {
        this.result = result;
    }
}
