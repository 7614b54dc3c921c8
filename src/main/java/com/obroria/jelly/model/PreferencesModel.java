package com.obroria.jelly.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.obroria.jelly.services.API;
import com.obroria.jelly.utils.BaseActivity;
import com.obroria.jelly.utils.Const;

/**
 * The user's search preferences, which also issue their own fetch and update requests. The API
 * exists only after setActivity, so fetch and update need that call first. The catalog criteria
 * are bit masks of catalog ids, one per catalog type, read and written by type name.
 */
public class PreferencesModel extends BaseModel {
    private Double latitude;
    private Double longitude;
    private Integer distance;
    private Integer minAge;
    private Integer maxAge;
    private Integer extraPreference;
    @JsonProperty("height")
    private Integer height;
    @JsonProperty("bodyType")
    private Integer bodyType;
    @JsonProperty("ethnicity")
    private Integer ethnicity;
    @JsonProperty("education")
    private Integer education;
    @JsonProperty("religion")
    private Integer religion;
    @JsonProperty("language")
    private Integer language;
    private LocationModel country;
    private LocationModel regionLevel1;
    private LocationModel regionLevel2;
    private BaseActivity activity;
    private API api;

    @JsonIgnore
    public void setActivity(BaseActivity activity) {
        api = new API(activity);
        this.activity = activity;
    }

    /**
     * Asks for the stored preferences; nothing is sent besides the default params.
     */
    @JsonIgnore
    public void fetch(int tag) {
        api.setRequestCode(tag);
        api.general(null, Const.METHOD_FETCH_SEARCH_PREFERENCES, Const.PATH_SOCIAL);
    }

    /**
     * Sends this whole object, so only the fields that are not null go out.
     */
    @JsonIgnore
    public void update(int tag) {
        api.setRequestCode(tag);
        api.general(this, Const.METHOD_UPDATE_SEARCH_PREFERENCES, Const.PATH_SOCIAL);
    }

    /**
     * type is a catalog type ("height", "body_type", "ethnicity", "education", "religion",
     * "language"); any other type returns null.
     */
    @JsonIgnore
    public Integer getCatalogValue(String type) {
        switch (type) {
            case "height":
                return height;
            case "body_type":
                return bodyType;
            case "ethnicity":
                return ethnicity;
            case "education":
                return education;
            case "religion":
                return religion;
            case "language":
                return language;
            default:
                return null;
        }
    }

    /**
     * Any type other than the six of getCatalogValue is ignored.
     */
    @JsonIgnore
    public void setCatalogValue(String type, Integer value) {
        switch (type) {
            case "height":
                height = value;
                break;
            case "body_type":
                bodyType = value;
                break;
            case "ethnicity":
                ethnicity = value;
                break;
            case "education":
                education = value;
                break;
            case "religion":
                religion = value;
                break;
            case "language":
                language = value;
                break;
        }
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Integer getDistance() {
        return distance;
    }

    public void setDistance(Integer distance) {
        this.distance = distance;
    }

    public Integer getMinAge() {
        return minAge;
    }

    public void setMinAge(Integer minAge) {
        this.minAge = minAge;
    }

    public Integer getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(Integer maxAge) {
        this.maxAge = maxAge;
    }

    public Integer getExtraPreference() {
        return extraPreference;
    }

    public void setExtraPreference(Integer extraPreference) {
        this.extraPreference = extraPreference;
    }

    public LocationModel getCountry() {
        return country;
    }

    public void setCountry(LocationModel country) {
        this.country = country;
    }

    public LocationModel getRegionLevel1() {
        return regionLevel1;
    }

    public void setRegionLevel1(LocationModel regionLevel1) {
        this.regionLevel1 = regionLevel1;
    }

    public LocationModel getRegionLevel2() {
        return regionLevel2;
    }

    public void setRegionLevel2(LocationModel regionLevel2) {
        this.regionLevel2 = regionLevel2;
    }
}
