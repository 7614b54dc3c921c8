package com.obroria.jelly.model;

/**
 * A gift from configs/giftsList in the Firebase database: small is the image file name shown in
 * the picker, base the one sent in the chat. The list is ordered by id and only available gifts
 * are offered.
 */
public class GiftModel {
    private Integer id;
    private String small;
    private String base;
    private Boolean available;

    public GiftModel() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getSmall() {
        return small;
    }

    public void setSmall(String small) {
        this.small = small;
    }

    public String getBase() {
        return base;
    }

    public void setBase(String base) {
        this.base = base;
    }

    public Boolean getAvailable() {
        return available;
    }

    public void setAvailable(Boolean available) {
        this.available = available;
    }
}
