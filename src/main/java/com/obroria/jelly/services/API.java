/*
 * Sends JSON-RPC calls and media uploads to the backend at BuildConfig.API_URL and passes the
 * answers back to the BaseActivity given at construction. Each JSON call wraps a method name and
 * params in a JsonRPCModel and posts it on the application's Volley queue with headers built from
 * SessionManager. The reply is parsed into a ResponseModel, and its raw result string goes to
 * onAPIResponse together with a request code. Error bodies, parse failures and Volley errors
 * (through CustomErrorListener) all end in handleGenericError. That method re-registers the app on
 * an expired token, drops the session for a deleted account, and otherwise calls onAPIError. A
 * signIn call through profile also starts a verifySubscriptionV2 call when it succeeds.
 */
package com.obroria.jelly.services;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obroria.jelly.BuildConfig;
import com.obroria.jelly.MainApplication;
import com.obroria.jelly.model.BaseModel;
import com.obroria.jelly.model.ErrorModel;
import com.obroria.jelly.model.JsonRPCModel;
import com.obroria.jelly.model.MediaModel;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.model.PurchaseModel;
import com.obroria.jelly.model.ReceivingDateModel;
import com.obroria.jelly.model.RegisterModel;
import com.obroria.jelly.model.RegistrationTokenModel;
import com.obroria.jelly.model.ResponseModel;
import com.obroria.jelly.utils.BaseActivity;
import com.obroria.jelly.utils.Const;
import com.obroria.jelly.utils.SessionManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class API {
    /**
     * Also used as the Volley queue tag for every request this class adds.
     */
    private static final String TAG = "API";
    /**
     * registerApp accepts a result only if its text contains this substring; any other successful
     * result is ignored without a callback.
     */
    private static final String BEARER = "Bearer";
    /**
     * Only general() applies this as its retry timeout; the other Volley requests keep whatever
     * policy the queue gives them.
     */
    private final static int MY_SOCKET_TIMEOUT_MS = 10 * 1000; //10 *1000, 10 segundos de timeout
    /**
     * Only registerApp and the token and receiving-date calls build their URL from this field, by
     * appending "app"; profile, upload and general read BuildConfig.API_URL directly.
     */
    private String url;
    /**
     * Stays null with the no-argument constructor. handleGenericError checks for null, but
     * authHeaders, registerApp's headers, profile's response handling and upload use it directly,
     * so those calls need the activity constructor.
     */
    private BaseActivity mCurrentActivity;
    /**
     * handleGenericError always reports this field as it stands when the error arrives. This
     * includes errors from general(), whose successful answers use the value copied when the call
     * started.
     */
    private int requestCode;
    /**
     * WaitOperation multiplies this by 1000 to get its sleep in milliseconds, so 3 gives 3000 ms
     * and the initial 0 gives no wait.
     */
    private int currentConnectionRetries = 0;

    public API() {
        this.url = BuildConfig.API_URL;
    }

    public API(BaseActivity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
        this.url = BuildConfig.API_URL;
    }

    /**
     * Builds a new map on every call, reading tokenApi for Authorization and token for ID-TOKEN
     * from the session. The current stored values are therefore sent even if they changed after
     * the request was queued.
     */
    private Map<String, String> authHeaders() {
        SessionManager sessionManager = new SessionManager(mCurrentActivity);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", "Linux; Android, for Jelly social");
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", sessionManager.getUserDetails().get("tokenApi"));
        headers.put("ID-TOKEN", sessionManager.getUserDetails().get("token"));
        return headers;
    }

    /**
     * Passed back unchanged to onAPIResponse and onAPIError so the activity can tell which call
     * answered. Set it before starting a request; general() and upload() keep it for their own
     * answer, the other callbacks read the field when the response arrives.
     */
    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * Posts a "register" call with an empty RegisterModel to the "app" endpoint. On success the
     * returned token goes to SessionManager.appRegistered, and then login chooses between doLogin
     * and logoutUser. handleGenericError calls this with true when the server reports an expired
     * token.
     */
    public void registerApp(final boolean login) {
        try {
            final String appUrl = this.url + "app";
            final JsonRPCModel r = new JsonRPCModel("register", new RegisterModel());
            // toJSON yields a map that is copied into the request body here and also handed to the
            // error listener.
            JSONObject jsonParams = new JSONObject(r.toJSON());
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, appUrl, jsonParams,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                try {
                                    ObjectMapper mapper = new ObjectMapper();
                                    // Jackson reads the whole reply; a body that does not fit
                                    // ResponseModel throws IOException and is reported as an
                                    // unknown error.
                                    ResponseModel responseModel = mapper.readValue(response.toString(), ResponseModel.class);
                                    if (responseModel.getError() == null && responseModel.getResult() != null) {
                                        // When a result arrives without error but lacks the
                                        // substring, nothing is stored, no error is raised and the
                                        // activity gets no callback.
                                        if (responseModel.getResult().toString().contains(BEARER)) {
                                            String token = responseModel.getResult().toString();
                                            SessionManager sessionManager = new SessionManager(mCurrentActivity);
                                            sessionManager.appRegistered(token);
                                            if (login) {
                                                sessionManager.doLogin();
                                            } else {
                                                sessionManager.logoutUser();
                                            }
                                        }
                                    } else {
                                        if (responseModel.getError() != null) {
                                            handleGenericError(responseModel.getError());
                                        } else {
                                            //Error desconocido
                                            handleGenericError(null);
                                        }
                                    }
                                } catch (IOException e) {
                                    Log.e(TAG, "Error while converting response");
                                    //Error desconocido
                                    handleGenericError(null);
                                }
                            } else {
                                //Error desconocido
                                handleGenericError(null);
                            }
                        }
                    }, new CustomErrorListener(appUrl, "register", r.toJSON())) {
                /**
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Read each time Volley asks for headers and sent as APP-UID, so the device id
                    // goes with every attempt of this request.
                    String android_id = Settings.Secure.getString(mCurrentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
                    Log.d("UID", android_id);

                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("User-Agent", "Linux; Android, for Jelly social");
                    headers.put("Content-Type", "application/json");
                    headers.put("CLIENT-UID", "YOUR_CLIENT_UID");
                    headers.put("APP-UID", android_id);
                    return headers;
                }

            };

            MainApplication.getInstance().addToRequestQueue(jsObjRequest, TAG);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

    }

    /**
     * Sends both the new and the previous token so the server can replace one with the other.
     */
    public void registerNotificationToken(final Context context, final String registrationToken, final String oldRegistrationToken) {
        this.updateNotificationToken("updateRegistrationToken", context, registrationToken, oldRegistrationToken);
    }

    /**
     * Passes null as the old token, so only the given token is sent with the disassociate method.
     */
    public void disassociateRegistrationToken(final Context context, final String token) {
        this.updateNotificationToken("disassociateRegistrationToken", context, token, null);
    }

    /**
     * Fire-and-forget call: a successful reply is discarded. Failures still go through
     * CustomErrorListener and handleGenericError, which calls the activity only if one was given.
     */
    private void updateNotificationToken(String methodName, final Context context, final String registrationToken, final String oldRegistrationToken) {
        try {
            final String appUrl = this.url + "app";
            final JsonRPCModel rpc = new JsonRPCModel(methodName, new RegistrationTokenModel(registrationToken, oldRegistrationToken));
            JSONObject jsonParams = new JSONObject(rpc.toJSON());
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, appUrl, jsonParams,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            //do nothing
                        }
                    }, new CustomErrorListener(appUrl, methodName, rpc.toJSON())) {
                @Override
                public Map<String, String> getHeaders() {
                    // Headers come from the passed Context rather than mCurrentActivity, and carry
                    // only Authorization without ID-TOKEN.
                    SessionManager sessionManager = new SessionManager(context);
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("User-Agent", "Linux; Android, for Jelly social");
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", sessionManager.getUserDetails().get("tokenApi"));
                    return headers;
                }

            };

            MainApplication.getInstance().addToRequestQueue(jsObjRequest, TAG);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Sends the receiver and sender ids as a ReceivingDateModel. The success response is ignored.
     */
    public void updateReceivingDate(final Context context, final Integer receiverId, final Integer senderId) {
        try {
            final String appUrl = this.url + "app";
            final JsonRPCModel rpc = new JsonRPCModel("updateReceivingDate", new ReceivingDateModel(receiverId, senderId));
            JSONObject jsonParams = new JSONObject(rpc.toJSON());
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, appUrl, jsonParams,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            //do nothing
                        }
                    }, new CustomErrorListener(appUrl, "updateReceivingDate", rpc.toJSON())) {
                @Override
                public Map<String, String> getHeaders() {
                    // Uses the passed Context for the session, so this call needs no activity.
                    SessionManager sessionManager = new SessionManager(context);
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("User-Agent", "Linux; Android, for Jelly social");
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", sessionManager.getUserDetails().get("tokenApi"));
                    return headers;
                }

            };

            MainApplication.getInstance().addToRequestQueue(jsObjRequest, TAG);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }


    /**
     * Sends the call with the default empty RegisterModel as params.
     */
    public void profile(final String methodName) {
        this.profile(null, methodName);
    }

    /**
     * Posts to the "profile" endpoint, using the given profile as params or an empty RegisterModel
     * when it is null. A successful answer always reaches onAPIResponse. Before that, signIn
     * stores the token and profile and starts verifySubscriptionV2, and verifySubscriptionV2
     * stores the PurchaseModel and refreshes the notification token.
     */
    public void profile(final ProfileModel profile, final String methodName) {
        // This local shadows the url field and is built from BuildConfig directly.
        final String url = BuildConfig.API_URL + "profile";
        try {
            final JsonRPCModel rpc = new JsonRPCModel(methodName, new RegisterModel());
            if (profile != null) {
                rpc.setParams(profile);
            }
            JSONObject jsonParams = new JSONObject(rpc.toJSON());
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, jsonParams,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                try {
                                    ObjectMapper mapper = new ObjectMapper();
                                    ResponseModel responseModel = mapper.readValue(response.toString(), ResponseModel.class);
                                    if (responseModel.getError() == null && responseModel.getResult() != null) {
                                        if (methodName.equals("signIn")) {
                                            // The signIn result is expected to be a JSON object,
                                            // which Jackson reads into an untyped LinkedHashMap.
                                            LinkedHashMap resultObject = (LinkedHashMap) responseModel.getResult();
                                            // The token is stored only if the key is present; the
                                            // profile is saved either way.
                                            if (resultObject.containsKey("token")) {
                                                String token = resultObject.get("token").toString();
                                                SessionManager sessionManager = new SessionManager(mCurrentActivity);
                                                sessionManager.logged2API(token);
                                            }
                                            ObjectMapper profileMapper = new ObjectMapper();
                                            // Writes the nested profile map back to JSON and reads
                                            // it as ProfileModel, turning the untyped map into the
                                            // typed model.
                                            String serialized = profileMapper.writeValueAsString(resultObject.get("profile"));
                                            ProfileModel newProfile = profileMapper.readValue(serialized, ProfileModel.class);
                                            newProfile.setActivity(mCurrentActivity);
                                            newProfile.save();
                                            //Verificar status de suscripcion
                                            API.this.profile(new ProfileModel(), "verifySubscriptionV2");

                                        } else if (methodName.equals("verifySubscriptionV2")) {
                                            ObjectMapper profileMapper = new ObjectMapper();
                                            String serialized = profileMapper.writeValueAsString(responseModel.getResult());
                                            PurchaseModel purchase = profileMapper.readValue(serialized, PurchaseModel.class);
                                            Log.d(TAG, "Subscription status: " + purchase);
                                            SessionManager sessionManager = new SessionManager(mCurrentActivity);
                                            sessionManager.setSubscription(purchase);

                                            new SessionManager(mCurrentActivity).refreshFirebaseToken();
                                        }
                                        // getString turns an object result into its JSON text, so
                                        // callers always get a string to parse.
                                        mCurrentActivity.onAPIResponse(requestCode, response.getString("result"));
                                    } else {
                                        if (responseModel.getError() != null) {
                                            handleGenericError(responseModel.getError());
                                        } else {
                                            //Error desconocido
                                            handleGenericError(null);
                                        }
                                    }
                                } catch (IOException e) {
                                    Log.e(TAG, "Error while converting response");
                                    //Error desconocido
                                    handleGenericError(null);
                                } catch (JSONException e) {
                                    Log.e(TAG, "Error while converting response");
                                    //Error desconocido
                                    handleGenericError(null);
                                }
                            } else {
                                //Error desconocido
                                handleGenericError(null);
                            }
                        }
                    }, new CustomErrorListener(url, methodName, rpc.toJSON())) {
                /**
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return authHeaders();
                }
            };

            MainApplication.getInstance().addToRequestQueue(jsObjRequest, TAG);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

    }

    /**
     * Takes the extension from the path and looks up its MIME type, falling back to image/jpg. For
     * example, "/x/photo.png" gives "png" and "image/png", while "/x/photo" gives an empty
     * extension, no type, and so "image/jpg".
     */
    private static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = null;
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        if (type == null) {
            type = "image/jpg";// fallback type.
        }
        return type;
    }

    /**
     * Builds a multipart form with the file and collectionType, posts it with OkHttp to
     * media/upload on a new client, and returns at once. A 200 reply is parsed as MediaModel, and
     * when setDefault is true the media id is set as the default profile image. The raw body is
     * then posted to the activity on the main thread.
     */
    public void upload(Uri resultUri, String collectionType, final boolean setDefault) {
        // Kept per call: the profile update it starts (2021) may reset the field before this answer is posted.
        final int requestCode = this.requestCode;
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);
        // Only the URI's path is used, so a URI whose path is not an existing local file sends
        // just the collectionType part.
        File sourceFile = new File(resultUri.getPath());
        if (sourceFile.exists()) {
            final MediaType MEDIA_TYPE = MediaType.parse(getMimeType(sourceFile.getAbsolutePath()));
            multipartBuilder.addFormDataPart("file", sourceFile.getName(), RequestBody.create(MEDIA_TYPE, sourceFile));
        } else {
            Log.d(TAG, "file not exist ");
        }

        multipartBuilder.addFormDataPart("collectionType", collectionType);
        RequestBody postBody = multipartBuilder.build();

        SessionManager sessionManager = new SessionManager(mCurrentActivity);

        Request request = new Request.Builder()
                .url(BuildConfig.API_URL + "media/upload")
                .post(postBody)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Authorization", sessionManager.getUserDetails().get("tokenApi"))
                .addHeader("User-Agent", "Linux; Android, for Jelly social")
                .build();
        OkHttpClient client = new OkHttpClient.Builder()
                .build();

        // OkHttp runs these callbacks on a background thread, which is why every activity call
        // below is posted to the main looper.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // A network failure reaches the activity as code 503 with an empty message, as in handleGenericError.
                new Handler(Looper.getMainLooper()).post(() -> mCurrentActivity.onAPIError(requestCode, new ErrorModel(503, "")));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                // Only an HTTP 200 response is processed. Any other status produces no callback to
                // the activity.
                if (response.code() == 200) {
                    // The body can be read only once, so it is kept here for both the MediaModel
                    // parse and the activity callback.
                    final String body = response.body().string();
                    MediaModel media = new ObjectMapper().readValue(body, MediaModel.class);
                    if (setDefault) {
                        ProfileModel newProfile = new ProfileModel();
                        newProfile.setActivity(mCurrentActivity);
                        newProfile.setMediaId(media.getId());
                        // Starts the default-image update before the activity receives the upload
                        // answer.
                        newProfile.upload(Const.REQUEST_PROFILE_SET_DEFAULT_IMAGE);

                    }
                    new Handler(Looper.getMainLooper()).post(() -> mCurrentActivity.onAPIResponse(requestCode, body));
                }
                // Reached for every status, so non-200 responses are closed without being read.
                response.close();
                Log.d(TAG, "Imagen se subió correctamente");
            }
        });


    }

    /**
     * Generic RPC call to any path under the API URL, with baseModel as params or an empty
     * RegisterModel when it is null. Success passes the raw result with the request code copied at
     * call time; every failure goes to handleGenericError.
     */
    public void general(final BaseModel baseModel, final String methodName, final String urlPath) {
        // Kept per call: a later call (a swipe's like while the next page loads) must not take this answer.
        final int requestCode = this.requestCode;
        try {
            final String url = BuildConfig.API_URL + urlPath;

            final JsonRPCModel r = new JsonRPCModel(methodName, new RegisterModel());
            if (baseModel != null) {
                r.setParams(baseModel);
            }
            JSONObject jsonParams = new JSONObject(r.toJSON());

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, jsonParams,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                try {
                                    ObjectMapper mapper = new ObjectMapper();
                                    ResponseModel responseModel = mapper.readValue(response.toString(), ResponseModel.class);

                                    if (responseModel.getError() == null && responseModel.getResult() != null) {
                                        mCurrentActivity.onAPIResponse(requestCode, response.getString("result"));
                                    } else {
                                        if (responseModel.getError() != null) {
                                            handleGenericError(responseModel.getError());
                                        } else {
                                            //Error desconocido
                                            handleGenericError(null);
                                        }
                                    }
                                } catch (IOException e) {
                                    Log.e(TAG, "Error while converting response");
                                    //Error desconocido
                                    handleGenericError(null);
                                } catch (JSONException e) {
                                    Log.e(TAG, "Error while converting response");
                                    //Error desconocido
                                    handleGenericError(null);
                                }
                            } else {
                                //Error desconocido
                                handleGenericError(null);
                            }
                        }
                    }, new CustomErrorListener(url, methodName, r.toJSON())) {
                /**
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return authHeaders();
                }

            };
            // Adding request to request queue
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // The retry policy set above starts at 10000 ms and uses Volley's default of one retry
            // with multiplier 1. The second attempt therefore waits 10000 + 10000 × 1 = 20000 ms
            // before the error listener runs.
            MainApplication.getInstance().addToRequestQueue(jsObjRequest, TAG);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

    }

    /**
     * Decodes the error body as UTF-8 and returns its JSON-RPC error. The result is null when
     * there is no network response (timeout, no connection), no body, a body that does not parse,
     * or a body with no error. A null result leads handleGenericError to report 503.
     */
    private ErrorModel getResponseError(VolleyError error) {
        String responseString = null;
        try {
            if (error != null && error.networkResponse != null) {
                if (error.networkResponse.data != null) {
                    responseString = new String(error.networkResponse.data, "utf-8");
                    ResponseModel responseModel = new ObjectMapper().readValue(responseString, ResponseModel.class);
                    Log.e(TAG, "Error: " + error.getMessage());
                    return responseModel.getError();
                }
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Logs which URL and RPC method failed and names the Volley error type for the log. It then
     * passes any server error from the body to handleGenericError.
     */
    class CustomErrorListener implements Response.ErrorListener {
        private String url;
        private String method;
        private Map<String, Object> params;

        public CustomErrorListener(String url, String method, Map<String, Object> params) {
            this.url = url;
            this.method = method;
            this.params = params;

        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "URL" + this.url + ", method:" + this.method);
            // In Volley, NoConnectionError extends NetworkError, so it must be tested before the
            // NetworkError branch or it would be logged under that label.
            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                Log.e(TAG, "TimeoutError|NoConnectionError: " + error.getMessage());
            } else if (error instanceof AuthFailureError) {
                Log.e(TAG, "AuthFailureError: " + error.getMessage());
            } else if (error instanceof ServerError) {
                Log.e(TAG, "ServerError: " + error.getMessage());
            } else if (error instanceof NetworkError) {
                Log.e(TAG, "NetworkError: " + error.getMessage());
            } else if (error instanceof ParseError) {
                Log.e(TAG, "ParseError: " + error.getMessage());
            }
            // Runs for every error type, including ones none of the branches above matched.
            handleGenericError(getResponseError(error));
        }
    }

    /**
     * Routes an error by its code. An expired token re-registers the app and a deleted account
     * drops the session, and neither of these calls the activity. Any other code is logged and
     * passed to onAPIError, and null becomes a 503 with an empty message. Nothing happens without
     * an activity except logging.
     */
    private void handleGenericError(ErrorModel errorModel) {
        if (errorModel != null) {
            switch (errorModel.getCode()) {
                case -50002:
                    //Token expirado
                    if (this.mCurrentActivity != null) {
                        if (!MainApplication.getInstance().IS_REFRESHING_TOKEN) {
                            // The shared flag is set before registerApp starts, so other requests
                            // failing with the same code meanwhile do not start more
                            // registrations.
                            MainApplication.getInstance().IS_REFRESHING_TOKEN = true;
                            // true makes a successful registration call doLogin instead of
                            // logoutUser.
                            registerApp(true);
                        }
                    }
                    break;
                case Const.ERROR_ACCOUNT_DELETED:
                    //Perfil no existe, se elimina sesión
                    if (this.mCurrentActivity != null) {
                        new SessionManager(this.mCurrentActivity).deleteUser();
                    }
                    break;
                default:
                    if (errorModel.getMessage() != null) {
                        Log.e(TAG, errorModel.getMessage());
                    }
                    if (this.mCurrentActivity != null)
                        mCurrentActivity.onAPIError(requestCode, errorModel);
            }
        } else {
            Log.e(TAG, "Error desconocido, intentar más tarde");
            // 503 is the generic code the activity receives for any error with no server detail.
            ErrorModel errorM = new ErrorModel(503, "");
            if (this.mCurrentActivity != null)
                mCurrentActivity.onAPIError(requestCode, errorM);
        }
    }

    /**
     * Sleeps off the main thread for the configured number of seconds, then calls
     * registerApp(true) from onPostExecute, which AsyncTask runs on the main thread.
     */
    private class WaitOperation extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            try {
                Thread.sleep(currentConnectionRetries * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            registerApp(true);
            super.onPostExecute(result);
        }
    }
}
