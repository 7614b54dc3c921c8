/*
 * Holds one user profile as a Jackson-mapped bean and also sends profile, social and chat requests
 * on that user's behalf. setActivity must run first: it builds the API object that every action
 * method uses, and without it those methods throw a NullPointerException. Each action method
 * stores the caller's request code on that shared API object, then sends either this profile or a
 * small request model (a page, an id, a file key) named by an action string and, for general
 * calls, a group such as "profile", "social" or "chat". The action methods carry @JsonIgnore.
 * Equality and hashing use only the id, while ordering uses the first word of the name.
 */
package com.obroria.jelly.model;

import android.net.Uri;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.firebase.database.Exclude;
import com.obroria.jelly.services.API;
import com.obroria.jelly.utils.BaseActivity;
import com.obroria.jelly.utils.SessionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * ignoreUnknown lets Jackson skip JSON properties that have no matching setter, rather than
 * failing the whole deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileModel extends BaseModel implements Comparable<ProfileModel> {
    /**
     * Only this field decides equals and hashCode. Two profiles with the same id are equal
     * whatever their other fields hold, and two profiles whose ids are both null are also equal.
     */
    private Integer id;
    private Integer communityId;
    private String uid;
    private String email;
    private Boolean blockFacebookFriends;
    private Date registrationDate;
    private String certificationVideo;
    private Boolean isCertified;
    private String fullName;
    private Date certificationDate;
    private String displayName;
    private Short gender;
    private Integer interestedIn;
    private Date birthDate;
    private Long birthDateTimestamp;
    private Double latitude;
    private Double longitude;
    private Integer language;
    private Integer relationshipStatus;
    private Integer lookingFor;
    private String bio;
    private String playerTelephone;
    private Integer height;
    private Integer bodyType;
    private Integer ethnicity;
    private Integer education;
    private Integer religion;
    private Integer zodiacSign;
    private Short extraPreference;
    private Date dateNight;
    private Boolean isPremium;
    private String premiumSource;
    private Boolean isOnline;
    private Boolean isGhost;
    private String bubbleColor;
    private Date lastOnlineDate;
    private Integer matchStatus;
    private Integer subscriberId;
    private Integer carrierId;
    private Boolean emailAllowed;
    private String countryId;
    private String regionLevel1Id;
    private String regionLevel2Id;
    private LocationModel country;
    private LocationModel regionLevel1;
    private LocationModel regionLevel2;
    /**
     * Set only through setActivity. save uses it to build the SessionManager, and getImage binds
     * the MediaModel it creates to it.
     */
    private BaseActivity activity;
    private String password;
    private String carrierUserId;

    private Integer age;
    private String timezone;

    private Date subscriptionEndDate;
    private String subscriptionSource;
    private Date creationDate;
    private Date modificationDate;
    private Date deletionDate;
    private String options;
    /**
     * Starts as an empty list, so getInterests returns a list rather than null until setInterests
     * replaces it.
     */
    private List<Interest> interests = new ArrayList<Interest>();
    private Integer mediaId;
    private MediaModel media;
    private Integer coincidences;
    private Integer distance;
    private Double similarity;
    private Integer views;
    private Date lastViewed;
    private Date matchDate;
    private Boolean isMatch;
    /**
     * A primitive boolean, unlike the other flags, so it reads false rather than null when the
     * JSON omits it.
     */
    private boolean isSubscribed;
    /**
     * Null until setActivity runs. It is shared by all action methods, so each call overwrites the
     * request code left by the previous one.
     */
    private API api;
    private PresenceModel presence;

    public ProfileModel() {

    }

    /**
     * An id alone is enough for this instance to match another profile under equals and hashCode.
     */
    public ProfileModel(Integer id) {
        this.id = id;
    }

    /**
     * Returns this same instance, not a copy.
     */
    @JsonIgnore
    public ProfileModel get() {
        return this;
    }

    /**
     * Each call builds a fresh API for the given activity, replacing the previous one together
     * with any request code stored on it.
     */
    @JsonIgnore
    public void setActivity(BaseActivity activity) {
        api = new API(activity);
        this.activity = activity;
    }

    /**
     * Sends this whole profile instance with the "signIn" action, so the fields set on it
     * beforehand are the sign-in data.
     */
    @JsonIgnore
    public void login(int requestCode) {
        api.setRequestCode(requestCode);
        api.profile(this, "signIn");
    }

    /**
     * Same path as login, but with the "update" action, so this instance's current field values
     * are what gets sent.
     */
    @JsonIgnore
    public void upload(int requestCode) {
        api.setRequestCode(requestCode);
        api.profile(this, "update");
    }

    /**
     * Sends no body. The "get" action alone identifies the request, unlike the overload below,
     * which names a profile id.
     */
    @JsonIgnore
    public void get(int requestCode) {
        api.setRequestCode(requestCode);
        api.profile(null, "get");
    }

    /**
     * Wraps the target id and the viewed flag in a GetModel and sends it through the general call
     * under the "profile" group.
     */
    @JsonIgnore
    public void get(int requestCode, int id, boolean isViewed) {
        api.setRequestCode(requestCode);
        GetModel getModel = new GetModel();
        getModel.setId(id);
        getModel.setViewed(isViewed);
        api.general(getModel, "get", "profile");
    }

    /**
     * Passes a null type, which the overload below turns into "profile", and keeps the
     * profile-picture flag true.
     */
    @JsonIgnore
    public void uploadImage(int requestCode, Uri filePath) {
        uploadImage(requestCode, filePath, null, true);
    }

    @JsonIgnore
    public void uploadImage(int requestCode, Uri filePath, String type, boolean isProfilePicture) {
        // A null or empty type defaults to "profile".
        if (type == null || type.isEmpty()) type = "profile";
        // The profile-picture flag survives only for type "profile". For example, type "other"
        // with isProfilePicture true is sent with false.
        if (!"profile".equals(type)) isProfilePicture = false;
        api.setRequestCode(requestCode);
        api.upload(filePath, type, isProfilePicture);
    }

    /**
     * Hands this instance to a SessionManager built from the stored activity, so setActivity must
     * have run for the activity to be non-null.
     */
    @JsonIgnore
    public void save() {
        new SessionManager(activity).setProfile(this);
    }

    @JsonIgnore
    public void delete(int requestCode) {
        api.setRequestCode(requestCode);
        api.general(null, "delete", "profile");
    }

    /**
     * Shared by getOnlineHome and getOnline, which differ only in the action name sent under the
     * "social" group.
     */
    @JsonIgnore
    private void getOnline(int requestCode, int page, String request) {
        api.setRequestCode(requestCode);
        PageModel pageModel = new PageModel();
        pageModel.setPage(page);
        api.general(pageModel, request, "social");
    }

    @JsonIgnore
    public void getOnlineHome(int requestCode, int page) {
        getOnline(requestCode, page, "fetchOnlineHome");
    }

    @JsonIgnore
    public void getOnline(int requestCode, int page) {
        getOnline(requestCode, page, "fetchOnline");
    }

    /**
     * The page number is stored as the model's level, next to the searched name.
     */
    @JsonIgnore
    public void browse(int requestCode, String name, int page) {
        api.setRequestCode(requestCode);
        BrowseRequestModel model = new BrowseRequestModel();
        model.setFullName(name);
        model.setLevel(page);
        api.general(model, "search", "social");
    }

    /**
     * Wraps the target profile id in an IdModel and sends the "like" action under "social".
     */
    @JsonIgnore
    public void like(int requestCode, int profileId) {
        api.setRequestCode(requestCode);
        IdModel model = new IdModel();
        model.setId(profileId);
        api.general(model, "like", "social");
    }

    /**
     * Same shape as like, but with the "dislike" action.
     */
    @JsonIgnore
    public void dislike(int requestCode, int profileId) {
        api.setRequestCode(requestCode);
        IdModel model = new IdModel();
        model.setId(profileId);
        api.general(model, "dislike", "social");
    }

    /**
     * reportReason may be null; it is passed through to the BlockModel unchanged.
     */
    @JsonIgnore
    public void block(int requestCode, int profileId, Integer reportReason) {
        api.setRequestCode(requestCode);
        BlockModel model = new BlockModel();
        model.setId(profileId);
        model.setReportReasonId(reportReason);
        api.general(model, "block", "social");
    }

    /**
     * Pages through the "fetchViews" action under "social".
     */
    @JsonIgnore
    public void fetchViews(int requestCode, int page) {
        api.setRequestCode(requestCode);
        PageModel model = new PageModel();
        model.setPage(page);
        api.general(model, "fetchViews", "social");
    }

    /**
     * Sends the "fetchMatches" action, not one named after friends.
     */
    @JsonIgnore
    public void fetchFriends(int requestCode, int page) {
        api.setRequestCode(requestCode);
        PageModel model = new PageModel();
        model.setPage(page);
        api.general(model, "fetchMatches", "social");
    }

    /**
     * Sends the "fetchPendingLikes" action under "social", one page at a time.
     */
    @JsonIgnore
    public void fetchPending(int requestCode, int page) {
        api.setRequestCode(requestCode);
        PageModel model = new PageModel();
        model.setPage(page);
        api.general(model, "fetchPendingLikes", "social");
    }

    /**
     * Sends only the file extension, wrapped in a MediaFileModel, to get an upload URL from the
     * "chat" group.
     */
    public void getChatUploadUrl(int requestCode, String extension) {
        api.setRequestCode(requestCode);
        MediaFileModel file = new MediaFileModel();
        file.setExtension(extension);
        api.general(file, "getUploadUrl", "chat");
    }

    /**
     * Sends only the stored file key, wrapped in a MediaFileModel, to get a download URL.
     */
    public void getChatDownloadUrl(int requestCode, String key) {
        api.setRequestCode(requestCode);
        MediaFileModel file = new MediaFileModel();
        file.setKey(key);
        api.general(file, "getDownloadUrl", "chat");
    }


    /**
     * Wraps the single message in a one-element list and delegates to the list overload, which
     * sets the same request code again before sending.
     */
    @JsonIgnore
    public void getChatProfileImages(int requestCode, LastMessageModel lastMessage) {
        api.setRequestCode(requestCode);
        List<LastMessageModel> chats = new ArrayList<LastMessageModel>();
        chats.add(lastMessage);
        getChatProfileImages(requestCode, chats);
    }

    /**
     * The messages travel wrapped in a ChatsArray under the "getProfileImagesUrls" action.
     */
    @JsonIgnore
    public void getChatProfileImages(int requestCode, List<LastMessageModel> chats) {
        api.setRequestCode(requestCode);
        ChatsArray array = new ChatsArray(chats);
        api.general(array, "getProfileImagesUrls", "chat");
    }

    /**
     * Maps a snake_case key to one numeric attribute and returns 0 when that attribute is null or
     * the key is not listed. For example, "body_type" with bodyType unset gives 0, and "age" gives
     * 0 because it has no case. A null key throws a NullPointerException from the switch.
     */
    @JsonIgnore
    public Integer get(String value) {
        switch (value) {
            case "height":
                return height != null ? height : 0;
            case "body_type":
                return bodyType != null ? bodyType : 0;
            case "ethnicity":
                return ethnicity != null ? ethnicity : 0;
            case "education":
                return education != null ? education : 0;
            case "religion":
                return religion != null ? religion : 0;
            case "language":
                return language != null ? language : 0;
            case "looking_for":
                return lookingFor != null ? lookingFor : 0;
            case "zodiac_sign":
                return zodiacSign != null ? zodiacSign : 0;
        }
        return 0;
    }

    /**
     * Does not use the shared API object. It builds a new MediaModel bound to this activity and
     * forwards the image type, profile id and request code to getByType.
     */
    @JsonIgnore
    public void getImage(String imageType, int profileId, int requestCode) {
        MediaModel model = new MediaModel();
        model.setActivity(this.activity);
        model.getByType(imageType, profileId, requestCode);
    }

    /**
     * The receipt string is stored through setType, and the platform is always "android".
     * extraData is attached as given and may be null.
     */
    @JsonIgnore
    public void registerPurchase(int requestCode, String receipt, Map<String, Object> extraData) {
        api.setRequestCode(requestCode);
        PurchaseModel model = new PurchaseModel();
        model.setType(receipt);
        model.setPlatform("android");
        model.setData(extraData);
        api.general(model, "registerPurchase", "profile");
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getCommunityId() {
        return communityId;
    }

    public void setCommunityId(Integer communityId) {
        this.communityId = communityId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Boolean getBlockFacebookFriends() {
        return blockFacebookFriends;
    }

    public void setBlockFacebookFriends(Boolean blockFacebookFriends) {
        this.blockFacebookFriends = blockFacebookFriends;
    }

    public Date getRegistrationDate() {
        return registrationDate;
    }

    public void setRegistrationDate(Date registrationDate) {
        this.registrationDate = registrationDate;
    }

    public String getCertificationVideo() {
        return certificationVideo;
    }

    public void setCertificationVideo(String certificationVideo) {
        this.certificationVideo = certificationVideo;
    }

    /**
     * Getter and setter pairs named getIsX and setIsX make Jackson's default naming map them to
     * the JSON property "isX".
     */
    public Boolean getIsCertified() {
        return isCertified;
    }

    public void setIsCertified(Boolean certified) {
        isCertified = certified;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public Date getCertificationDate() {
        return certificationDate;
    }

    public void setCertificationDate(Date certificationDate) {
        this.certificationDate = certificationDate;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Short getGender() {
        return gender;
    }

    public void setGender(Short gender) {
        this.gender = gender;
    }

    public Integer getInterestedIn() {
        return interestedIn;
    }

    public void setInterestedIn(Integer interestedIn) {
        this.interestedIn = interestedIn;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public Long getBirthDateTimestamp() {
        return birthDateTimestamp;
    }

    public void setBirthDateTimestamp(Long birthDateTimestamp) {
        this.birthDateTimestamp = birthDateTimestamp;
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

    public Integer getLanguage() {
        return language;
    }

    public void setLanguage(Integer language) {
        this.language = language;
    }

    public Integer getRelationshipStatus() {
        return relationshipStatus;
    }

    public void setRelationshipStatus(Integer relationshipStatus) {
        this.relationshipStatus = relationshipStatus;
    }

    public Integer getLookingFor() {
        return lookingFor;
    }

    public void setLookingFor(Integer lookingFor) {
        this.lookingFor = lookingFor;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getPlayerTelephone() {
        return playerTelephone;
    }

    public void setPlayerTelephone(String playerTelephone) {
        this.playerTelephone = playerTelephone;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getBodyType() {
        return bodyType;
    }

    public void setBodyType(Integer bodyType) {
        this.bodyType = bodyType;
    }

    public Integer getEthnicity() {
        return ethnicity;
    }

    public void setEthnicity(Integer ethnicity) {
        this.ethnicity = ethnicity;
    }

    public Integer getEducation() {
        return education;
    }

    public void setEducation(Integer education) {
        this.education = education;
    }

    public Integer getReligion() {
        return religion;
    }

    public void setReligion(Integer religion) {
        this.religion = religion;
    }

    public Integer getZodiacSign() {
        return zodiacSign;
    }

    public void setZodiacSign(Integer zodiacSign) {
        this.zodiacSign = zodiacSign;
    }

    public Short getExtraPreference() {
        return extraPreference;
    }

    public void setExtraPreference(Short extraPreference) {
        this.extraPreference = extraPreference;
    }

    public Date getDateNight() {
        return dateNight;
    }

    public void setDateNight(Date dateNight) {
        this.dateNight = dateNight;
    }

    public Boolean getIsPremium() {
        return isPremium;
    }

    public void setIsPremium(Boolean isPremium) {
        this.isPremium = isPremium;
    }

    public String getPremiumSource() {
        return premiumSource;
    }

    public void setPremiumSource(String premiumSource) {
        this.premiumSource = premiumSource;
    }

    public Boolean getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(Boolean isOnline) {
        this.isOnline = isOnline;
    }

    public Boolean getIsGhost() {
        return isGhost;
    }

    public void setIsGhost(Boolean isGhost) {
        this.isGhost = isGhost;
    }

    public String getBubbleColor() {
        return bubbleColor;
    }

    public void setBubbleColor(String bubbleColor) {
        this.bubbleColor = bubbleColor;
    }

    public Date getLastOnlineDate() {
        return lastOnlineDate;
    }

    public void setLastOnlineDate(Date lastOnlineDate) {
        this.lastOnlineDate = lastOnlineDate;
    }

    public Integer getMatchStatus() {
        return matchStatus;
    }

    public void setMatchStatus(Integer matchStatus) {
        this.matchStatus = matchStatus;
    }

    public Integer getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(Integer subscriberId) {
        this.subscriberId = subscriberId;
    }

    public Integer getCarrierId() {
        return carrierId;
    }

    public void setCarrierId(Integer carrierId) {
        this.carrierId = carrierId;
    }

    public Boolean getEmailAllowed() {
        return emailAllowed;
    }

    public void setEmailAllowed(Boolean emailAllowed) {
        this.emailAllowed = emailAllowed;
    }

    public String getCountryId() {
        return countryId;
    }

    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }

    public String getRegionLevel1Id() {
        return regionLevel1Id;
    }

    public void setRegionLevel1Id(String regionLevel1Id) {
        this.regionLevel1Id = regionLevel1Id;
    }

    public String getRegionLevel2Id() {
        return regionLevel2Id;
    }

    public void setRegionLevel2Id(String regionLevel2Id) {
        this.regionLevel2Id = regionLevel2Id;
    }

    public LocationModel getCountry() {
        return country;
    }

    public void setCountry(LocationModel country) {
        this.country = country;
    }

    public LocationModel getRegionLevel1() {
        return regionLevel1;
    }

    public void setRegionLevel1(LocationModel regionLevel1) {
        this.regionLevel1 = regionLevel1;
    }

    public LocationModel getRegionLevel2() {
        return regionLevel2;
    }

    public void setRegionLevel2(LocationModel regionLevel2) {
        this.regionLevel2 = regionLevel2;
    }

    /**
     * There is no matching setter here; the activity changes only through setActivity, which also
     * rebuilds the API object.
     */
    public BaseActivity getActivity() {
        return activity;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCarrierUserId() {
        return carrierUserId;
    }

    public void setCarrierUserId(String carrierUserId) {
        this.carrierUserId = carrierUserId;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public Date getSubscriptionEndDate() {
        return subscriptionEndDate;
    }

    public void setSubscriptionEndDate(Date subscriptionEndDate) {
        this.subscriptionEndDate = subscriptionEndDate;
    }

    public String getSubscriptionSource() {
        return subscriptionSource;
    }

    public void setSubscriptionSource(String subscriptionSource) {
        this.subscriptionSource = subscriptionSource;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getModificationDate() {
        return modificationDate;
    }

    public void setModificationDate(Date modificationDate) {
        this.modificationDate = modificationDate;
    }

    public Date getDeletionDate() {
        return deletionDate;
    }

    public void setDeletionDate(Date deletionDate) {
        this.deletionDate = deletionDate;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public List<Interest> getInterests() {
        return interests;
    }

    public void setInterests(List<Interest> interests) {
        this.interests = interests;
    }

    public Integer getMediaId() {
        return mediaId;
    }

    public void setMediaId(Integer mediaId) {
        this.mediaId = mediaId;
    }

    public MediaModel getMedia() {
        return media;
    }

    public Integer getCoincidences() {
        return coincidences;
    }

    public void setCoincidences(Integer coincidences) {
        this.coincidences = coincidences;
    }

    public Integer getDistance() {
        return distance;
    }

    public void setDistance(Integer distance) {
        this.distance = distance;
    }

    public Double getSimilarity() {
        return similarity;
    }

    public void setSimilarity(Double similarity) {
        this.similarity = similarity;
    }

    public Integer getViews() {
        return views;
    }

    public void setViews(Integer views) {
        this.views = views;
    }

    public Date getLastViewed() {
        return lastViewed;
    }

    public void setLastViewed(Date lastViewed) {
        this.lastViewed = lastViewed;
    }

    public Date getMatchDate() {
        return matchDate;
    }

    public void setMatchDate(Date matchDate) {
        this.matchDate = matchDate;
    }

    public Boolean getIsMatch() {
        return isMatch;
    }

    public void setIsMatch(Boolean match) {
        isMatch = match;
    }

    /**
     * Returns false when the value was never set, because the field is primitive.
     */
    public boolean getIsSubscribed() {
        return isSubscribed;
    }

    public void setIsSubscribed(boolean subscribed) {
        isSubscribed = subscribed;
    }

    public void setMedia(MediaModel media) {
        this.media = media;
    }


    // Orders profiles by the first word of their display name, falling back to the full name
    @Override
    public int compareTo(ProfileModel profile) {
        // Both names start empty, so a profile with no usable name sorts before any profile that
        // has one.
        String ownName = "";
        String otherName = "";

        String otherFullName;

        // Uses the other profile's display name unless it is null or blank after trimming, and
        // otherwise falls back to its full name, which may itself be null.
        if (profile.getDisplayName() == null || profile.getDisplayName().trim().isEmpty()) {
            otherFullName = profile.getFullName();
        } else {
            otherFullName = profile.getDisplayName();
        }

        if (otherFullName != null) {
            otherName = otherFullName.trim();
            // Keeps only the text before the first space. For example, "  Ana Maria " is trimmed
            // to "Ana Maria" and then cut to "Ana". Only the space character splits the name; tabs
            // do not.
            if (otherName.contains(" ")) otherName = otherName.substring(0, otherName.indexOf(" ")).trim();
        }

        String ownFullName;

        // The same choice as for the other profile: the display name unless it is blank, otherwise
        // the full name.
        if (displayName == null || displayName.trim().isEmpty()) {
            ownFullName = fullName;
        } else {
            ownFullName = displayName;
        }

        if (ownFullName != null) {
            ownName = ownFullName.trim();
            if (ownName.contains(" ")) ownName = ownName.substring(0, ownName.indexOf(" ")).trim();
        }

        // String.compareTo compares UTF-16 code units, so the order is case-sensitive: "Zed" sorts
        // before "bob".
        return ownName.compareTo(otherName);
    }

    @Exclude
    public PresenceModel getPresence() {
        return presence;
    }

    public void setPresence(PresenceModel presence) {
        this.presence = presence;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so an instance of a subclass is never equal to a plain
        // ProfileModel.
        if (o == null || getClass() != o.getClass()) return false;
        ProfileModel that = (ProfileModel) o;
        return Objects.equals(id, that.id);
    }

    /**
     * Hashes only the id, matching equals. Changing the id of a profile already stored in a
     * hash-based set or map leaves it in the wrong bucket.
     */
    @Override
    public int hashCode() {

        return Objects.hash(id);
    }
}
