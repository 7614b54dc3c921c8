/*
 * Describes one media item and issues the media requests about it. getByType asks for the items of
 * a collection type, optionally for one profile, while delete and move send this item itself. Each
 * request first stores its tag on the API instance, then calls it with an action and the "media"
 * group. The API exists only after setActivity, so setActivity must come before any of these
 * calls, or api is null and they throw NullPointerException.
 */
package com.obroria.jelly.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.obroria.jelly.services.API;
import com.obroria.jelly.utils.BaseActivity;

import java.util.Date;

public class MediaModel extends BaseModel {
    private Integer id, mediaCollectionId;
    private String collectionType, type, extension, filename, source;
    private String name;
    private ImageUrlsModel urls;
    private Boolean isApproved;
    /**
     * Starts false so it is never null before setSelected; its getter and setter are ignored by
     * Jackson, so it stays out of JSON.
     */
    private Boolean selected = false;
    private Date creationDate;
    private MediaCollectionModel mediaCollection;
    private BaseActivity activity;
    private API api;

    @JsonIgnore
    public void setActivity(BaseActivity activity) {
        // A new API instance replaces any earlier one on every call.
        api = new API(activity);
        this.activity = activity;
    }



    @JsonIgnore
    public void getByType(String type, int profileId, int tag) {
        api.setRequestCode(tag);
        MediaRequestModel mediaRequestModel = new MediaRequestModel();
        mediaRequestModel.setCollectionType(type);
        // A profileId of zero or less leaves the request's profile id unset, so the two-argument
        // overload, which passes 0, requests without one.
        if(profileId>0)
        mediaRequestModel.setProfileId(profileId);
        api.general(mediaRequestModel, "get","media");
    }

    @JsonIgnore
    public void delete(int tag) {
        // Sets the tag on the shared API first; the same order holds in getByType and move.
        api.setRequestCode(tag);
        api.general(this, "delete","media");
    }

    @JsonIgnore
    public void move(int tag) {
        api.setRequestCode(tag);
        api.general(this, "move","media");
    }

    @JsonIgnore
    public void getByType(String type, int tag) {
        getByType(type,0,tag);
    }


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }


    public String getCollectionType() {
        return collectionType;
    }

    public void setCollectionType(String collectionType) {
        this.collectionType = collectionType;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public ImageUrlsModel getUrls() {
        return urls;
    }

    public void setUrls(ImageUrlsModel urls) {
        this.urls = urls;
    }

    public Integer getMediaCollectionId() {
        return mediaCollectionId;
    }

    public void setMediaCollectionId(Integer mediaCollectionId) {
        this.mediaCollectionId = mediaCollectionId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Held as java.util.Date; BaseModel's default ObjectMapper writes it as epoch milliseconds.
     */
    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Jackson does not pick up an is-prefixed getter returning the Boolean wrapper by default, so
     * this annotation exposes it under the name isApproved.
     */
    @JsonProperty("isApproved")
    public Boolean isApproved() {
        return isApproved;
    }

    public void setApproved(Boolean approved) {
        isApproved = approved;
    }

    public MediaCollectionModel getMediaCollection() {
        return mediaCollection;
    }

    public void setMediaCollection(MediaCollectionModel mediaCollection) {
        this.mediaCollection = mediaCollection;
    }

    @JsonIgnore
    public Boolean getSelected() {
        return selected;
    }

    @JsonIgnore
    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        // Includes the activity and API objects through their own toString.
        return "MediaModel{" +
                "id=" + id +
                ", mediaCollectionId=" + mediaCollectionId +
                ", collectionType='" + collectionType + '\'' +
                ", type='" + type + '\'' +
                ", extension='" + extension + '\'' +
                ", filename='" + filename + '\'' +
                ", name='" + name + '\'' +
                ", urls=" + urls +
                ", isApproved=" + isApproved +
                ", creationDate=" + creationDate +
                ", mediaCollection=" + mediaCollection +
                ", selected=" + selected +
                ", activity=" + activity +
                ", api=" + api +
                '}';
    }
}
