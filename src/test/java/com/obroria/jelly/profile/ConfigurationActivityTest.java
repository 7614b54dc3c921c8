/*
 * Exercises the settings screen end to end. The first test signs up, seeds a friend with chats
 * both ways and opens settings from the profile tab for a result. It then covers ghost mode
 * (refused and sent to purchase until bought, then saved), the bubble colour palette, and deleting
 * all conversations as seen in the realtime database. It ends with the outside links and logout,
 * whose result goes back to the tabs. The second test deletes the account and checks that the
 * server profile and the Firebase login are both gone.
 */
package com.obroria.jelly.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.obroria.jelly.chat.ChatUsers;
import com.obroria.jelly.Accounts;
import com.obroria.jelly.Await;
import com.obroria.jelly.PurchaseActivity;
import com.obroria.jelly.R;
import com.obroria.jelly.TabActivity;
import com.obroria.jelly.WelcomeActivity;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.utils.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Issue 12 job 1: the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationActivityTest {

    @Test
    public void subscriberSavesGhostAndBubbleColourDeletesChatsOpensPagesAndLogsOut() {
        Intent tabsIntent = ProfileUsers.signUpToTabs();
        ProfileUsers.User me = ProfileUsers.sessionUser();
        ProfileModel myself = new SessionManager(RuntimeEnvironment.getApplication()).getProfile();
        ProfileUsers.User friend = ProfileUsers.otherUser("Fay Friend");
        friend.call("profile", "update", ProfileUsers.M.createObjectNode().put("birthDate", "1993-07-07"));
        ProfileModel friendProfile = ProfileUsers.M.convertValue(friend.call("profile", "get", ProfileUsers.M.createObjectNode()), ProfileModel.class);
        // These messages give me two conversations, with the friend and with user 2, and give the
        // friend one with me; the delete check below counts on exactly these.
        ChatUsers.sendAs(myself, friend.id, "hi Fay");
        ChatUsers.sendAs(friendProfile, me.id, "hi Tom");
        ChatUsers.sendAs(myself, 2, "hi Ben");
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, tabsIntent).setup().get();
        ((BottomNavigationView) tabs.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_profile);
        tabs.findViewById(R.id.configuration_button).performClick();
        // The sign-up leaves plain starts queued, so nextForResult skips them to reach the one the
        // settings button made. Its intent is what the result is later matched against.
        ShadowActivity.IntentForResult opened = nextForResult(tabs);
        assertEquals(10000, opened.requestCode);
        ConfigurationActivity settings = Robolectric.buildActivity(ConfigurationActivity.class, opened.intent).setup().get();
        Await.until("the perk rows", () -> settings.findViewById(R.id.layGhost).getVisibility() == View.VISIBLE
                && settings.findViewById(R.id.layBubbleColor).getVisibility() == View.VISIBLE);

        // not subscribed: ghost mode is refused and the purchase screen opens; after a paid purchase it is saved
        CheckBox ghost = settings.findViewById(R.id.ghost);
        // Without a subscription the activity undoes the tick at once and starts the purchase
        // screen for a result.
        ghost.setChecked(true);
        assertFalse(ghost.isChecked());
        ShadowActivity.IntentForResult purchase = nextForResult(settings);
        assertEquals(PurchaseActivity.class.getName(), purchase.intent.getComponent().getClassName());
        ProfileUsers.buyWithPaidBilling(purchase.intent);
        // a ghost upload the server does not accept undoes the tick and leaves the box usable
        ghost.setChecked(true);
        // While a ghost upload is pending the box is disabled. Calling the response callback
        // directly with a false answer re-enables it and clears the tick.
        assertFalse(ghost.isEnabled());
        settings.onAPIResponse(2025, "false");
        assertTrue(ghost.isEnabled());
        assertFalse(ghost.isChecked());
        ghost.setChecked(true);
        // This tick goes to the server for real. The wait ends once the box is usable and the
        // session profile reports ghost mode; the server copy is then checked.
        Await.until("ghost mode saved", () -> ghost.isEnabled() && Boolean.TRUE.equals(new SessionManager(settings).getProfile().getIsGhost()));
        assertTrue(me.call("profile", "get", ProfileUsers.M.createObjectNode()).get("isGhost").asBoolean());

        // the bubble colour: the third available colour of the palette
        settings.findViewById(R.id.btnBubbleColor).performClick();
        AlertDialog palette = (AlertDialog) ShadowDialog.getLatestDialog();
        // The palette's grid is found by searching the dialog's view tree rather than by id.
        GridView colours = findGrid(palette.getWindow().getDecorView());
        Await.until("the palette", () -> colours.getAdapter() != null && colours.getChildCount() > 0);
        assertEquals(5, colours.getAdapter().getCount());
        // Position 2 picks the third of the five colours. Confirming saves it, and the server's
        // bubbleColor must then contain that colour's hex value.
        colours.performItemClick(colours.getChildAt(2), 2, 2);
        palette.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until("the colour saved", () -> new SessionManager(settings).getProfile().getBubbleColor() != null);
        assertTrue(me.call("profile", "get", ProfileUsers.M.createObjectNode()).get("bubbleColor").asText().contains("#9c27b0"));

        // delete all conversations stamps every chat of mine
        settings.findViewById(R.id.delete_conversations).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The chat list is read afresh on each poll. A chat counts only with both the deleted
        // action and a deletion date, and exactly two must match, one per conversation seeded
        // above.
        Await.until("every chat stamped deleted", () -> {
            int stamped = 0;
            for (DataSnapshot chat : read("chatLists/" + me.id).getChildren()) {
                stamped += "deleted".equals(chat.child("action").getValue()) && chat.child("deletionDate").getValue() != null ? 1 : 0;
            }
            return stamped == 2;
        });
        // Deleting is one-sided: the friend's entry for our chat keeps no deletion date.
        assertNull(read("chatLists/" + friend.id + "/" + me.id).child("deletionDate").getValue());

        // support email and pages
        settings.findViewById(R.id.report_issue).performClick();
        // Each link starts an activity whose data string is checked. The suggestions form instead
        // loads in a web view inside a dialog, which is cancelled before the about dialog opens.
        assertEquals("mailto:support@social-app.example", shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.faq).performClick();
        assertEquals("https://social-app.example/faqs/", shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.terms_conditions).performClick();
        assertEquals("https://social-app.example/terms.php", shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.notice_privacy).performClick();
        assertEquals("https://social-app.example/privacy.php", shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.suggestions).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        assertEquals("https://docs.google.com/forms/d/e/FORM_ID/viewform", shadowOf((WebView) form.findViewById(R.id.webView)).getLastLoadedUrl());
        form.findViewById(R.id.cancel).performClick();
        settings.findViewById(R.id.about).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnFacebook).performClick();
        assertEquals("https://www.facebook.com/exampleapp_en", shadowOf(settings).getNextStartedActivity().getDataString());

        // log out: the tabs end the session and open the welcome screen
        settings.findViewById(R.id.logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the confirmation posted before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());
        // The settings' result code and data are handed to the tabs by hand with receiveResult.
        // The tabs then end the session and open the welcome screen.
        shadowOf(tabs).receiveResult(opened.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new SessionManager(tabs).isLoggedIn());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void deleteAccountDeletesTheProfileAndTheFirebaseUser() {
        ProfileUsers.signUpToTabs();
        ProfileUsers.User me = ProfileUsers.sessionUser();
        String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        ConfigurationActivity settings = Robolectric.buildActivity(ConfigurationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConfigurationActivity.class)).setup().get();
        settings.findViewById(R.id.delete_account).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Account deletion completes asynchronously; the wait ends when Firebase reports no
        // current user.
        Await.until("the account deleted", () -> FirebaseAuth.getInstance().getCurrentUser() == null);
        assertFalse(new SessionManager(settings).isLoggedIn());
        assertNotNull(Accounts.nextScreen(WelcomeActivity.class));
        // the server no longer knows the profile; the Firebase account is gone
        String error = ProfileUsers.rpcError(me.apiToken, me.idToken, "profile", "get");
        assertTrue(error, error.contains("Profile does not exist"));
        Task<AuthResult> signIn = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, Accounts.PASSWORD);
        Await.until("the sign-in answer", signIn::isComplete);
        assertFalse(signIn.isSuccessful());
    }

    /**
     * Depth-first search returning the first GridView found, or null. For a view that is not a
     * ViewGroup the loop condition is false at once.
     */
    private static GridView findGrid(View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridView found = findGrid(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Dequeues started activities until one has a non-negative request code. The condition does
     * the dequeuing, so the loop body is empty. Null comes back when the queue runs out.
     */
    private static ShadowActivity.IntentForResult nextForResult(Activity activity) {
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null && next.requestCode < 0) {
            // plain starts left by the sign-up
        }
        return next;
    }

    /**
     * Reads a path once and waits until the listener has stored the snapshot. The one-element
     * array lets the anonymous listener hand back a value. onCancelled stores nothing, leaving the
     * outcome to Await.
     */
    private static DataSnapshot read(String path) {
        DataSnapshot[] found = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                found[0] = snapshot;
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        Await.until("the database read", () -> found[0] != null);
        return found[0];
    }
}
