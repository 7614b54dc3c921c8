package com.obroria.jelly.model;

/**
 * The URLs of one image in its three sizes. A plain bean (no-arg constructor, getter and setter
 * per field) so that both Jackson and the Firebase database mapper can read and write it.
 */
public class ImageUrlsModel {
    private String thumb;
    private String medium;
    private String large;

    public ImageUrlsModel() {
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getMedium() {
        return medium;
    }

    public void setMedium(String medium) {
        this.medium = medium;
    }

    public String getLarge() {
        return large;
    }

    public void setLarge(String large) {
        this.large = large;
    }

    @Override
    public String toString() {
        return "ImageUrlsModel{" +
                "thumb='" + thumb + '\'' +
                ", medium='" + medium + '\'' +
                ", large='" + large + '\'' +
                '}';
    }
}
