package com.zalleria;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zalleria.dal.SimpleContactObj;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.ContactSelectionActivity;
import com.zalleria.ui.activities.MainActivity;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.StandIns;

import static com.zalleria.HomeTest.click;
import static com.zalleria.HomeTest.texts;
import static com.zalleria.HomeTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the contact picker starts a chat and creates a group whose messages reach its members. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.startAll();
        Device.grantInstallPermissions();
        Device.provideBoundServices();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    @Test
    public void pickerStartsAChatAndCreatesAGroupWhoseMembersGetItsMessages() throws Exception {
        String me = Device.signIn(standIns, "1.5550100002", "Ann");
        try (Peer bob = Peer.connect(standIns, "1.5550100003")) {
            standIns.chat.befriend(me, bob.username);
            Activity main = Device.launch(new Intent(Device.app(), MainActivity.class));
            assertTrue(Device.waitFor(() -> texts(main).contains("You have 1 friend")));

            Activity picker = compose(main);
            assertTrue(clickContact(picker.getWindow().getDecorView(), bob.jid));
            Device.returnResult(main, picker);
            Intent chat = shadowOf(main).getNextStartedActivity();
            assertEquals(ChatViewActivity.class.getName(), chat.getComponent().getClassName());
            assertTrue(chat.getIntExtra("CONTACT_ID", -1) > 0);

            picker = compose(main);
            click(withText(picker.getWindow().getDecorView(), "Create a group"));
            Device.returnResult(main, picker);
            Activity groupPicker = Device.launch(shadowOf(main).getNextStartedActivity());
            assertTrue(clickContact(groupPicker.getWindow().getDecorView(), bob.jid));
            shadowOf(groupPicker).clickMenuItem(R.id.action_continue);
            Device.returnResult(main, groupPicker);
            Intent[] opened = new Intent[1];
            assertTrue(Device.waitFor(() -> (opened[0] = shadowOf(main).getNextStartedActivity()) != null));
            String groupJid = opened[0].getStringExtra("CONTACT_JID_OR_PUBLIC_TOKEN");
            assertTrue(groupJid.contains("@conference."));
            assertNotNull(bob.await(p -> p.getFrom() != null && p.getFrom().startsWith(groupJid)));

            Activity group = Device.launch(opened[0]);
            EditText out = group.findViewById(R.id.edit_text_out);
            out.getText().insert(out.getSelectionStart(), "@");
            RecyclerView mentions = group.findViewById(R.id.chatbar_mentions);
            assertTrue(mentions.getVisibility() + " " + mentions.getAdapter().getItemCount(),
                    Device.waitFor(() -> mentions.getVisibility() == View.VISIBLE && mentions.getAdapter().getItemCount() == 1));
            out.setText("Hi group");
            out.onEditorAction(EditorInfo.IME_ACTION_SEND);
            assertNotNull(bob.await(p -> p instanceof Message && "Hi group".equals(((Message) p).getBody())
                    && p.getFrom().startsWith(groupJid)));
        }
    }

    /** Taps the compose button of the chats tab: the picker opens. */
    private static Activity compose(Activity main) {
        shadowOf(main).clickMenuItem(R.id.action_compose_or_view_profile);
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactSelectionActivity.class.getName(), picker.getComponent().getClassName());
        return Device.launch(picker);
    }

    /** Taps the picker's row of the contact with this JID. */
    private static boolean clickContact(View view, String jid) {
        if (view.getTag() instanceof SimpleContactObj && jid.equals(((SimpleContactObj) view.getTag()).getJid())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickContact(((ViewGroup) view).getChildAt(i), jid)) {
                    return true;
                }
            }
        }
        return false;
    }
}
