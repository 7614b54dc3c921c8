/*
 * Runs the settings screen for the logged-in profile. It reads the stored profile and subscription
 * from SessionManager, sets up the toolbar, and wires each button to a confirmation dialog, a
 * server call, an external intent or an in-app dialog. Changes to the ghost flag, bubble color and
 * account deletion are sent through ProfileModel with a numeric request code. onAPIResponse
 * matches that code when the reply arrives, and only then updates the locally saved profile.
 * Subscriber-only features check MainApplication's subscription state on every use, and open
 * PurchaseActivity when there is no active subscription.
 */
package com.obroria.jelly.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;
import com.obroria.jelly.MainApplication;
import com.obroria.jelly.PurchaseActivity;
import com.obroria.jelly.R;
import com.obroria.jelly.firebase.CallBack;
import com.obroria.jelly.model.BubbleColorModel;
import com.obroria.jelly.model.ErrorModel;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.model.PurchaseModel;
import com.obroria.jelly.utils.BaseActivity;
import com.obroria.jelly.utils.Const;
import com.obroria.jelly.utils.PurchaseHelper;
import com.obroria.jelly.utils.SessionManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Screen state is kept in fields so that the click listeners, the color dialog and the
 * asynchronous onAPIResponse callback all see the same values. For example, selectedColor is
 * chosen in the dialog and is read again once the server confirms the upload.
 */
public class ConfigurationActivity extends BaseActivity {

    /**
     * Grid cell that currently shows the check mark. The item click handler clears its icon before
     * it marks a new cell, so at most one cell is marked.
     */
    private TextView selectedColorView;
    /**
     * Starts as the profile's stored color, parsed from JSON, and is replaced on each grid tap.
     * Both the dialog's confirm button and the 2026 branch of onAPIResponse read it.
     */
    private BubbleColorModel selectedColor;
    private Integer profileId;
    /**
     * Holds the ghost value most recently sent to the server. The 2025 branch of onAPIResponse
     * copies it into the saved profile after a successful reply.
     */
    private Boolean isGhost;
    private PurchaseHelper purchaseHelper;
    private MaterialCheckBox chkGhost;
    private MaterialButton btnBubbleColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration);

        // The helper's listener only logs. Here the helper is used just to open subscription
        // management from the cancel button.
        purchaseHelper = new PurchaseHelper(mCurrentActivity, getPurchaseHelperListener());
        SessionManager sessionManager = new SessionManager(mCurrentActivity);
        ProfileModel profileModel = sessionManager.getProfile();
        profileId = profileModel.getId();
        try {
            // The stored color is a JSON string. A null value, or JSON that fails to parse, leaves
            // selectedColor null, and then setBtnBubbleColor leaves the button's icon as it is.
            selectedColor = profileModel.getBubbleColor() != null ? new ObjectMapper().readValue(profileModel.getBubbleColor(), BubbleColorModel.class) : null;
        } catch (IOException ignored) {
        }
        // Configure toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        mCurrentActivity.setSupportActionBar(toolbar);
        mCurrentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mCurrentActivity.setTitle("");
        // Views
        final LinearLayout layGhost = findViewById(R.id.layGhost);
        chkGhost = findViewById(R.id.ghost);
        final LinearLayout layBubbleColor = findViewById(R.id.layBubbleColor);
        btnBubbleColor = findViewById(R.id.btnBubbleColor);
        // This has to run after btnBubbleColor is assigned, because setBtnBubbleColor draws onto
        // that field.
        setBtnBubbleColor(selectedColor);
        final MaterialButton btnDeleteConversations = findViewById(R.id.delete_conversations);
        final MaterialButton btnReportIssue = findViewById(R.id.report_issue);
        final MaterialButton btnSuggestions = findViewById(R.id.suggestions);
        final MaterialButton btnAbout = findViewById(R.id.about);
        final MaterialButton btnFaq = findViewById(R.id.faq);
        final MaterialButton btnTermsConditions = findViewById(R.id.terms_conditions);
        final MaterialButton btnNoticePrivacy = findViewById(R.id.notice_privacy);
        final MaterialButton btnCancelSubscription = findViewById(R.id.cancel_subscription);
        final MaterialButton btnLogout = findViewById(R.id.logout);
        final MaterialButton btnDeleteAccount = findViewById(R.id.delete_account);
        // Checkbox:
        isGhost = profileModel.getIsGhost() != null ? profileModel.getIsGhost() : false;
        // Without an active subscription the checkbox always starts unchecked, whatever the stored
        // profile says.
        if (!MainApplication.getInstance().checkSubscription()) {
            isGhost = false;
        }
        // The initial state is set before the listener is attached, so restoring it does not
        // trigger an upload.
        chkGhost.setChecked(isGhost);
        chkGhost.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A change that only restores the current state (an upload the server did not
                // accept being undone) is no choice of the user's: nothing is sent.
                if (isChecked == isGhost) return;
                // Check subscription
                if (MainApplication.getInstance().checkSubscription()) {
                    // Call WebServices
                    chkGhost.setEnabled(false);
                    // isGhost changes before the server confirms. The checkbox stays disabled
                    // until the 2025 reply arrives, which re-enables it; a successful reply saves
                    // this value locally, any other undoes it.
                    isGhost = isChecked;
                    ProfileModel profileModel = new ProfileModel();
                    profileModel.setActivity(mCurrentActivity);
                    profileModel.setId(profileId);
                    profileModel.setIsGhost(isChecked);
                    // Request code 2025 routes the server's reply to the ghost branch of
                    // onAPIResponse.
                    profileModel.upload(Const.REQUEST_PROFILE_SAVE_IS_GHOST);
                } else {
                    // For non-subscribers the tick is reverted at once and the purchase screen is
                    // opened with request code 19091.
                    chkGhost.setChecked(false);
                    Intent intent = new Intent(mCurrentActivity, PurchaseActivity.class);
                    mCurrentActivity.startActivityForResult(intent, 19091);
                }
            }
        });
        // Bubble color
        btnBubbleColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The color picker opens only for subscribers. Everyone else is sent to the
                // purchase screen with the same request code as the ghost checkbox.
                if (MainApplication.getInstance().checkSubscription()) {
                    showBubbleColorDialog();
                } else {
                    Intent intent = new Intent(mCurrentActivity, PurchaseActivity.class);
                    mCurrentActivity.startActivityForResult(intent, 19091);
                }
            }
        });
        // Check ghost perk
        MainApplication.getInstance().checkSubscriptionPerk("ghost", new CallBack<Boolean, Object>() {
            @Override
            public void onSuccess(Boolean data) {
                // The row is only ever made visible here. A false result or an error leaves its
                // visibility as the layout set it.
                if (data) {
                    layGhost.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(Object object) {

            }
        });
        // Check bubble color perk
        MainApplication.getInstance().checkSubscriptionPerk("bubbleColor", new CallBack<Boolean, Object>() {
            @Override
            public void onSuccess(Boolean data) {
                // This works the same way as the ghost perk check, but applies to the bubble color
                // row.
                if (data) {
                    layBubbleColor.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(Object object) {

            }
        });
        // After confirmation the chat service deletes every conversation for profileId. Success
        // gives no feedback, and failure shows a generic error toast.
        btnDeleteConversations.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Alert dialog confirmation
                showDialog(R.string.settings_delete_all_conversations_query_title, R.string.settings_delete_all_conversations_query_body, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Call WebServices
                        MainApplication.getInstance().getChatService().deleteAllConversations(profileId, new CallBack<Object, Object>() {
                            @Override
                            public void onSuccess(Object data) {

                            }

                            @Override
                            public void onError(Object object) {
                                Toast.makeText(mCurrentActivity, R.string.error_general, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }
        });
        // Report issue via email
        btnReportIssue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                sendEmail();
            }
        });
        // Suggestions
        btnSuggestions.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openWebView();
            }
        });
        // About
        btnAbout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showAbout();
            }
        });
        // FAQs
        btnFaq.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openUrlInBrowser("https://social-app.example/faqs/");
            }
        });
        // Terms & Conditions
        btnTermsConditions.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openUrlInBrowser("https://social-app.example/terms.php");
            }
        });
        // Notice of privacy
        btnNoticePrivacy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openUrlInBrowser("https://social-app.example/privacy.php");
            }
        });
        // Show cancel subscription:
        PurchaseModel subscription = sessionManager.getSubscription();
        // Cancel is offered only for an active subscription whose provider is "google", because
        // gotoManageSubscription goes through the billing helper.
        if (subscription.isSubscribed() && subscription.getProvider().equals("google")) {
            btnCancelSubscription.setVisibility(View.VISIBLE);
        }
        // Cancel subscription
        btnCancelSubscription.setOnClickListener(new View.OnClickListener() {
            // The subscription is not cancelled here. The helper only takes the user to
            // subscription management.
            public void onClick(View view) {
                // If user is using Google Billing to Manage Subscription
                purchaseHelper.gotoManageSubscription();
            }
        });
        // Logout
        btnLogout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Alert dialog confirmation
                showDialog(R.string.logout, R.string.logout_alert, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // No session data is cleared on this screen. Logout is reported to the
                        // caller as a RESULT_OK result carrying a LOGOUT extra, and then this
                        // screen closes.
                        Intent intent = new Intent();
                        intent.putExtra("LOGOUT", "LOGOUT");
                        setResult(Activity.RESULT_OK, intent);
                        mCurrentActivity.finish();
                    }
                });
            }
        });
        // Delete account
        btnDeleteAccount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Alert dialog confirmation
                showDialog(R.string.delete_account, R.string.delete_account_alert, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Profile model
                        ProfileModel profileModel = new ProfileModel();
                        profileModel.setActivity(mCurrentActivity);
                        // Request code 2022 makes onAPIResponse remove the user from the session
                        // once the server replies, whatever the reply contains.
                        profileModel.delete(Const.REQUEST_PROFILE_DELETE);
                    }
                });
            }
        });
    }

    /**
     * Builds a five-column grid of color swatches and shows it in a non-cancelable dialog. The
     * dialog appears straight away and the swatches fill in when readBubbleColors returns.
     * Pressing yes uploads the chosen color.
     */
    private void showBubbleColorDialog() {
        // Create a GridView
        GridView gridView = new GridView(this);
        gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        gridView.setNumColumns(5);
        // Spacing and padding are given in dp and converted, so the gaps look the same on every
        // screen density.
        gridView.setHorizontalSpacing(dpToPx(5));
        gridView.setVerticalSpacing(dpToPx(5));
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setBackgroundColor(Color.TRANSPARENT);
        gridView.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
        gridView.setGravity(Gravity.CENTER);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The previous cell loses its check mark first, so that only the newly tapped cell
                // shows it.
                if (selectedColorView != null)
                    selectedColorView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                // Each adapter item is a BubbleColorModel, because the adapter is built from the
                // list the service returns.
                selectedColor = (BubbleColorModel) parent.getItemAtPosition(position);
                selectedColorView = (TextView) view;
                Drawable checkIcon = getResources().getDrawable(R.drawable.ic_check_black_24dp);
                checkIcon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                selectedColorView.setCompoundDrawablesWithIntrinsicBounds(checkIcon, null, null, null);
            }
        });
        // Call WebServices
        MainApplication.getInstance().getChatService().readBubbleColors(new CallBack<List<BubbleColorModel>, Object>() {
            @Override
            public void onSuccess(List<BubbleColorModel> data) {
                // The adapter is attached only when the colors arrive. If the call fails, the grid
                // stays empty and only the buttons remain usable.
                gridView.setAdapter(setBubbleColorAdapter(data));
            }

            @Override
            public void onError(Object object) {

            }
        });
        new MaterialAlertDialogBuilder(mCurrentActivity, R.style.AlertDialogTheme)
                .setTitle(R.string.bubble_color)
                .setView(gridView)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Nothing to upload when no color has been chosen
                        if (selectedColor == null) {
                            return;
                        }
                        // Profile model
                        ProfileModel profileModel = new ProfileModel();
                        profileModel.setActivity(mCurrentActivity);
                        profileModel.setId(profileId);
                        profileModel.setBubbleColor(selectedColor.toJSONString());
                        // Request code 2026 routes the reply to the bubble color branch of
                        // onAPIResponse. That branch saves the color locally and repaints the
                        // button.
                        profileModel.upload(Const.REQUEST_PROFILE_SAVE_BUBBLE_COLOR);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Converts density-independent pixels to device pixels and rounds to the nearest pixel. For
     * example, 5 dp at density 2.0 gives 10 px, and at density 2.625 it gives 13.125, which rounds
     * to 13.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = mCurrentActivity.getResources().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
    }

    /**
     * Tints the chat icon on the button with the color's background value, using MULTIPLY. The
     * value must be a string that Color.parseColor accepts, such as "#RRGGBB"; otherwise that call
     * throws IllegalArgumentException. A null color leaves the button unchanged.
     */
    private void setBtnBubbleColor(BubbleColorModel bubbleColor) {
        if (bubbleColor != null) {
            Drawable chatIcon = getResources().getDrawable(R.drawable.ic_chat_bubble_white_24dp);
            chatIcon.setColorFilter(Color.parseColor(bubbleColor.getBackgroundColor()), PorterDuff.Mode.MULTIPLY);
            btnBubbleColor.setCompoundDrawablesWithIntrinsicBounds(null, null, chatIcon, null);
        }
    }

    /**
     * Reuses the platform's single-line list item as a swatch. Its text is cleared and its
     * background is set to the color at the same position, so each grid cell is just a colored
     * block.
     */
    private ArrayAdapter setBubbleColorAdapter(List<BubbleColorModel> colorsList) {
        return new ArrayAdapter<BubbleColorModel>(this, android.R.layout.simple_list_item_1, colorsList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setBackgroundColor(Color.parseColor(colorsList.get(position).getBackgroundColor()));
                textView.setText("");
                return textView;
            }
        };
    }

    /**
     * Shared yes/no confirmation dialog. Only the yes action varies between callers, and no simply
     * dismisses.
     */
    private void showDialog(int title, int message, DialogInterface.OnClickListener yesOnClickListener) {
        new MaterialAlertDialogBuilder(mCurrentActivity, R.style.AlertDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, yesOnClickListener)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to email apps. If none is installed,
     * startActivity throws ActivityNotFoundException, which is turned into a toast.
     */
    private void sendEmail() {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:support@social-app.example"));
            startActivity(intent);
        } catch (ActivityNotFoundException  ex) {
            Toast.makeText(mCurrentActivity, R.string.error_no_email_client, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW for it, usually a browser.
     */
    private void openUrlInBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Shows a form page inside a WebView in a custom dialog. The dialog can be closed with the
     * cancel button or the back key, and is sized relative to the visible part of the activity's
     * window.
     */
    private void openWebView() {
        LayoutInflater layoutInflater = LayoutInflater.from(mCurrentActivity);
        @SuppressLint("InflateParams") View dialogView = layoutInflater.inflate(R.layout.activity_webview, null);
        WebView webView = (WebView) dialogView.findViewById(R.id.webView);
        MaterialButton cancel = dialogView.findViewById(R.id.cancel);
        final Dialog dialog = new Dialog(mCurrentActivity);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The dialog is non-cancelable, so the back key does nothing by default. Here back
                // dismisses the dialog explicitly, and returning false still lets normal key
                // handling run.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return false;
            }
        });
        // Load WebView url
        webView.loadUrl("https://docs.google.com/forms/d/e/FORM_ID/viewform");
        // Keep navigation inside the WebView
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Size the dialog relative to the visible display frame
        Rect displayRectangle = new Rect();
        Window window = mCurrentActivity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        // The visible frame leaves out system bars. For example, a 1080 by 2000 frame gives a
        // dialog 972 pixels wide and 1400 pixels tall.
        layoutParams.width = (int) (displayRectangle.width() * 0.9F);
        layoutParams.height = (int) (displayRectangle.height() * 0.7F);
        // The attributes are copied from the dialog's own window first, so only width and height
        // change.
        dialog.getWindow().setAttributes(layoutParams);
        dialog.show();
    }

    private Intent getOpenFacebookIntent(Context context, String groupId, String departmentUsername) {
        try {
            // getPackageInfo throws when the package is not installed, so the catch falls back to
            // a web profile URL built from departmentUsername. When the package is present, the
            // app's page URI uses groupId instead.
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + groupId));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        } catch (Exception e) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + departmentUsername));
        }
    }

    /**
     * This follows the same installed-app check and web fallback as getOpenFacebookIntent. The app
     * URI uses a user id query parameter.
     */
    private Intent getOpenTwitterIntent(Context context, String groupId, String departmentUsername) {
        try {
            context.getPackageManager().getPackageInfo("com.twitter.android", 0);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=" + groupId));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        } catch (Exception e) {
            return new Intent(Intent.ACTION_VIEW,Uri.parse("https://twitter.com/" + departmentUsername));
        }
    }

    private void showAbout() {
        View view = LayoutInflater.from(mCurrentActivity).inflate(R.layout.activity_about, null);
        FloatingActionButton button = view.findViewById(R.id.btnFacebook);
        button.setImageDrawable(new IconicsDrawable(mCurrentActivity, FontAwesome.Icon.faw_facebook_f));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent faceBookIntent;
                // A device language of "es" selects the Spanish account pair; every other language
                // uses the English pair.
                if (Locale.getDefault().getLanguage().equals("es")) {
                    faceBookIntent = getOpenFacebookIntent(mCurrentActivity, "100000000000001", "exampleapp_es");
                } else {
                    faceBookIntent = getOpenFacebookIntent(mCurrentActivity, "100000000000002", "exampleapp_en");
                }
                startActivity(faceBookIntent);
            }
        });
        button = view.findViewById(R.id.btnTwitter);
        button.setImageDrawable(new IconicsDrawable(mCurrentActivity, FontAwesome.Icon.faw_twitter));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent twitterIntent;
                if (Locale.getDefault().getLanguage().equals("es")) {
                    twitterIntent = getOpenTwitterIntent(mCurrentActivity, "1000000001", "ExampleApp_ES");
                } else {
                    twitterIntent = getOpenTwitterIntent(mCurrentActivity, "1000000002", "ExampleApp_EN");
                }
                startActivity(twitterIntent);
            }
        });
        // The about dialog keeps the default cancel behavior, so back or an outside tap closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(mCurrentActivity);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Only service connection and purchase updates are logged. The other callbacks are left empty,
     * because this screen never starts a purchase or a query.
     */
    public PurchaseHelper.PurchaseHelperListener getPurchaseHelperListener() {
        return new PurchaseHelper.PurchaseHelperListener() {
            @Override
            public void onServiceConnected(int result) {
                Log.d(TAG, "onServiceConnected: " + result);
            }

            @Override
            public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
                Log.d(TAG, "onPurchasesUpdated: " + responseCode);
            }

            @Override
            public void onAcknowledged(int responseCode, Purchase purchase) {}

            @Override
            public void onPurchaseHistoryResponse(List<Purchase> purchases) {}

            @Override
            public void onSkuQueryResponse(List<SkuDetails> skuDetailsList) {}
        };
    }

    /**
     * Receives the server replies for the uploads started on this screen and branches on the
     * request code that was passed to upload or delete. Codes that are not listed are ignored.
     */
    @Override
    public void onAPIResponse(int requestCode, String response) {
        if (requestCode == Const.REQUEST_PROFILE_DELETE) {
            new SessionManager(mCurrentActivity).deleteUser();
        } else if (requestCode == Const.REQUEST_PROFILE_SAVE_IS_GHOST) {
            // Boolean.parseBoolean treats only "true", in any letter case, as success. For any
            // other reply the local profile is not changed and the tick is undone.
            chkGhost.setEnabled(true);
            if (Boolean.parseBoolean(response)) {
                // Profile
                ProfileModel profileModel = new SessionManager(mCurrentActivity).getProfile();
                profileModel.setIsGhost(isGhost);
                profileModel.save();
            } else {
                isGhost = !isGhost;
                chkGhost.setChecked(isGhost);
            }
        } else if (requestCode == Const.REQUEST_PROFILE_SAVE_BUBBLE_COLOR) {
            if (Boolean.parseBoolean(response)) {
                // Profile
                ProfileModel profileModel = new SessionManager(mCurrentActivity).getProfile();
                // The saved color is whatever selectedColor holds when the reply arrives, and the
                // button is then repainted with that color.
                profileModel.setBubbleColor(selectedColor.toJSONString());
                profileModel.save();
                setBtnBubbleColor(selectedColor);
            }
        }
    }

    /** A failed ghost upload is undone as a reply other than true is; every error still shows. */
    @Override
    public void onAPIError(int requestCode, ErrorModel error) {
        super.onAPIError(requestCode, error);
        if (requestCode == Const.REQUEST_PROFILE_SAVE_IS_GHOST) onAPIResponse(requestCode, null);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
