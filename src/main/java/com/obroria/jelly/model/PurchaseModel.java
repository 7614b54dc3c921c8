package com.obroria.jelly.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * A subscription purchase. It goes out as the registerPurchase payload (type, platform and the
 * store's purchase data) and comes back from registerPurchase and verifySubscriptionV2 as the
 * subscription state, which SessionManager keeps as JSON.
 */
public class PurchaseModel extends BaseModel {
    private String type;
    private String platform;
    private Map<String, Object> data;
    private Boolean isSubscribed;
    private String provider;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    /**
     * Pinned to "isSubscribed", the name setIsSubscribed reads, so the flag survives the round
     * trip through the session; a Boolean "is" getter would otherwise not be a Jackson property.
     */
    @JsonProperty("isSubscribed")
    public Boolean isSubscribed() {
        return isSubscribed;
    }

    @JsonProperty("isSubscribed")
    public void setIsSubscribed(Boolean subscribed) {
        isSubscribed = subscribed;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    @Override
    public String toString() {
        return "PurchaseModel{" +
                "type='" + type + '\'' +
                ", platform='" + platform + '\'' +
                ", isSubscribed=" + isSubscribed +
                ", provider='" + provider + '\'' +
                '}';
    }
}
