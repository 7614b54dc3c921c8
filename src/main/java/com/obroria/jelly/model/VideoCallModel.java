package com.obroria.jelly.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.obroria.jelly.services.API;
import com.obroria.jelly.utils.BaseActivity;
import com.obroria.jelly.utils.Const;

/**
 * A video call with another user. As a request it carries the other user's id (subjectId) and,
 * when answering, the session id of the call; the answer replaces it with the video session
 * credentials (apiKey, sessionId, token) and the caller's own profile. The API exists only after
 * setActivity, so generateVideoCallToken needs that call first.
 */
public class VideoCallModel extends BaseModel {
    private Integer subjectId;
    private String sessionId;
    private String apiKey;
    private String token;
    private ProfileModel profile;
    private ProfileModel subject;
    private BaseActivity activity;
    private API api;

    public VideoCallModel() {
    }

    public VideoCallModel(int subjectId, String sessionId) {
        this.subjectId = subjectId;
        this.sessionId = sessionId;
    }

    @JsonIgnore
    public void setActivity(BaseActivity activity) {
        api = new API(activity);
        this.activity = activity;
    }

    /**
     * Sends this object, so a null sessionId (placing a call) is left out.
     */
    @JsonIgnore
    public void generateVideoCallToken(int tag) {
        api.setRequestCode(tag);
        api.general(this, Const.METHOD_GENERATE_VIDEO_CALL_TOKEN, Const.PATH_SOCIAL);
    }

    public Integer getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Integer subjectId) {
        this.subjectId = subjectId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public ProfileModel getProfile() {
        return profile;
    }

    public void setProfile(ProfileModel profile) {
        this.profile = profile;
    }

    public ProfileModel getSubject() {
        return subject;
    }

    public void setSubject(ProfileModel subject) {
        this.subject = subject;
    }
}
