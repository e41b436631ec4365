/*
 * Sends intents into MainActivity the way other apps would, through deliver, and follows the
 * activities each one starts. Shared text and an image are chosen into a chat with a Peer. A group
 * invite URI and a user invite link each raise a dialog, and confirming it acts over the chat
 * server. A contacts-provider data URI opens the matching chat. ContactsRows answers for the
 * com.android.contacts authority with one row whose DATA4 is its static jid, set before the URI is
 * delivered.
 */
package com.zalleria;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.ForwardContentActivity;
import com.zalleria.ui.activities.MainActivity;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Text and an image shared from another app go through the chooser into a chat; a group invite link
 * joins its group; a contacts-provider row opens its chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoAppTest extends DeviceTest {

    private MainActivity main;
    /**
     * Full address, user@domain; setUp cuts it back at the '@' for the online check, and so do the
     * MUC and invite tests.
     */
    private String me;

    @Before
    public void setUp() throws Exception {
        ChatScreen.freshProcess();
        me = Device.signIn(standIns, "1.5550100031", "Ann") + "@" + standIns.chat.getDomain();
        main = (MainActivity) Device.launch(new Intent(Device.app(), MainActivity.class));
        assertTrue(Device.waitFor(() -> standIns.chat.isOnline(me.substring(0, me.indexOf('@')))));
    }

    /** What another app hands to the launcher activity (single task: it gets the intent anew). */
    private void deliver(Intent intent) {
        // An explicit component makes bringBack hand the intent to MainActivity itself.
        intent.setComponent(new ComponentName(Device.app(), MainActivity.class));
        ChatScreen.bringBack(main, intent);
    }

    @Test
    public void sharedTextAndImageGoIntoTheChosenChat() throws Exception {
        try (Peer peer = Peer.connect(standIns, "1.5550100032")) {
            peer.sendChat(me, "hello there");
            // The peer writes first so it exists as a contact before the chooser looks for its
            // row.
            assertTrue(Device.waitFor(() -> main.getContactsStateManager().getContactByJIDOrPublicToken(peer.jid) != null));
            deliver(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this"));
            // A text share must make MainActivity start ForwardContentActivity, which is then
            // launched by hand.
            Intent chooser = shadowOf(main).getNextStartedActivity();
            assertEquals(ForwardContentActivity.class.getName(), chooser.getComponent().getClassName());
            Activity forward = Device.launch(chooser);
            assertTrue(Device.waitFor(() -> ChatScreen.contactRow(forward.getWindow().getDecorView(), peer.jid) != null));
            ChatScreen.contactRow(forward.getWindow().getDecorView(), peer.jid).performClick();
            ChatViewActivity chat = (ChatViewActivity) Device.launch(shadowOf(forward).getNextStartedActivity());
            TextView edit = (TextView) chat.findViewById(R.id.edit_text_out);
            // The shared text lands in the compose field instead of being sent at once; the send
            // editor action sends it.
            assertEquals("look at this", edit.getText().toString());
            edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
            assertNotNull(peer.await(p -> p.toXML().toString().contains("<body>look at this</body>")));

            File picture = new File(Device.app().getCacheDir(), "shared.png");
            try (FileOutputStream out = new FileOutputStream(picture)) {
                // A blank 40 by 30 ARGB bitmap compressed to PNG gives a real image file in the
                // cache directory.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            deliver(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)));
            Activity forwardImage = Device.launch(shadowOf(main).getNextStartedActivity());
            assertTrue(Device.waitFor(() -> ChatScreen.contactRow(forwardImage.getWindow().getDecorView(), peer.jid) != null));
            ChatScreen.contactRow(forwardImage.getWindow().getDecorView(), peer.jid).performClick();
            // The chat is already open, so the chooser's intent is delivered to it anew rather
            // than launching another chat.
            ChatScreen.bringBack(chat, shadowOf(forwardImage).getNextStartedActivity());
            // The last adapter item must be the image message, pointing at the shared file's file
            // URI.
            assertTrue(Device.waitFor(() -> chat.getAdapter().getItem(chat.getAdapter().getCount() - 1).fullImgLocalUri != null));
            assertEquals(Uri.fromFile(picture).toString(), chat.getAdapter().getItem(chat.getAdapter().getCount() - 1).fullImgLocalUri);
        }
    }

    @Test
    public void anInviteLinkJoinsItsGroupAndAContactsRowOpensItsChat() throws Exception {
        try (Peer peer = Peer.connect(standIns, "1.5550100033")) {
            // The peer creates the room by joining it with a MUC presence, then waits for a
            // presence reply containing 201.
            String room = "hikers@conference." + standIns.chat.getDomain();
            Presence create = new Presence(Presence.Type.available);
            create.setAttr("to", room + "/" + peer.username);
            DefaultPacketExtension muc = new DefaultPacketExtension("x", "http://jabber.org/protocol/muc");
            muc.setAttr("xmlns", "http://jabber.org/protocol/muc");
            create.addExtension(muc);
            peer.send(create);
            assertNotNull(peer.await(p -> p instanceof Presence && p.toXML().toString().contains("201")));

            // The invite URI carries the room JID as name and Hikers as subject; the dialog must
            // show the subject.
            deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("zalleria://zalleria?name=" + room + "&subject=Hikers")));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull(ChatScreen.text(dialog.getWindow().getDecorView(), "Hikers"));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Device.waitFor(() -> true);
            String username = me.substring(0, me.indexOf('@'));
            assertNotNull(peer.await(p -> p instanceof Presence && p.toXML().toString().contains(username)));

            // Registering under com.android.contacts makes the delivered data URI resolve to
            // ContactsRows.
            Robolectric.buildContentProvider(ContactsRows.class).create("com.android.contacts");
            ContactsRows.jid = peer.jid;
            // The trailing 5 matches the _id of the single row ContactsRows returns.
            deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.contacts/data/5")));
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(ChatViewActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(peer.jid, opened.getStringExtra("CONTACT_JID_OR_PUBLIC_TOKEN"));
        }
    }

    @Test
    public void aUserInviteLinkOffersToAddTheUserAndOpensTheChat() throws Exception {
        try (Peer peer = Peer.connect(standIns, "1.5550100034")) {
            peer.sendChat(me, "hello there");
            assertTrue(Device.waitFor(() -> main.getContactsStateManager().getContactByJIDOrPublicToken(peer.jid) != null));
            // The link's last path segment is the peer's username; confirming the dialog must open
            // ChatViewActivity for the peer's JID.
            deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/i/" + peer.username)));
            // The dialog appears asynchronously after the link is handled, so the test waits for
            // it before casting.
            assertTrue(Device.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Device.waitFor(() -> true);
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(ChatViewActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(peer.jid, opened.getStringExtra("CONTACT_JID_OR_PUBLIC_TOKEN"));
        }
    }

    /** The device's contacts provider, holding the row the contacts sync wrote for a chat (DATA4: its JID). */
    public static class ContactsRows extends ContentProvider {
        /**
         * Static, so it is shared by every instance; query returns whatever was set last.
         */
        static String jid;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores uri, projection, selection and order; every call returns one row with _id 5
            // and DATA4 set to jid.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "DATA4"});
            cursor.addRow(new Object[]{5, jid});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The same type is reported for any uri.
            return "vnd.android.cursor.item/vnd.com.zalleria.profile";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes change nothing: insert gives null, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
