package com.obroria.jelly.model;

import com.google.firebase.database.Exclude;

import java.util.Calendar;

/**
 * One chat message as stored under chats/<chatId>/<messageId> in the Firebase database. The id is
 * the database key and level/showDate are display state set by the conversation screen, so their
 * getters are excluded from the database; Jackson (used to copy message lists) still carries them.
 * level and showDate start non-null because the adapter compares and unboxes them.
 */
public class MessageModel {
    private String id;
    private Integer senderId;
    private String text;
    private String type;
    private Long sendingDate;
    private String thumb;
    private String key;
    private String gift;
    private LocationChatModel location;
    private Integer level = 0;
    private Boolean showDate = false;

    public MessageModel() {
    }

    /**
     * A new outgoing message, stamped with the current time.
     */
    public MessageModel(Integer senderId, String text, String type) {
        this.senderId = senderId;
        this.text = text;
        this.type = type;
        this.sendingDate = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * A row built for display only, such as a date section header.
     */
    public MessageModel(String id, Integer senderId, String text, String type, Long sendingDate, int level) {
        this.id = id;
        this.senderId = senderId;
        this.text = text;
        this.type = type;
        this.sendingDate = sendingDate;
        this.level = level;
    }

    @Exclude
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getSenderId() {
        return senderId;
    }

    public void setSenderId(Integer senderId) {
        this.senderId = senderId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getSendingDate() {
        return sendingDate;
    }

    public void setSendingDate(Long sendingDate) {
        this.sendingDate = sendingDate;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getGift() {
        return gift;
    }

    public void setGift(String gift) {
        this.gift = gift;
    }

    public LocationChatModel getLocation() {
        return location;
    }

    public void setLocation(LocationChatModel location) {
        this.location = location;
    }

    @Exclude
    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    @Exclude
    public Boolean getShowDate() {
        return showDate;
    }

    public void setShowDate(Boolean showDate) {
        this.showDate = showDate;
    }
}
