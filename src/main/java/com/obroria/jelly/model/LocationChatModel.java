package com.obroria.jelly.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.firebase.database.Exclude;

/**
 * A shared position in a chat message. Only latitude and longitude are stored; the "lat,lng" text
 * is derived, so it is kept out of both Jackson and the Firebase database.
 */
public class LocationChatModel {
    private Double latitude;
    private Double longitude;

    public LocationChatModel() {
    }

    public LocationChatModel(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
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
     * "lat,lng", for example "45.1,9.2", as used for a map marker or a geo: URI.
     */
    @Exclude
    @JsonIgnore
    public String getCoordinates() {
        return latitude + "," + longitude;
    }

    @Override
    public String toString() {
        return "LocationChatModel{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
