/*
 * Shared constants in one final holder that cannot be instantiated. It holds integer request ids,
 * string keys for catalogs, perks, images, messages and announcements, backend path segments and
 * method names, numeric limits, error codes and wizard step indexes. Other classes read the fields
 * directly. Nothing here holds state or runs logic except the constructor's refusal.
 */
package com.obroria.jelly.utils;

import com.obroria.jelly.BuildConfig;

public final class Const {



    public final static String LOGOUT = "LOGOUT";

    // Request codes
    public static final int REQUEST_LOCATION = 1000;
    /**
     * 1001 continues the 1000 block begun by REQUEST_LOCATION, which is kept apart from the
     * 2000-series ids below.
     */
    public static final int REQUEST_CAMERA = 1001;
    public static final int REQUEST_BROWSE = 2070;
    /**
     * Used as the requestId of onAPIResponse and onAPIError, each value must be unique so a
     * handler can tell calls apart. The ids are grouped in blocks: profile 2000–2026, catalog
     * 2030s, media 2040s, then 2050, 2060s, 2070, 2080s and 2090–2098. Check every value before
     * adding one.
     */
    public static final int REQUEST_PROFILE_GET = 2000;
    public static final int REQUEST_PROFILE_SAVE_ALL = 2001;
    public static final int REQUEST_PROFILE_SAVE_LOCATION = 2002;
    public static final int REQUEST_PROFILE_SAVE_GENDER = 2003;
    public static final int REQUEST_PROFILE_SAVE_BIRTHDATE = 2004;
    public static final int REQUEST_PROFILE_SAVE_INTERESTED_IN = 2005;
    public static final int REQUEST_PROFILE_SAVE_LOOKING_FOR = 2006;
    public static final int REQUEST_PROFILE_SAVE_EXTRA_PREFERENCE = 2007;
    public static final int REQUEST_PROFILE_SAVE_HEIGHT = 2008;
    public static final int REQUEST_PROFILE_SAVE_BODY_TYPE = 2009;
    public static final int REQUEST_PROFILE_SAVE_ETHNICITY = 2010;
    public static final int REQUEST_PROFILE_SAVE_EDUCATION = 2011;
    public static final int REQUEST_PROFILE_SAVE_RELIGION = 2012;
    public static final int REQUEST_PROFILE_SAVE_BIO = 2013;
    public static final int REQUEST_PROFILE_SAVE_CATALOG_VALUE = 2014;
    public static final int REQUEST_PROFILE_UPLOAD_IMAGE_PROFILE = 2015;
    public static final int REQUEST_PROFILE_UPLOAD_IMAGE_PUBLIC = 2016;
    public static final int REQUEST_PROFILE_UPLOAD_IMAGE_PRIVATE = 2017;
    /**
     * These TYPE_IMAGE ids are request numbers, separate from the TYPE_IMAGE_* strings further
     * down that carry the image kind itself.
     */
    public static final int REQUEST_PROFILE_TYPE_IMAGE_PROFILE = 2018;
    public static final int REQUEST_PROFILE_TYPE_IMAGE_PUBLIC = 2019;
    public static final int REQUEST_PROFILE_TYPE_IMAGE_PRIVATE = 2020;
    public static final int REQUEST_PROFILE_SET_DEFAULT_IMAGE = 2021;
    public static final int REQUEST_PROFILE_DELETE = 2022;
    public static final int REQUEST_PROFILE_SAVE_LANGUAGE = 2023;
    public static final int REQUEST_PROFILE_SAVE_INTERESTS = 2024;
    public static final int REQUEST_PROFILE_SAVE_IS_GHOST = 2025;
    public static final int REQUEST_PROFILE_SAVE_BUBBLE_COLOR = 2026;
    public static final int REQUEST_CATALOG = 2030;
    public static final int REQUEST_CATALOG_MULTIPLE = 2031;
    public static final int REQUEST_MEDIA_PROFILE_DELETE = 2040;
    public static final int REQUEST_MEDIA_PUBLIC_DELETE = 2041;
    public static final int REQUEST_MEDIA_PRIVATE_DELETE = 2042;
    public static final int REQUEST_MEDIA_MOVE = 2043;
    public static final int REQUEST_ONLINE_HOME = 2050;
    public static final int REQUEST_UPDATE_SEARCH_PREFERENCES = 2060;
    public static final int REQUEST_FETCH_SEARCH_PREFERENCES = 2061;
    /**
     * 2093 sits inside the 2090 block, out of line order, rather than beside the 2080–2082 fetch
     * ids.
     */
    public static final int REQUEST_FETCH_CHAT_LIST = 2093;
    public static final int REQUEST_FETCH_VIEWS = 2080;
    public static final int REQUEST_FETCH_FRIEND = 2081;
    public static final int REQUEST_FETCH_PENDING = 2082;
    public final static int REQUEST_LIKE = 2090;
    public final static int REQUEST_DISLIKE = 2091;
    public final static int REQUEST_BLOCK = 2092;
    public final static int REQUEST_GET_UPLOAD_URL = 2094;
    public final static int REQUEST_GET_DOWNLOAD_URL = 2095;
    public final static int REQUEST_FIND_BY_COORDINATES = 2096;
    public final static int REQUEST_FIND_BY_NAME = 2097;
    public final static int REQUEST_GENERATE_VIDEO_CALL_TOKEN = 2098;


    //Connection retries setup
    public static final int CONNECTION_RETRIES = 3;

    // App numbers
    public final static int MAX_IMAGE_PROFILE = 6;

    public final static int MIN_HEIGHT = 640;
    public static final int LARGE_WIDTH = 1280;
    public static final int THUMB_WIDTH = 300;
    /**
     * DatePickerFragment subtracts this from the current year when no date is preset, so a picker
     * opened on day D of year Y starts on day D of year Y minus 18.
     */
    public final static int ADULT_AGE = 18;

    // Catalog types
    public final static String CATALOG_LOOKING_FOR = "looking_for";
    /**
     * Catalog type values are lowercase snake_case and all differ, so each can serve as a lookup
     * key or switch label.
     */
    public final static String CATALOG_EXTRA_PREFERENCE = "extra_preference";
    public final static String CATALOG_HEIGHT = "height";
    public final static String CATALOG_BODY_TYPE = "body_type";
    public final static String CATALOG_ETHNICITY = "ethnicity";
    public final static String CATALOG_EDUCATION = "education";
    public final static String CATALOG_RELIGION = "religion";
    public final static String CATALOG_INTEREST = "interest";
    public final static String CATALOG_ZODIAC_SIGN = "zodiac_sign";
    public final static String CATALOG_REPORT_REASON = "report_reason";
    public final static String CATALOG_LANGUAGE = "language";

    // Perks
    public final static String PERK_VIDEO_CALL = "videoCall";
    /**
     * Perk values use camelCase, unlike the snake_case catalog values, so compare them exactly as
     * written.
     */
    public final static String PERK_DIRECT_MESSAGES = "directMessages";
    public final static String PERK_GIFTS = "gifts";
    public final static String PERK_GHOST = "ghost";
    public final static String PERK_VIEWERS = "viewers";
    public final static String PERK_BUBBLE_COLOR = "bubbleColor";
    public final static String PERK_JUMBO_TILES = "jumboTiles";


    // Image types
    public final static String TYPE_IMAGE_PROFILE = "profile";
    /**
     * These strings name the image kinds themselves; the REQUEST_PROFILE_*_IMAGE_* integers above
     * cover the same three kinds but are request ids.
     */
    public final static String TYPE_IMAGE_PRIVATE = "private";
    public final static String TYPE_IMAGE_PUBLIC = "public";

    // Default map location
    public static double DEFAULT_LATITUDE = 40.71427;
    /**
     * Neither coordinate is final, so any class can change the default position at run time and
     * every later reader sees the change.
     */
    public static double DEFAULT_LONGITUDE = -74.00597;

    /**
     * Format string with one %s, filled through String.format with the marker location; zoom,
     * size, map type and marker colour are fixed in the query.
     */
    public final static String GOOGLE_STATIC = "https://maps.googleapis.com/maps/api/staticmap?zoom=16&size=200x200&maptype=roadmap&markers=color:red|%s&key=YOUR_GOOGLE_MAPS_API_KEY";
    /**
     * The %s becomes the last path segment, the gift image name.
     */
    public final static String GIFTS_STATIC = BuildConfig.API_URL + "static/gifts/gifts_img/%s";

    // API paths
    public static final String PATH_APP = "app";
    /**
     * Path values carry no leading or trailing slash; only PATH_MEDIA_UPLOAD nests one segment
     * under another.
     */
    public static final String PATH_GENERAL = "general";
    public static final String PATH_CITY = "city";
    public static final String PATH_PROFILE = "profile";
    public static final String PATH_MEDIA = "media";
    public static final String PATH_MEDIA_UPLOAD = "media/upload";
    public static final String PATH_SOCIAL = "social";
    public static final String PATH_CHAT = "chat";

    // Methods for Profile
    public final static String METHOD_GET = "get";
    /**
     * Values can differ from names: METHOD_UPDATE_PROFILE holds update and METHOD_GET_CATALOGO
     * holds retrieveCatalog, so search by value when tracing a call.
     */
    public final static String METHOD_UPDATE_PROFILE = "update";

    // General API Methods
    public static final String METHOD_GET_CATALOGO = "retrieveCatalog";

    // Users API Methods
    public final static String METHOD_REGISTER = "register";
    public final static String METHOD_SIGNIN = "signIn";
    public final static String METHOD_DISASSOCIATE_REGISTRATION_TOKEN = "disassociateRegistrationToken";
    public final static String METHOD_UPDATE_REGISTRATION_TOKEN = "updateRegistrationToken";
    public final static String METHOD_UPDATE_RECEIVING_DATE = "updateReceivingDate";
    /**
     * The value has a V2 suffix that the constant's name lacks.
     */
    public final static String METHOD_VERIFY_SUBSCRIPTION = "verifySubscriptionV2";
    public final static String METHOD_REGISTER_PURCHASE = "registerPurchase";

    // Social API Methods

    public final static String METHOD_DELETE = "delete";
    public final static String METHOD_MOVE = "move";

    public final static String METHOD_SEARCH = "search";
    public final static String METHOD_LIKE = "like";
    public final static String METHOD_DISLIKE = "dislike";
    public final static String METHOD_BLOCK = "block";
    public final static String METHOD_FETCH_VIEW = "fetchViews";
    public final static String METHOD_FETCH_ONLINE = "fetchOnline";
    public final static String METHOD_FETCH_ONLINE_HOME = "fetchOnlineHome";
    public final static String METHOD_FETCH_MATCHES = "fetchMatches";
    public final static String METHOD_FETCH_PENDING = "fetchPendingLikes";
    public final static String METHOD_GENERATE_VIDEO_CALL_TOKEN = "generateVideoCallToken";
    public static final String METHOD_FIND_BY_COORDINATES = "findByCoordinates";
    public static final String METHOD_FIND_BY_NAME = "findByName";

    /**
     * Values shorten Preferences to Prefs; use them as written.
     */
    public final static String METHOD_UPDATE_SEARCH_PREFERENCES = "updateSearchPrefs";
    public final static String METHOD_FETCH_SEARCH_PREFERENCES = "fetchSearchPrefs";

    // Chat API Methods
    public static final String METHOD_GET_CHAT_UPLOAD_URL = "getUploadUrl";
    public static final String METHOD_GET_CHAT_DOWNLOAD_URL = "getDownloadUrl";
    public static final String METHOD_GET_CHAT_PROFILE_IMAGES = "getProfileImagesUrls";

    // Message actions
    public final static String MESSAGE_ACTION_NEW_MESSAGE = "newMessage";
    /**
     * Action values are camelCase, while the message type values below are all lowercase with no
     * separators, as in audiocall and videocall.
     */
    public final static String MESSAGE_ACTION_RECEIVED_BY = "receivedBy";
    public final static String MESSAGE_ACTION_READ_BY = "readBy";

    // Message types
    public final static String TYPE_MESSAGE_TEXT = "text";
    public final static String TYPE_MESSAGE_IMAGE = "image";
    public final static String TYPE_MESSAGE_VIDEO = "video";
    public final static String TYPE_MESSAGE_ANNOUNCEMENT = "announcement";
    public final static String TYPE_MESSAGE_GIFT = "gift";
    public final static String TYPE_MESSAGE_LOCATION = "location";
    public final static String TYPE_MESSAGE_AUDIO_CALL = "audiocall";
    public final static String TYPE_MESSAGE_VIDEO_CALL = "videocall";

    // Announcement types
    public static final String ANNOUNCEMENT_TYPE_ANSWERED_CALL = "answered_call";
    /**
     * Announcement values join outcome and call kind with an underscore; plain calls and video
     * calls have separate values.
     */
    public static final String ANNOUNCEMENT_TYPE_MISSED_CALL = "missed_call";
    public static final String ANNOUNCEMENT_TYPE_MISSED_VIDEOCALL = "missed_videocall";
    public static final String ANNOUNCEMENT_TYPE_ANSWERED_VIDEOCALL = "answered_videocall";

    // Notifications details
    public static final String CHANNEL_ID = "jelly_channel_id";
    /**
     * When used to create a notification channel, the name and description appear in the system
     * notification settings, while the id identifies the channel and must stay stable.
     */
    public static final String CHANNEL_NAME = "Messages";
    public static final String CHANNEL_DESCRIPTION = "Channel for notification messages";

    // Error codes
    public static final int ERROR_UNAUTHORIZED = -50000;
    /**
     * All error codes are negative, apart from the positive request ids. The -500xx group has gaps
     * (-50009 follows -50002), and ERROR_UNAUTHORIZED1 stands outside it at -32001.
     */
    public static final int ERROR_FORBIDDEN = -50001;
    public static final int ERROR_TOKEN_EXPIRED = -50002;
    public static final int ERROR_UNAUTHORIZED1 = -32001;
    public static final int ERROR_ACCOUNT_DELETED = -50009;

    /**
     * 10000 is above every request id here, so it cannot collide with them.
     */
    public static final int CONFIGURATION_ACTIVITY = 10000;


    // Wizard steps
    public static final int WIZARD_STEP_PHOTO = 0;
    /**
     * Steps run from 0 to 8 with no gaps, so they can double as zero-based positions; inserting a
     * step means renumbering every later one.
     */
    public static final int WIZARD_STEP_GENDER = 1;
    public static final int WIZARD_STEP_BIRTHDATE = 2;
    public static final int WIZARD_STEP_INTERESTED_IN = 3;
    public static final int WIZARD_STEP_LOOKING_FOR = 4;
    public static final int WIZARD_STEP_EXTRA_PREFS = 5;
    public static final int WIZARD_STEP_ADDITIONAL_INFO = 6;
    public static final int WIZARD_STEP_EXTRA_ADDITIONAL_INFO = 7;
    public static final int WIZARD_STEP_ABOUT_INFO = 8;

    public static final String USER_AGENT = "Linux; Android, for Jelly social";

    /**
     * Throwing also blocks construction by reflection, which a private constructor alone would
     * allow.
     */
    private Const() {
        // Utility class; don't instantiate.
        throw new AssertionError();
    }
}
