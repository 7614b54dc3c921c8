package com.obroria.jelly.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.obroria.jelly.services.API;
import com.obroria.jelly.utils.BaseActivity;
import com.obroria.jelly.utils.Const;

/**
 * A city, which can also look itself up: by name (answers a list of cities under
 * REQUEST_FIND_BY_NAME) or by coordinates (answers one city under REQUEST_FIND_BY_COORDINATES).
 * Only the constructors taking an activity create the API.
 */
public class CityModel extends BaseModel {
    private String name;
    private String displayName;
    private Double latitude;
    private Double longitude;
    private BaseActivity activity;
    private API api;

    public CityModel() {
    }

    public CityModel(BaseActivity activity, String name) {
        this.api = new API(activity);
        this.activity = activity;
        this.name = name;
    }

    public CityModel(BaseActivity activity, Double latitude, Double longitude) {
        this.api = new API(activity);
        this.activity = activity;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Sends {name}.
     */
    @JsonIgnore
    public void findByName() {
        api.setRequestCode(Const.REQUEST_FIND_BY_NAME);
        api.general(this, Const.METHOD_FIND_BY_NAME, Const.PATH_CITY);
    }

    /**
     * Sends {latitude, longitude}.
     */
    @JsonIgnore
    public void findByCoordinates() {
        api.setRequestCode(Const.REQUEST_FIND_BY_COORDINATES);
        api.general(this, Const.METHOD_FIND_BY_COORDINATES, Const.PATH_CITY);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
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

    /**
     * The display name, which the location dropdown also puts in its text field when a city is
     * picked.
     */
    @Override
    public String toString() {
        return displayName;
    }
}
