/*
 * Describes a chat's latest message, as read from JSON or from Firebase Realtime Database, and can
 * turn an outgoing message into a map of child paths for writing. Unknown JSON fields are skipped
 * on read. The getters marked with Firebase's Exclude keep urls, profile, id and presence out of
 * Firebase's mapping. Identity rests on the id alone through equals and hashCode, so lists and
 * sets of these models match entries by id even when their text or dates differ.
 */
package com.obroria.jelly.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LastMessageModel {

    private Long deletionDate;
    private Integer id,senderId;
    private Long readingDate;
    private Long receivingDate;
    private Long sendingDate;
    private String text, type, action, sessionId,status;
    private Integer unreadMessages;
    private ImageUrlsModel urls;
    private ProfileModel profile;
    private PresenceModel presence;
    private LocationChatModel location;
    private Long blockingDate;

    /**
     * The no-argument constructor lets Jackson and Firebase create instances before filling fields
     * through setters.
     */
    public LastMessageModel() {
    }

    /**
     * Builds a model carrying only an id, which is enough for equals-based lookups such as indexOf
     * or contains.
     */
    public LastMessageModel(Integer id) {
        this.id = id;
    }

    /**
     * Builds an outgoing message; id, dates other than sendingDate, urls and the remaining fields
     * stay null.
     */
    public LastMessageModel(Integer senderId, String text, String type, Long sendingDate, String action, LocationChatModel location) {
        this.senderId = senderId;
        this.text = text;
        this.type = type;
        this.sendingDate = sendingDate;
        this.action = action;
        this.location = location;
    }

    @Exclude
    public ImageUrlsModel getUrls() {
        return urls;
    }

    public void setUrls(ImageUrlsModel urls) {
        this.urls = urls;
    }

    @Exclude
    public ProfileModel getProfile() {
        return profile;
    }

    public void setProfile(ProfileModel profile) {
        this.profile = profile;
    }

    public Long getDeletionDate() {
        return deletionDate;
    }

    public void setDeletionDate(Long deletionDate) {
        this.deletionDate = deletionDate;
    }

    @Exclude
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Long getReadingDate() {
        return readingDate;
    }

    public void setReadingDate(Long readingDate) {
        this.readingDate = readingDate;
    }

    public Long getReceivingDate() {
        return receivingDate;
    }

    public void setReceivingDate(Long receivingDate) {
        this.receivingDate = receivingDate;
    }

    public Integer getSenderId() {
        return senderId;
    }

    public void setSenderId(Integer senderId) {
        this.senderId = senderId;
    }

    public Long getSendingDate() {
        return sendingDate;
    }

    public void setSendingDate(Long sendingDate) {
        this.sendingDate = sendingDate;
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

    public Integer getUnreadMessages() {
        return unreadMessages;
    }

    public void setUnreadMessages(Integer unreadMessages) {
        this.unreadMessages = unreadMessages;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    @Exclude
    public PresenceModel getPresence() {
        return presence;
    }

    public void setPresence(PresenceModel presence) {
        this.presence = presence;
    }

    public LocationChatModel getLocation() {
        return location;
    }

    public void setLocation(LocationChatModel location) {
        this.location = location;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Long getBlockingDate() {
        return blockingDate;
    }

    public void setBlockingDate(Long blockingDate) {
        this.blockingDate = blockingDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Equality uses the id alone, so two messages with the same id are equal whatever their text
     * or dates; two null ids are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LastMessageModel that = (LastMessageModel) o;
        return Objects.equals(id, that.id);
    }

    /**
     * Hashes the id only, matching equals, so changing text or dates leaves a stored element's
     * hash unchanged.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        // Lists every field, calling toString on the nested urls, profile, presence and location
        // models.
        return "LastMessageModel{" +
                "deletionDate=" + deletionDate +
                ", id=" + id +
                ", readingDate=" + readingDate +
                ", receivingDate=" + receivingDate +
                ", senderId=" + senderId +
                ", sendingDate=" + sendingDate +
                ", text='" + text + '\'' +
                ", type='" + type + '\'' +
                ", unreadMessages=" + unreadMessages +
                ", urls=" + urls +
                ", profile=" + profile +
                ", action='" + action + '\'' +
                ", presence=" + presence +
                ", location=" + location +
                ", sessionId='" + sessionId + '\'' +
                ", blockingDate=" + blockingDate +
                ", status='" + status + '\'' +
                '}';
    }

    /**
     * Keys are child paths under root, so root "chats/c1/last" yields keys such as
     * "chats/c1/last/text"; urls and location are stored as whole objects, not split into
     * subpaths.
     */
    public Map<String, Object> toMap(String root) {
        // Only the sending side of the message goes in: id, the reading, receiving, deletion and
        // blocking dates, unread count, profile, presence and status are left out.
        Map<String, Object> result = new HashMap<>();
        // A HashMap accepts null values, so fields that are null still appear as keys mapped to
        // null.
        result.put(root + "/senderId", senderId);
        result.put(root + "/sendingDate", sendingDate);
        result.put(root + "/type", type);
        result.put(root + "/action", action);
        result.put(root + "/text", text);
        result.put(root + "/urls", urls);
        result.put(root + "/location", location);
        // giftId and sessionId are always mapped to null, whatever this model's sessionId holds.
        result.put(root + "/giftId", null);
        result.put(root + "/sessionId", null);

        return result;
    }
}
