/*
 * Robolectric tests of the one-to-one conversation screen, run against the HTTP server and
 * database that ChatUsers talks to. Each test signs up a ready user, makes a seeded user like them
 * and likes back, then opens ConversationActivity after marking the chat read, as the app does. It
 * drives the screen through clicks and onActivityResult and checks two things: the adapter's
 * current list, and what is stored under chats/<chatId> and chatLists/<owner>/<friend>. The chat
 * id is always the smaller profile id, "_", then the larger one, the same form ChatUsers.sendAs
 * builds.
 */
package com.obroria.jelly.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.obroria.jelly.Accounts;
import com.obroria.jelly.Await;
import com.obroria.jelly.MainApplication;
import com.obroria.jelly.VideoCallActivity;
import com.obroria.jelly.firebase.CallBack;
import com.obroria.jelly.utils.FullImageSlideActivity;
import com.obroria.jelly.utils.FullScreenMediaController;
import com.obroria.jelly.utils.FullScreenVideoActivity;
import com.obroria.jelly.R;
import com.obroria.jelly.model.MessageModel;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.model.PurchaseModel;
import com.obroria.jelly.utils.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** The one-to-one conversation (issue 9, jobs 3 and 6). */
@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {

    /** A user and a matched friend, the chat opened as TabActivity.openChat opens it. */
    static ConversationActivity open(ProfileModel me, ChatUsers.Other friend) {
        // Marking the chat read happens before the activity is built, so the screen starts on a
        // chat already read on both sides.
        ChatUsers.openAs(me, friend.profile());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class);
        // The friend is passed only by server id; setup() runs create, start and resume, so the
        // views exist on return.
        intent.putExtra("FRIEND_ID", friend.id);
        return Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
    }

    static void match(ProfileModel me, ChatUsers.Other friend) {
        // Each like is made with its own user's tokens. A JSON-RPC error from either call throws
        // IllegalStateException out of ChatUsers.rpc.
        friend.call("social", "like", "{\"id\":" + me.getId() + "}");
        ChatUsers.mine("social", "like", "{\"id\":" + friend.id + "}");
    }

    static ConversationAdapter adapter(Activity chat) {
        // Throws ClassCastException if the list's adapter is not a ConversationAdapter.
        return (ConversationAdapter) ((RecyclerView) chat.findViewById(R.id.chat_recycler_view)).getAdapter();
    }

    static boolean shows(Activity chat, String type, String text) {
        // Reads the adapter's data, not its views, so rows scrolled out of sight still count.
        for (MessageModel m : adapter(chat).getCurrentList()) {
            // A null text matches any message of the type; for example, shows(chat, "image", null)
            // is true once any image is listed.
            if (m.getType().equals(type) && (text == null || text.equals(m.getText()))) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> messages(String chatId) {
        Object all = ChatUsers.read("chats/" + chatId);
        // Nothing stored at the path gives an empty map, so a chat with no messages has size 0
        // rather than a null result.
        return all == null ? new java.util.HashMap<>() : (Map<String, Object>) all;
    }

    static Map<String, Object> lastOfType(String chatId, String type) {
        Map<String, Object> found = null;
        // The result is whichever match comes last in the map's iteration order, which need not be
        // the newest message. The result is null when no message has the type.
        for (Object m : messages(chatId).values()) {
            if (type.equals(((Map<?, ?>) m).get("type"))) {
                found = (Map<String, Object>) m;
            }
        }
        return found;
    }

    @Test
    public void historyByPagesLiveMessagesSendingAndReadReceipts() throws Exception {
        ProfileModel me = ChatUsers.signUpReady();
        ChatUsers.Other ana = ChatUsers.seed("seed-ana");
        match(me, ana);
        // For example, ids 12 and 3 give "3_12".
        String chatId = Math.min(me.getId(), ana.id) + "_" + Math.max(me.getId(), ana.id);
        ChatUsers.openAs(me, ana.profile());
        ProfileModel anaProfile = ana.profile();
        // 25 messages fill one page of 20 and leave 5 for an older page.
        for (int i = 1; i <= 25; i++) {
            ChatUsers.sendAs(anaProfile, me.getId(), "old " + i);
        }

        ConversationActivity chat = open(me, ana);
        // 20 messages under a "Today" row
        Await.until("the first page", () -> adapter(chat).getItemCount() == 21);
        // The first page holds "old 6" through "old 25", so "old 25" is listed and "old 5" is not.
        assertTrue(shows(chat, "text", "old 25") && !shows(chat, "text", "old 5"));

        // Scrolling to the top loads the older page.
        RecyclerView list = chat.findViewById(R.id.chat_recycler_view);
        // The main looper only advances when idled, so each smooth scroll gets three seconds of
        // looper time to run. The scroll goes to 5 first, then to 0.
        list.smoothScrollToPosition(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        list.smoothScrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // 26 is the 25 messages plus the one "Today" row.
        Await.until("the older page", () -> adapter(chat).getItemCount() == 26 && shows(chat, "text", "old 1"));

        // The friend's new message shows up live and is marked read at once.
        ana.send(me.getId(), "live one");
        Await.until("the live message", () -> shows(chat, "text", "live one"));
        // The receipt lands in Ana's list entry for me, so she sees the chat read.
        Await.until("the read receipt", () -> "readBy".equals(ChatUsers.read("chatLists/" + ana.id + "/" + me.getId() + "/action")));
        // My own entry for Ana has its unread count back at 0 after the live message.
        assertEquals(0L, ((Number) ChatUsers.read("chatLists/" + me.getId() + "/" + ana.id + "/unreadMessages")).longValue());

        // Chloe calls me while Ana's chat is open: the call screen answers Chloe.
        ProfileModel chloe = ChatUsers.seed("seed-chloe").profile();
        // Both callbacks are empty; the test checks only which screen the service starts next.
        MainApplication.getInstance().getChatService().startCall(me.getId(), chloe, "videocall", "session-chloe", new CallBack<Object, Object>() {
            public void onSuccess(Object o) {
            }

            public void onError(Object o) {
            }
        });
        Intent call = Accounts.nextScreen(VideoCallActivity.class);
        assertEquals("session-chloe", call.getStringExtra("sessionId"));
        // subjectId must be Chloe's, not Ana's, even though Ana's chat is in front.
        assertEquals(chloe.getId().intValue(), call.getIntExtra("subjectId", 0));

        // An empty text sends nothing; a text is written and shown.
        EditText input = chat.findViewById(R.id.chat_input_msg);
        chat.findViewById(R.id.chat_send_msg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 26 stored messages: the 25 old ones plus "live one". The empty click added none.
        assertEquals(26, messages(chatId).size());
        input.setText("Hi Ana");
        chat.findViewById(R.id.chat_send_msg).performClick();
        // Also waits for the input to be cleared, which happens only after the send.
        Await.until("my message", () -> shows(chat, "text", "Hi Ana") && input.getText().length() == 0);
        Map<String, Object> mine = lastOfType(chatId, "text");
        assertEquals(27, messages(chatId).size());
        // The friend's list entry carries the last text, so Ana's chat list shows "Hi Ana".
        assertEquals("Hi Ana", ChatUsers.read("chatLists/" + ana.id + "/" + me.getId() + "/text"));
        assertTrue(mine != null);
    }

    @Test
    public void imageVideoLocationAndGiftAreSentAndMediaOpensFullScreen() throws Exception {
        ProfileModel me = ChatUsers.signUpReady();
        ChatUsers.Other ben = ChatUsers.seed("seed-ben");
        match(me, ben);
        String chatId = Math.min(me.getId(), ben.id) + "_" + Math.max(me.getId(), ben.id);
        ConversationActivity chat = open(me, ben);
        // The gifts button being shown is taken as the screen having finished loading.
        Await.until("the chat loaded", () -> chat.findViewById(R.id.giftsBtn).isShown());

        // An image from the cropper is uploaded to the URL chat/getUploadUrl gives, then sent.
        File photo = picture(chat, "photo.jpg");
        Intent cropped = new Intent().putExtra("CROP_IMAGE_EXTRA_RESULT_URI", Uri.fromFile(photo));
        // The result is handed in with the cropper's request code and its result-URI extra, as the
        // cropper returns it.
        chat.onActivityResult(com.theartofdev.edmodo.cropper.CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, cropped);
        chat.findViewById(R.id.chat_send_msg).performClick();
        Await.until("the image message", () -> shows(chat, "image", null));
        Map<String, Object> image = lastOfType(chatId, "image");
        // A 200 from chat-files/<key> shows the upload reached the server under the key stored in
        // the message.
        assertEquals(200, get("chat-files/" + image.get("key")));
        assertTrue(((String) image.get("thumb")).length() > 0);
        // Tapping the image opens the full-screen slider on the file the server holds.
        bubble(chat, "image").performClick();
        Intent full = Accounts.nextScreen(FullImageSlideActivity.class);
        assertEquals(image.get("key"), full.getStringExtra("IMAGE_KEY"));
        FullImageSlideActivity slider = Robolectric.buildActivity(FullImageSlideActivity.class, full).setup().get();
        ViewPager slides = slider.findViewById(R.id.viewpager);
        Await.until("the slide", () -> slides.getAdapter() != null && slides.getAdapter().getCount() == 1);

        // A recorded video (its first frame decodes as a picture) goes the same way with its own extension.
        File video = picture(chat, "clip.mp4");
        // Request code 107 carries the video. The file is a JPEG named clip.mp4, and the stored
        // key keeps that extension.
        chat.onActivityResult(107, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        chat.findViewById(R.id.chat_send_msg).performClick();
        Await.until("the video message", () -> shows(chat, "video", null));
        Map<String, Object> clip = lastOfType(chatId, "video");
        assertTrue(((String) clip.get("key")).endsWith(".mp4"));
        assertEquals(200, get("chat-files/" + clip.get("key")));
        // Tapping the video opens the player, which gets ready on the server's file.
        bubble(chat, "video").performClick();
        Intent player = Accounts.nextScreen(FullScreenVideoActivity.class);
        assertEquals(clip.get("key"), player.getStringExtra("VIDEO_KEY"));
        FullScreenVideoActivity screen = Robolectric.buildActivity(FullScreenVideoActivity.class, player).setup().get();
        // The progress bar going GONE is taken as the player being ready; no toast means no
        // playback error was shown.
        Await.until("the video ready", () -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertNull(ShadowToast.getLatestToast());
        // Sent to the background and back, the player is still ready.
        ActivityController<FullScreenVideoActivity> away = Robolectric.buildActivity(FullScreenVideoActivity.class, player).setup();
        Await.until("the video ready again", () -> away.get().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        away.pause().stop().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // After pause, stop, start and resume, playback must be back in STATE_READY.
        assertEquals(Player.STATE_READY, ((PlayerView) away.get().findViewById(R.id.exoplayer)).getPlayer().getPlaybackState());
        // The inline controls' full-screen button opens the player on the URL they play.
        FullScreenMediaController controls = new FullScreenMediaController(chat);
        controls.setAnchorView(chat.findViewById(R.id.conversation_view));
        controls.setVideoUrl(ChatUsers.base() + "chat-files/" + clip.get("key"));
        // The controller's last child is clicked as its full-screen button.
        controls.getChildAt(controls.getChildCount() - 1).performClick();
        FullScreenVideoActivity inline = Robolectric.buildActivity(FullScreenVideoActivity.class, Accounts.nextScreen(FullScreenVideoActivity.class)).setup().get();
        Await.until("the inline video full screen", () -> inline.findViewById(R.id.progressBar).getVisibility() == View.GONE);

        // A location closed in its preview leaves a plain text message.
        chat.onActivityResult(108, Activity.RESULT_OK, new Intent().putExtra("LOCATION", "48.8566,2.3522"));
        chat.findViewById(R.id.btnClosePreview).performClick();
        ((EditText) chat.findViewById(R.id.chat_input_msg)).setText("Near you?");
        chat.findViewById(R.id.chat_send_msg).performClick();
        Await.until("the text message", () -> shows(chat, "text", "Near you?"));

        // A location picked on the map.
        chat.onActivityResult(108, Activity.RESULT_OK, new Intent().putExtra("LOCATION", "40.4168,-3.7038"));
        chat.findViewById(R.id.chat_send_msg).performClick();
        Await.until("the location message", () -> shows(chat, "location", null));
        // The stored latitude must match the picked one to within 1e-9.
        assertEquals(40.4168, ((Number) ((Map<?, ?>) lastOfType(chatId, "location").get("location")).get("latitude")).doubleValue(), 1e-9);

        // A subscriber sends a gift from the gifts row.
        PurchaseModel paid = new PurchaseModel();
        // Gifts are sent only by a subscriber here, so the session's subscription is set first.
        paid.setIsSubscribed(true);
        new SessionManager(RuntimeEnvironment.getApplication()).setSubscription(paid);
        chat.findViewById(R.id.giftsBtn).performClick();
        RecyclerView gifts = chat.findViewById(R.id.gifts_recycler_view);
        Await.until("the gifts", () -> gifts.isShown() && gifts.getChildCount() > 0);
        // Each gift shows its picture from the server.
        ImageView rose = gifts.getChildAt(0).findViewById(R.id.image_gift);
        Await.until("the gift's picture", () -> rose.getDrawable() != null);
        gifts.getChildAt(0).performClick();
        Await.until("the gift message", () -> shows(chat, "gift", null));
        // The first gift row sends "rose.png".
        assertEquals("rose.png", lastOfType(chatId, "gift").get("gift"));
        ImageView sent = (ImageView) bubble(chat, "gift");
        Await.until("the sent gift's picture", () -> sent.getDrawable() != null);
    }

    /** The picture of my latest message of the given type, as the list shows it. */
    static View bubble(ConversationActivity chat, String type) {
        // Walks back from the last item to the newest message of the type. If there is none,
        // position reaches -1 and items.get throws.
        RecyclerView list = chat.findViewById(R.id.chat_recycler_view);
        List<MessageModel> items = adapter(chat).getCurrentList();
        int position = items.size() - 1;
        while (!items.get(position).getType().equals(type)) {
            position--;
        }
        // Scrolling and idling make the row bound, so findViewHolderForAdapterPosition returns a
        // holder rather than null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        // rightImgPreview is the picture view in the row's right-hand part, where the row shows
        // this user's message.
        return ((ConversationViewHolder) list.findViewHolderForAdapterPosition(position)).rightImgPreview;
    }

    /** A small picture written to the app's files under the given name. */
    static File picture(Activity activity, String name) throws Exception {
        // A 40 by 30 JPEG is enough to decode as a picture, whatever extension the file name has.
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        File file = new File(activity.getFilesDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static int get(String path) throws Exception {
        // Only the status code is read; the body is never opened.
        HttpURLConnection c = (HttpURLConnection) new URL(ChatUsers.base() + path).openConnection();
        return c.getResponseCode();
    }
}
