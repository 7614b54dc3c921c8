package com.obroria.jelly.model;

/**
 * Params that carry only a profile id (like, dislike).
 */
class IdModel extends BaseModel {
    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
