package com.obroria.jelly.model;

/**
 * Params of media "get": the collection to list and, for another user's media, the profile id
 * (left out for the own media).
 */
class MediaRequestModel extends BaseModel {
    private String collectionType;
    private Integer profileId;

    public String getCollectionType() {
        return collectionType;
    }

    public void setCollectionType(String collectionType) {
        this.collectionType = collectionType;
    }

    public Integer getProfileId() {
        return profileId;
    }

    public void setProfileId(Integer profileId) {
        this.profileId = profileId;
    }
}
