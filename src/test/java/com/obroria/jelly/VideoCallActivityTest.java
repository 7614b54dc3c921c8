/*
 * Tests calls between the signed-up user and seeded users, over a local video session and the
 * Firebase data written by the chat service. Placing a call writes an entry under the callee's
 * chatLists, and answering an incoming one joins its session and shows the call controls. The mic
 * and camera buttons change tint, and hanging up writes an announcement into the chat. OtherSide
 * plays the caller's device: it asks the server for a session, joins, publishes, announces the
 * call and records the streams it receives and loses, which the tests count. Further tests cover
 * giving up before an answer, a double answer and another chat's announcement.
 */
package com.obroria.jelly;

import static com.obroria.jelly.FirebaseChats.answer;
import static com.obroria.jelly.FirebaseChats.valueAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obroria.jelly.model.ProfileModel;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Video and audio calls (issue 10): placing one, taking one, the buttons during a call and the announcement at its end. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallActivityTest {

    /** The caller's device, signed in as a seeded user, in the call's video session. */
    private static class OtherSide implements Session.SessionListener {
        /**
         * Profile and session id are set once in the constructor; received and dropped are filled
         * by the session callbacks and read by the tests after waiting.
         */
        final ProfileModel profile;
        final String sessionId;
        final Session session;
        final List<Stream> dropped = new ArrayList<>();
        final List<Stream> received = new ArrayList<>();

        /** A seeded user who calls me: the token for a new session, the session joined and published, the call announced. */
        OtherSide(String uid, ProfileModel me, String type) throws Exception {
            String[] headers = FirebaseChats.signInAs(uid);
            profile = FirebaseChats.profileOf(headers);
            // generateVideoCallToken, asked with the callee's id, answers the sessionId that both
            // devices join.
            sessionId = FirebaseChats.rpc(headers[0], headers[1], "social", "generateVideoCallToken",
                    new ObjectMapper().createObjectNode().put("subjectId", me.getId())).get("sessionId").asText();
            session = new Session.Builder(RuntimeEnvironment.getApplication(), "local", sessionId).build();
            // The listener is set before connect so the onConnected callback, which publishes,
            // reaches this object.
            session.setSessionListener(this);
            session.connect("token");
            // Announces the call through the app's chat service, as the caller's app would, so the
            // callee's side can see the incoming call.
            answer(cb -> MainApplication.getInstance().getChatService().startCall(me.getId(), profile, type, sessionId, cb));
        }

        public void onConnected(Session session) {
            // Publishing on connect gives the callee a stream to subscribe to once it answers.
            session.publish(new Publisher.Builder(RuntimeEnvironment.getApplication()).build());
        }

        public void onDisconnected(Session session) {
        }

        public void onStreamReceived(Session session, Stream stream) {
            // Streams from the callee's publisher; the double-answer test expects exactly one.
            received.add(stream);
        }

        public void onStreamDropped(Session session, Stream stream) {
            // A stream lost when the callee leaves; the hang-up test expects exactly one.
            dropped.add(stream);
        }

        public void onError(Session session, OpentokError error) {
        }
    }

    @Before
    public void grantCallPermissions() {
        // Camera, microphone and audio-settings permissions are granted before each test, so the
        // call screen finds them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
    }

    private static String chatId(int a, int b) {
        // Puts the smaller id first so both sides name the same chat: ids 7 and 3 give "3_7".
        return Math.min(a, b) + "_" + Math.max(a, b);
    }

    /** The Intent ConversationActivity starts a call with (checkVideoCallPermissions). */
    private static Intent placeCall(ProfileModel me, int friendId, String type) {
        // Carries the caller's id, the callee's id and the call type; without a sessionId extra
        // the screen places a new call, and the tests add one to take an existing call.
        return new Intent(RuntimeEnvironment.getApplication(), VideoCallActivity.class)
                .putExtra("profileId", me.getId().intValue()).putExtra("subjectId", friendId).putExtra("type", type);
    }

    private static boolean shown(VideoCallActivity call, int id) {
        return call.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int tint(VideoCallActivity call, int id) {
        // Reads the button's background tint in its default state, where the tests expect grey or
        // blue.
        return call.findViewById(id).getBackgroundTintList().getDefaultColor();
    }

    /** The call announcements written to the conversation, by text. */
    private static List<String> announcements(String chatId) {
        List<String> texts = new ArrayList<>();
        // Scans every message of the chat and keeps the texts of those typed "announcement"; a
        // chat with no data gives an empty list.
        Object messages = valueAt("chats/" + chatId);
        if (messages != null) {
            for (Object message : ((Map<String, Object>) messages).values()) {
                if ("announcement".equals(((Map<String, Object>) message).get("type"))) {
                    texts.add((String) ((Map<String, Object>) message).get("text"));
                }
            }
        }
        return texts;
    }

    @Test
    public void placingAVideoAndAnAudioCallFetchesATokenAndAnnouncesTheCall() throws Exception {
        ProfileModel me = FirebaseChats.signedUpUser("Sam Vale");
        for (String type : new String[]{"videocall", "audiocall"}) {
            // Friend 1 takes the video call and friend 2 the audio call, so the two chatLists
            // entries never share a path.
            int friend = type.equals("videocall") ? 1 : 2;
            VideoCallActivity call = Robolectric.buildActivity(VideoCallActivity.class, placeCall(me, friend, type)).setup().get();
            String entry = "chatLists/" + friend + "/" + me.getId();

            // The callee's chatLists entry must hold the type, a sessionId starting with
            // "session-", the caller's id and the caller's full name.
            Await.until("the " + type + " in the callee's chat list", () -> type.equals(valueAt(entry + "/type")));
            assertTrue(((String) valueAt(entry + "/sessionId")).startsWith("session-"));
            assertEquals(me.getId().intValue(), ((Number) valueAt(entry + "/senderId")).intValue());
            assertEquals("Sam Vale", valueAt(entry + "/profile/fullName"));
            // One second of main-looper time lets the calling text advance to "Calling.".
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("Calling.", ((TextView) call.findViewById(R.id.calling_text)).getText().toString());
            // the local camera preview only for a video call
            assertEquals(type.equals("videocall") ? 1 : 0, ((ViewGroup) call.findViewById(R.id.publisher_container)).getChildCount());
        }
    }

    @Test
    public void anIncomingCallOpensFromTheTabsAndConnectsOnAnswer() throws Exception {
        ProfileModel me = FirebaseChats.signedUpUser("Tess Hart");
        OtherSide grace = new OtherSide("seed-grace", me, "videocall");

        // Opening the tabs without an Intent picks up the announced call and starts
        // VideoCallActivity with the session id, the caller's id and the type.
        Robolectric.buildActivity(TabActivity.class).setup();
        Intent incoming = Accounts.nextScreen(VideoCallActivity.class);
        assertEquals(grace.sessionId, incoming.getStringExtra("sessionId"));
        assertEquals(grace.profile.getId().intValue(), incoming.getIntExtra("subjectId", 0));
        assertEquals("videocall", incoming.getStringExtra("type"));

        VideoCallActivity call = Robolectric.buildActivity(VideoCallActivity.class, incoming).setup().get();
        // Before answering only the answer button is the way in; afterwards the subscriber and
        // publisher views and the mic and camera buttons show, while the answer button and calling
        // text are gone.
        assertTrue(shown(call, R.id.answer_button));
        call.findViewById(R.id.answer_button).performClick();
        // One child in the subscriber container means the caller's published stream has arrived.
        Await.until("Grace's video", () -> ((ViewGroup) call.findViewById(R.id.subscriber_container)).getChildCount() == 1);
        assertTrue(shown(call, R.id.subscriber_container));
        assertTrue(shown(call, R.id.publisher_container));
        assertTrue(shown(call, R.id.mic_button));
        assertTrue(shown(call, R.id.camera_button));
        assertEquals(View.GONE, call.findViewById(R.id.answer_button).getVisibility());
        assertEquals(View.GONE, call.findViewById(R.id.calling_text).getVisibility());
    }

    @Test
    public void buttonsDuringACallAndHangingUpWriteTheAnnouncement() throws Exception {
        ProfileModel me = FirebaseChats.signedUpUser("Uma Park");
        OtherSide hugo = new OtherSide("seed-hugo", me, "videocall");
        // the Intent the tabs open for Hugo's call
        Intent taking = placeCall(me, hugo.profile.getId(), "videocall").putExtra("sessionId", hugo.sessionId);
        VideoCallActivity call = Robolectric.buildActivity(VideoCallActivity.class, taking).setup().get();
        call.findViewById(R.id.answer_button).performClick();
        // The mic button showing marks the connected state.
        Await.until("the call connected", () -> shown(call, R.id.mic_button));

        int grey = Color.parseColor("#AAAAAA");
        int blue = Color.parseColor("#00adef");
        // One mic click turns it grey; two camera clicks turn the camera grey and then back to
        // blue.
        call.findViewById(R.id.mic_button).performClick();
        assertEquals(grey, tint(call, R.id.mic_button));
        call.findViewById(R.id.camera_button).performClick();
        assertEquals(grey, tint(call, R.id.camera_button));
        call.findViewById(R.id.camera_button).performClick();
        assertEquals(blue, tint(call, R.id.camera_button));

        // Hanging up an answered call leaves the session, which the caller sees as one dropped
        // stream, and writes answered_videocall into the chat and as the last text of the caller's
        // chat-list entry.
        call.findViewById(R.id.hang_up_button).performClick();
        Await.until("the call ended", call::isFinishing);
        assertEquals(1, hugo.dropped.size());
        assertEquals(List.of("answered_videocall"), announcements(chatId(me.getId(), hugo.profile.getId())));
        assertEquals("answered_videocall", valueAt("chatLists/" + hugo.profile.getId() + "/" + me.getId() + "/text"));

        // an audio call nobody answers
        VideoCallActivity unanswered = Robolectric.buildActivity(VideoCallActivity.class, placeCall(me, 3, "audiocall")).setup().get();
        // The audio call to user 3 is given up once announced; it must write missed_call and set
        // an unreadMessages value for the callee.
        Await.until("the call announced", () -> "audiocall".equals(valueAt("chatLists/3/" + me.getId() + "/type")));
        unanswered.findViewById(R.id.hang_up_button).performClick();
        Await.until("the call given up", unanswered::isFinishing);
        assertEquals(List.of("missed_call"), announcements(chatId(me.getId(), 3)));
        assertNotNull(valueAt("chatLists/3/" + me.getId() + "/unreadMessages"));
    }

    @Test
    public void aCallGivenUpBeforeAnAnswerLeavesItsSessionAndStopsItsText() throws Exception {
        ProfileModel me = FirebaseChats.signedUpUser("Vic Moss");
        // The controller is kept so the finished activity can still be run through pause, stop and
        // destroy.
        ActivityController<VideoCallActivity> controller = Robolectric.buildActivity(VideoCallActivity.class, placeCall(me, 4, "videocall")).setup();
        VideoCallActivity call = controller.get();
        String entry = "chatLists/4/" + me.getId();
        Await.until("the call announced", () -> "videocall".equals(valueAt(entry + "/type")));
        // The callee's device has the session open but has not answered.
        List<Stream> dropped = new ArrayList<>();
        // A bare callee session joins the same session id without answering, only to see the
        // caller's stream drop.
        Session callee = new Session.Builder(RuntimeEnvironment.getApplication(), "local", (String) valueAt(entry + "/sessionId")).build();
        callee.setSessionListener(new Session.SessionListener() {
            public void onConnected(Session session) {
            }

            public void onDisconnected(Session session) {
            }

            public void onStreamReceived(Session session, Stream stream) {
            }

            public void onStreamDropped(Session session, Stream stream) {
                dropped.add(stream);
            }

            public void onError(Session session, OpentokError error) {
            }
        });
        callee.connect("token");

        call.findViewById(R.id.hang_up_button).performClick();
        Await.until("the call given up", call::isFinishing);
        // After teardown and the caller's stream dropping, two more seconds of looper time must
        // leave the calling text unchanged, so nothing is still updating it.
        controller.pause().stop().destroy();
        Await.until("the caller's stream gone", () -> dropped.size() == 1);
        String text = ((TextView) call.findViewById(R.id.calling_text)).getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(text, ((TextView) call.findViewById(R.id.calling_text)).getText().toString());
    }

    @Test
    public void answeringTwiceJoinsTheCallOnce() throws Exception {
        ProfileModel me = FirebaseChats.signedUpUser("Wes Ray");
        OtherSide grace = new OtherSide("seed-grace", me, "videocall");
        Intent taking = placeCall(me, grace.profile.getId(), "videocall").putExtra("sessionId", grace.sessionId);
        VideoCallActivity call = Robolectric.buildActivity(VideoCallActivity.class, taking).setup().get();
        View answer = call.findViewById(R.id.answer_button);
        answer.performClick();
        // The second click happens only if the first left the button enabled; either way the
        // caller must receive just one stream.
        if (answer.isEnabled()) {
            answer.performClick();
        }
        Await.until("the call connected", () -> shown(call, R.id.mic_button));
        // Waits two real seconds past connecting so a second join would have had time to publish
        // before the streams are counted.
        long settled = System.currentTimeMillis() + 2000;
        Await.until("any further answer", () -> System.currentTimeMillis() > settled);
        assertEquals(1, grace.received.size());
    }

    @Test
    public void anotherChatsCallAnnouncementLeavesTheCallOpen() throws Exception {
        ProfileModel me = FirebaseChats.signedUpUser("Xia Fong");
        ProfileModel elena = FirebaseChats.profileOf(FirebaseChats.signInAs("seed-elena"));
        ProfileModel frank = FirebaseChats.profileOf(FirebaseChats.signInAs("seed-frank"));
        VideoCallActivity call = Robolectric.buildActivity(VideoCallActivity.class, placeCall(me, elena.getId(), "videocall")).setup().get();

        // A missed_call from a different user's chat must leave the call open; only the called
        // user's missed_videocall finishes it.
        announce(frank, me, "missed_call");
        Await.until("Frank's announcement", () -> "missed_call".equals(valueAt("chatLists/" + me.getId() + "/" + frank.getId() + "/text")));
        assertFalse(call.isFinishing());
        announce(elena, me, "missed_videocall");
        Await.until("the call ended by Elena", call::isFinishing);
    }

    private static void announce(ProfileModel from, ProfileModel to, String text) {
        // Sends a message typed "announcement" from one profile to the other through the chat
        // service, into the chat id both of them share.
        answer(cb -> MainApplication.getInstance().getChatService().sendMessage(chatId(from.getId(), to.getId()), to.getId(), from,
                text, "announcement", null, null, null, null, null, false, cb));
    }
}
