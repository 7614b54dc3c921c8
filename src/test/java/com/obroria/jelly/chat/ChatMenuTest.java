package com.obroria.jelly.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.obroria.jelly.Await;
import com.obroria.jelly.R;
import com.obroria.jelly.model.ProfileModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The conversation menu (job 4) of issue 9; push messages (job 5) are in PushTest. */
@RunWith(RobolectricTestRunner.class)
public class ChatMenuTest {

    /**
     * The assignment inside the condition keeps the latest dialog in the array, so the poll both
     * finds it and hands it back once it is showing.
     */
    static AlertDialog dialog() {
        AlertDialog[] d = new AlertDialog[1];
        Await.until("the dialog", () -> (d[0] = (AlertDialog) ShadowDialog.getLatestDialog()) != null && d[0].isShowing());
        return d[0];
    }

    /**
     * Fetches my profile as the other user: success yields false, and an IllegalStateException
     * yields true only if its message contains "Forbidden".
     */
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
            // All three are matched first, so each menu action runs on a matched conversation.
            ConversationActivityTest.match(me, friend);
        }

        ConversationActivity chat = ConversationActivityTest.open(me, ana);
        shadowOf(chat).clickMenuItem(R.id.action_delete);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until("the chat closes", chat::isFinishing);
        assertEquals("deleted", ChatUsers.read("chatLists/" + me.getId() + "/" + ana.id + "/action"));
        // A deletion writes both the action and a deletionDate on my entry of that chat.
        assertNotNull(ChatUsers.read("chatLists/" + me.getId() + "/" + ana.id + "/deletionDate"));

        ConversationActivity blocking = ConversationActivityTest.open(me, ben);
        shadowOf(blocking).clickMenuItem(R.id.action_block);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until("the chat closes", blocking::isFinishing);
        // After a block, the blocked friend's request for my profile must fail with "Forbidden".
        assertTrue(blockedFor(ben, me));

        ConversationActivity reporting = ConversationActivityTest.open(me, chloe);
        shadowOf(reporting).clickMenuItem(R.id.action_report);
        AlertDialog reasons = dialog();
        ListView list = reasons.getListView();
        Await.until("the reasons", () -> list.getAdapter().getCount() > 0);
        // Clicking the first reason selects it; confirming without a selection would not pick a
        // reason.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        reasons.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until("the chat closes", reporting::isFinishing);
        // Reporting also blocks, checked the same way as the explicit block.
        assertTrue(blockedFor(chloe, me));

        // Not matched: sending also likes the friend, who then sees me among pending likes.
        ChatUsers.Other david = ChatUsers.seed("seed-david");
        ConversationActivity unmatched = ConversationActivityTest.open(me, david);
        // A disabled camera button is the sign used here that the unmatched chat finished loading.
        Await.until("the chat loaded", () -> !unmatched.findViewById(R.id.cameraBtn).isEnabled());
        ((EditText) unmatched.findViewById(R.id.chat_input_msg)).setText("Hello David");
        unmatched.findViewById(R.id.chat_send_msg).performClick();
        // The trailing comma keeps one id from matching inside a longer one.
        Await.until("the like", () -> david.call("social", "fetchPendingLikes", "{\"page\":0}").toString().contains("\"id\":" + me.getId() + ","));
        // The text must appear on the receiver's own chat list entry, not only on mine.
        Await.until("the message", () -> "Hello David".equals(ChatUsers.read("chatLists/" + david.id + "/" + me.getId() + "/text")));
    }
}
