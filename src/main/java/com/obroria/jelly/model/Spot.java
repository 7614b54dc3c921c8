package com.obroria.jelly.model;

/**
 * One card of the swipe stack: the profile id and its medium and thumbnail image URLs. clone is
 * public so the swipe screen can copy the current cards before a diff.
 */
public class Spot implements Cloneable {
    private Integer id;
    private String url;
    private String thumbUrl;

    public Spot(Integer id, String url, String thumbUrl) {
        this.id = id;
        this.url = url;
        this.thumbUrl = thumbUrl;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
