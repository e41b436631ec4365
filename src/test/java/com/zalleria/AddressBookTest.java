/*
 * Robolectric tests of the address-book sync: each one signs in on the simulated device, puts
 * people into its contacts, launches MainActivity and then watches both the chat server in
 * standIns and the app's own state. setUp starts the servers, grants the contact permissions and
 * installs a fresh DeviceContacts before every test, and tearDown stops the servers after it. The
 * helpers isFriend and addressBookRows read back the two results of a sync: a roster entry in the
 * contacts state, and raw contacts the app wrote under its own account type. The tests cover
 * friend matching, the address-book change observer, the upload hash kept in preferences, and
 * resending an unsent message at launch.
 */
package com.zalleria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.zalleria.dal.ChatHistory;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.ContactSQL;
import com.zalleria.tasks.UpdateFromAddressBookTask;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.utils.BaseProximityInterface;
import com.zalleria.ui.utils.StateManagerLoader;
import com.zalleria.utils.PreferenceUtils;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone's contacts matched on the server, friends written back to the address book. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {

    /**
     * Started fresh in setUp and stopped in tearDown; its chat server registers accounts, counts
     * address-book uploads and supplies the domain that turns usernames into JIDs.
     */
    private StandIns standIns;
    private DeviceContacts contacts;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.startAll();
        Device.grantInstallPermissions();
        // The sync reads the phone's contacts, writes raw contacts back and looks up accounts, so
        // all three permissions are granted before any activity is launched.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.WRITE_CONTACTS, android.Manifest.permission.GET_ACCOUNTS);
        Device.provideBoundServices();
        contacts = DeviceContacts.install();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    /**
     * Builds a new loader on every call so each poll reads current state; the username becomes a
     * full JID by appending "@" and the server domain. Returns false both when no contact exists
     * and when the contact is not in the roster.
     */
    private boolean isFriend(String username) {
        ContactObj contact = new StateManagerLoader.DefaultStateManagerLoader(Device.app()).getContactsStateManager()
                .getContactByJIDOrPublicToken(username + "@" + standIns.chat.getDomain());
        return contact != null && contact.isInRoster();
    }

    /**
     * Counts raw contacts whose account type is the app's ACCOUNT_TYPE string and whose source id
     * is the user's full JID, so 1 means the friend was written back exactly once and 2 would mean
     * a duplicate. The try-with-resources closes the cursor.
     */
    private int addressBookRows(String username) {
        Context app = Device.app();
        try (Cursor rows = app.getContentResolver().query(RawContacts.CONTENT_URI, null,
                RawContacts.ACCOUNT_TYPE + " = ? AND " + RawContacts.SOURCE_ID + " = ?",
                new String[]{app.getString(R.string.ACCOUNT_TYPE), username + "@" + standIns.chat.getDomain()}, null)) {
            return rows.getCount();
        }
    }

    @Test
    public void phoneContactsOnTheAppBecomeFriendsAndAreWrittenToTheAddressBook() {
        Device.signIn(standIns, "1.5550100200", "Ann");
        // The first element of registerAccount's result is the username that isFriend and
        // addressBookRows expect.
        String pat = standIns.chat.registerAccount("1.5550100201", "pat-password")[0];
        String sam = standIns.chat.registerAccount("1.5550100202", "sam-password")[0];
        contacts.addPerson("Pat Lee", "+1 555 010 0201");
        // This number belongs to no registered account, so the sync also meets a contact it cannot
        // match.
        contacts.addPerson("Lou Nobody", "+1 555 010 0299");

        Device.launch(new Intent(Device.app(), MainActivity.class));
        assertTrue(Device.waitFor(() -> isFriend(pat)));
        assertTrue(Device.waitFor(() -> addressBookRows(pat) == 1));
        // home opened again: no second observer of the address book
        int observers = shadowOf(Device.app().getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI).size();
        // The same observer count before and after a second launch shows that reopening home
        // registers no extra address-book observer.
        Device.launch(new Intent(Device.app(), MainActivity.class));
        assertEquals(observers, shadowOf(Device.app().getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI).size());

        // later the user saves another number that is on the app; the change observer syncs again
        assertTrue(Device.waitFor(() -> !ContactsSyncAdapterService.isRunning()));
        // Added only once the sync service is idle, so it is the change observer, not the first
        // sync, that has to pick this person up.
        contacts.addPerson("Sam Roe", "+1 555 010 0202");
        assertTrue(Device.waitFor(() -> isFriend(sam)));
        assertTrue(Device.waitFor(() -> addressBookRows(sam) == 1));
    }

    /**
     * Runs the sync task directly on the thread-pool executor and polls until it reports FINISHED,
     * so the caller's next assertion sees the whole run.
     */
    private void runSync(Activity main) {
        UpdateFromAddressBookTask task = new UpdateFromAddressBookTask((BaseProximityInterface) main, null);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        assertTrue(Device.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED));
    }

    @Test
    public void anUnchangedAddressBookIsNotSentAgainUntilTheDatabaseUpgradeForgetsItsHash() {
        String me = Device.signIn(standIns, "1.5550100203", "Ann");
        contacts.addPerson("Lou Nobody", "+1 555 010 0299");
        Activity main = Device.launch(new Intent(Device.app(), MainActivity.class));
        // The first launch uploads the unmatched contact once.
        assertTrue(Device.waitFor(() -> standIns.chat.addressBookUploads(me) == 1));
        // the hash is kept once the server has the upload
        assertTrue(Device.waitFor(() -> PreferenceUtils.getIntegerPreferenceWithDefaultValue(Device.app(),
                UpdateFromAddressBookTask.NON_ZALLERIA_CONTACTS_HASH, 0) != 0));

        // A second run over an unchanged address book must not upload, because the stored hash
        // still matches; the count is checked at once since runSync has already waited.
        runSync(main);
        assertEquals(1, standIns.chat.addressBookUploads(me));

        ContactSQL sql = new ContactSQL(Device.app());
        // The test expects this upgrade step to make the app forget the stored hash, so the next
        // run uploads again and the count reaches 2.
        sql.upgradeToVersion77(sql.getWritableDatabase());
        runSync(main);
        assertTrue(Device.waitFor(() -> standIns.chat.addressBookUploads(me) == 2));
    }

    @Test
    public void aMessageToAPhoneUserLeftUnsentGoesOutAgainAtTheNextStartToTheSameAddress() throws Exception {
        Device.signIn(standIns, "1.5550100292", "Ann");
        try (Peer pat = Peer.connect(standIns, "1.5550100293")) {
            // a person reached by SMS, picked from the address book; the chat addressed the
            // message to the phone number as the resource, and the app stopped before it went out
            new StateManagerLoader.DefaultStateManagerLoader(Device.app()).getContactsStateManager()
                    .writeBareAddressBookPhoneUserContact(pat.jid, "+15550100293", "Pat Lee");
            // Written straight into chat history as an outgoing message whose contact JID carries
            // the phone number as its resource, as if the app had stopped before sending it.
            ChatHistoryRow unsent = new ChatHistoryRow();
            unsent.xmppid = "unsent-to-pat";
            unsent.messagebody = "Call me";
            unsent.contactjid = pat.jid + "/+15550100293";
            unsent.isoutgoing = true;
            unsent.timestamp = System.currentTimeMillis();
            new ChatHistory(Device.app()).addMessage(unsent);

            Device.launch(new Intent(Device.app(), MainActivity.class));
            Packet resent = pat.await(p -> p instanceof Message && "Call me".equals(((Message) p).getBody()));
            // The resent packet must keep the resource in "to", not fall back to the bare JID.
            assertEquals(pat.jid + "/+15550100293", resent.getAttr("to"));
        }
    }
}
