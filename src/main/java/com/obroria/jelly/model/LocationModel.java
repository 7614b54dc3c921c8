package com.obroria.jelly.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A named place (country, region or city level). Parcelable because MapsActivity hands the
 * levels back to SearchActivity as Intent extras. Newer platforms give Parcelable a default
 * getStability(), which Jackson would otherwise write (and then refuse to read) as "stability".
 */
@JsonIgnoreProperties({"stability"})
public class LocationModel extends BaseModel implements Parcelable {
    private String name;

    public LocationModel() {
    }

    protected LocationModel(Parcel in) {
        name = in.readString();
    }

    public static final Creator<LocationModel> CREATOR = new Creator<LocationModel>() {
        @Override
        public LocationModel createFromParcel(Parcel in) {
            return new LocationModel(in);
        }

        @Override
        public LocationModel[] newArray(int size) {
            return new LocationModel[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }
}
