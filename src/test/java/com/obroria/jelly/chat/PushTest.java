package com.obroria.jelly.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.obroria.jelly.Await;
import com.obroria.jelly.R;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.utils.FirebaseInstanceId;
import com.obroria.jelly.utils.NotificationBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Push messages (job 5 of issue 9): the app learns from the process lifecycle whether one of its
 * screens is in front, through the lifecycle-process provider of the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    static void push(ProfileModel me, ChatUsers.Other from, String text) {
        push(me, from, text, "text", null);
    }

    static void push(ProfileModel me, ChatUsers.Other from, String text, String type, String image) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirebaseInstanceId.class);
        intent.putExtra("type", type);
        intent.putExtra("image", image);
        intent.putExtra("senderId", String.valueOf(from.id));
        intent.putExtra("receiverId", String.valueOf(me.getId()));
        intent.putExtra("title", from.profile().getFullName());
        intent.putExtra("text", text);
        Robolectric.buildService(FirebaseInstanceId.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android creates the manifest's content providers as the app starts; Robolectric leaves that to the test. */
    @SuppressWarnings("unchecked")
    static void startProviders() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    /** The user leaves the app: Android pauses and stops its screens, and the process lifecycle reports it after its delay. */
    static void leaveApp() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        for (Activity screen : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            instrumentation.callActivityOnPause(screen);
            instrumentation.callActivityOnStop(screen);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void pushShowsANotificationInTheBackgroundAndReachesTheScreenInFront() throws Exception {
        startProviders();
        ProfileModel me = ChatUsers.signUpReady();
        ChatUsers.Other ana = ChatUsers.seed("seed-ana"), ben = ChatUsers.seed("seed-ben");
        ConversationActivityTest.match(me, ana);
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // In the background a message shows a notification on the app's channel.
        leaveApp();
        push(me, ana, "Are you there?");
        Notification shown = shadowOf(manager).getNotification(ana.id);
        assertNotNull(shown);
        assertEquals("jelly_channel_id", shown.getChannelId());
        assertEquals("Ana Torres", shown.extras.getString(Notification.EXTRA_TITLE));

        // Her second message joins the first in one notification; Ben's own opens his conversation, hers opens hers.
        push(me, ana, "Hello?");
        push(me, ben, "Hi from Ben");
        shown = shadowOf(manager).getNotification(ana.id);
        assertEquals("2 " + app.getString(R.string.new_messages), String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)));
        Intent[] opens = shadowOf(shown.contentIntent).getSavedIntents();
        assertEquals(ana.id, opens[opens.length - 1].getIntExtra("FRIEND_ID", 0));

        // Dismissing it clears what was kept for it: Android hands the delete intent to the manifest's receiver.
        assertTrue(shadowOf(shown.deleteIntent).isBroadcast());
        Intent dismissed = shadowOf(shown.deleteIntent).getSavedIntent();
        assertEquals(NotificationBroadcastReceiver.class.getName(), dismissed.getComponent().getClassName());
        assertEquals(ana.id, dismissed.getIntExtra("NOTIFICATION_ID", 0));
        new NotificationBroadcastReceiver().onReceive(app, dismissed);
        assertFalse(app.getSharedPreferences("JellyNotifications", Context.MODE_PRIVATE).contains(String.valueOf(ana.id)));
        manager.cancelAll();

        // A photo whose picture can't be loaded is still notified, without the picture.
        push(me, ana, "", "image", "no-such-photo.jpg");
        Await.until("the photo's notification", () -> shadowOf(manager).getNotification(ana.id) != null);
        new NotificationBroadcastReceiver().onReceive(app, shadowOf(shadowOf(manager).getNotification(ana.id).deleteIntent).getSavedIntent());
        manager.cancelAll();

        // With the conversation in front it reaches the screen: nothing for that conversation, a notification for others.
        ConversationActivityTest.open(me, ana);
        push(me, ana, "Still there?");
        push(me, ben, "Hi from Ben");
        assertEquals(null, shadowOf(manager).getNotification(ana.id));
        assertEquals("Ben Carter", shadowOf(manager).getNotification(ben.id).extras.getString(Notification.EXTRA_TITLE));
    }
}
