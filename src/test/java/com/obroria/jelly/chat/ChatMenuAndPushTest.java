package com.obroria.jelly.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroria.jelly.Await;
import com.obroria.jelly.MainApplication;
import com.obroria.jelly.R;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.utils.FirebaseInstanceId;
import com.obroria.jelly.utils.NotificationBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;


/** The conversation menu (job 4) and push messages (job 5) of issue 9. */
@RunWith(RobolectricTestRunner.class)
public class ChatMenuAndPushTest {

    static AlertDialog dialog() {
        AlertDialog[] d = new AlertDialog[1];
        Await.until("the dialog", () -> (d[0] = (AlertDialog) ShadowDialog.getLatestDialog()) != null && d[0].isShowing());
        return d[0];
    }

    static boolean blockedFor(ChatUsers.Other other, ProfileModel me) {
        try {
            other.call("profile", "get", "{\"id\":" + me.getId() + "}");
            return false;
        } catch (IllegalStateException e) {
            return e.getMessage().contains("Forbidden");
        }
    }

    @Test
    public void menuDeletesBlocksReportsAndSendingLikesAnUnmatchedFriend() throws Exception {
        ProfileModel me = ChatUsers.signUpReady();
        ChatUsers.Other ana = ChatUsers.seed("seed-ana"), ben = ChatUsers.seed("seed-ben"), chloe = ChatUsers.seed("seed-chloe");
        for (ChatUsers.Other friend : new ChatUsers.Other[]{ana, ben, chloe}) {
            ConversationActivityTest.match(me, friend);
        }

        ConversationActivity chat = ConversationActivityTest.open(me, ana);
        shadowOf(chat).clickMenuItem(R.id.action_delete);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until("the chat closes", chat::isFinishing);
        assertEquals("deleted", ChatUsers.read("chatLists/" + me.getId() + "/" + ana.id + "/action"));
        assertNotNull(ChatUsers.read("chatLists/" + me.getId() + "/" + ana.id + "/deletionDate"));

        ConversationActivity blocking = ConversationActivityTest.open(me, ben);
        shadowOf(blocking).clickMenuItem(R.id.action_block);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until("the chat closes", blocking::isFinishing);
        assertTrue(blockedFor(ben, me));

        ConversationActivity reporting = ConversationActivityTest.open(me, chloe);
        shadowOf(reporting).clickMenuItem(R.id.action_report);
        AlertDialog reasons = dialog();
        ListView list = reasons.getListView();
        Await.until("the reasons", () -> list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        reasons.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until("the chat closes", reporting::isFinishing);
        assertTrue(blockedFor(chloe, me));

        // Not matched: sending also likes the friend, who then sees me among pending likes.
        ChatUsers.Other david = ChatUsers.seed("seed-david");
        ConversationActivity unmatched = ConversationActivityTest.open(me, david);
        Await.until("the chat loaded", () -> !unmatched.findViewById(R.id.cameraBtn).isEnabled());
        ((EditText) unmatched.findViewById(R.id.chat_input_msg)).setText("Hello David");
        unmatched.findViewById(R.id.chat_send_msg).performClick();
        Await.until("the like", () -> david.call("social", "fetchPendingLikes", "{\"page\":0}").toString().contains("\"id\":" + me.getId() + ","));
        Await.until("the message", () -> "Hello David".equals(ChatUsers.read("chatLists/" + david.id + "/" + me.getId() + "/text")));
    }

    static void push(ProfileModel me, ChatUsers.Other from, String text) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirebaseInstanceId.class);
        intent.putExtra("type", "text");
        intent.putExtra("senderId", String.valueOf(from.id));
        intent.putExtra("receiverId", String.valueOf(me.getId()));
        intent.putExtra("title", from.profile().getFullName());
        intent.putExtra("text", text);
        Robolectric.buildService(FirebaseInstanceId.class, intent).create().startCommand(0, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void pushShowsNotificationsExceptForTheOpenConversation() throws Exception {
        ProfileModel me = ChatUsers.signUpReady();
        ChatUsers.Other ana = ChatUsers.seed("seed-ana"), ben = ChatUsers.seed("seed-ben");
        ConversationActivityTest.match(me, ana);
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // In the background a message shows a notification on the app's channel.
        MainApplication.IS_APP_IN_FOREGROUND = false;
        push(me, ana, "Are you there?");
        Notification shown = shadowOf(manager).getNotification(ana.id);
        assertNotNull(shown);
        assertEquals("jelly_channel_id", shown.getChannelId());
        assertEquals("Ana Torres", shown.extras.getString(Notification.EXTRA_TITLE));

        // Dismissing it clears what was kept for it: Android hands the delete intent to the manifest's receiver.
        assertTrue(shadowOf(shown.deleteIntent).isBroadcast());
        Intent dismissed = shadowOf(shown.deleteIntent).getSavedIntent();
        assertEquals(NotificationBroadcastReceiver.class.getName(), dismissed.getComponent().getClassName());
        assertEquals(ana.id, dismissed.getIntExtra("NOTIFICATION_ID", 0));
        new NotificationBroadcastReceiver().onReceive(app, dismissed);
        assertFalse(app.getSharedPreferences("JellyNotifications", Context.MODE_PRIVATE).contains(String.valueOf(ana.id)));
        manager.cancelAll();

        // In the foreground it reaches the screen: nothing for the conversation that is open, a notification for others.
        ConversationActivity chat = ConversationActivityTest.open(me, ana);
        // Android keeps only the top screen resumed; here the screens of earlier sign-ups and tests stay
        // registered with the process-wide LocalBroadcastManager, so they are dropped and the chat resumed anew.
        LocalBroadcastManager screens = LocalBroadcastManager.getInstance(app);
        Field registered = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        registered.setAccessible(true);
        for (Object receiver : new ArrayList<>(((Map<?, ?>) registered.get(screens)).keySet())) {
            screens.unregisterReceiver((BroadcastReceiver) receiver);
        }
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(chat);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(chat);
        MainApplication.IS_APP_IN_FOREGROUND = true;
        push(me, ana, "Still there?");
        push(me, ben, "Hi from Ben");
        assertEquals(null, shadowOf(manager).getNotification(ana.id));
        assertEquals("Ben Carter", shadowOf(manager).getNotification(ben.id).extras.getString(Notification.EXTRA_TITLE));
        MainApplication.IS_APP_IN_FOREGROUND = false;
    }
}
