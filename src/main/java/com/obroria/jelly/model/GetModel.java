package com.obroria.jelly.model;

/**
 * Params of profile "get" for another user: the profile id and whether the look counts as a view.
 */
class GetModel extends BaseModel {
    private Integer id;
    private Boolean viewed;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Boolean getViewed() {
        return viewed;
    }

    public void setViewed(Boolean viewed) {
        this.viewed = viewed;
    }
}
