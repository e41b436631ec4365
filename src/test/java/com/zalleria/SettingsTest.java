/*
 * Exercises the settings screens reached from the user's own profile, checking results on
 * standIns.chat and in local preferences. Notification choices are written into the server-side
 * profile and read back after the local copy is lost. Do-not-disturb disables the alert rows. A
 * blocked contact is listed under privacy until unblocked. Logging out returns to registration and
 * goes offline, and the about screen has a hidden switch and links. setUp signs in and launches
 * MainActivity for each test, and openSetting walks from profile to settings home to one row.
 */
package com.zalleria;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.dal.SimpleContactObj;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.activities.ProfileActivity;
import com.zalleria.ui.activities.SettingsHomeActivity;
import com.zalleria.ui.registration.RegistrationActivity;
import com.zalleria.ui.utils.UpdateHelper;
import com.zalleria.utils.PreferenceUtils;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.support.SupportActivity;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XPacket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, from my own profile. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends DeviceTest {

    /**
     * Bare username from signIn; checks that need the full address append the domain.
     */
    private String me;
    private MainActivity main;
    /**
     * Connected only by the blocking test; tearDown closes it when set.
     */
    private Peer peer;

    @Before
    public void setUp() throws Exception {
        me = Device.signIn(standIns, "1.5550100042", "Ann");
        main = (MainActivity) Device.launch(new Intent(Device.app(), MainActivity.class));
        // A JVM's first sign-in may take longer than one wait.
        java.util.function.BooleanSupplier online = () -> standIns.chat.isOnline(me) && MyInfo.getMyContact(Device.app()) != null;
        // The same condition is tried twice, giving a slow first sign-in two waits. Both the
        // server session and the local own-contact record are required because openSetting reads
        // that contact's id.
        assertTrue(Device.waitFor(online) || Device.waitFor(online));
    }

    @After
    public void tearDown() throws Exception {
        if (peer != null) {
            peer.close();
        }
    }

    /** Opens settings from my profile, then the row at this position; returns the screen it starts. */
    private Activity openSetting(int row) {
        Intent intent = new Intent(Device.app(), ProfileActivity.class);
        // My own contact id makes this the user's own profile, whose settings button is tapped
        // next.
        intent.putExtra("CONTACT_ID", MyInfo.getMyContact(Device.app()).getId());
        Activity profile = Device.launch(intent);
        // The click only records a started intent on the profile under Robolectric, so the
        // settings screen is launched by hand from it.
        Device.shown(profile.getWindow().getDecorView(), R.id.profileSettingsButton).get(0).performClick();
        Activity settings = Device.launch(shadowOf(profile).getNextStartedActivity());
        ListView list = (ListView) settings.findViewById(R.id.settings_home_list);
        // Position and id are both the row index; callers pass SettingsHomeActivity item
        // constants, so those must match the list's order.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return Device.launch(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void settingsAreSavedOnTheServerAndWhatOnlyItKeepsIsReadBack() {
        // Per-chat key: the prefix, a hyphen, then a JID. It is set false locally before the
        // screen opens and must reach the server together with the switch change.
        String chatKey = PreferenceUtils.CHAT_NOTIFICATION_ENABLED_PREFIX + "-bob@" + standIns.chat.getDomain();
        PreferenceUtils.setBooleanPreference(Device.app(), chatKey, false);
        Activity notifications = openSetting(SettingsHomeActivity.NOTIFICATIONS_ITEM);
        notifications.findViewById(R.id.do_not_disturb_switch).performClick();
        String key = Device.app().getString(R.string.constants_message_alerts_key);
        // profileXml is the failure message, so a failed wait shows what the server stored; both
        // keys must appear as JSON false values.
        assertTrue(standIns.chat.profileXml(me), Device.waitFor(() -> standIns.chat.profileXml(me).contains("\"" + key + "\":false")
                && standIns.chat.profileXml(me).contains("\"" + chatKey + "\":false")));

        // After a reinstall the chat's setting is only on the server; the first start reads it back.
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().remove(chatKey).commit();
        // Marks the named update work as pending; the following MainActivity launch is what runs
        // it.
        UpdateHelper.updateAdditionalWorkNeeded(Device.app(), "get-notification-preferences");
        Device.launch(new Intent(Device.app(), MainActivity.class));
        assertTrue(Device.waitFor(() -> !PreferenceUtils.getBooleanPreference(Device.app(), chatKey, true)));
    }

    @Test
    public void aNotificationRowGoesToTheServerAndDoNotDisturbTurnsTheAlertRowsOff() {
        Activity notifications = openSetting(SettingsHomeActivity.NOTIFICATIONS_ITEM);
        ListView rows = (ListView) notifications.findViewById(android.R.id.list);
        // The preference list fills after launch, so the wait comes before the row search.
        assertTrue(Device.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0));
        String key = Device.app().getString(R.string.constants_alert_vibration_enabled_key);
        int row = 0;
        // The loop stops only on a matching key, so the vibration row must be in the list.
        while (!key.equals(((Preference) rows.getAdapter().getItem(row)).getKey())) {
            row++;
        }
        Preference vibrate = (Preference) rows.getAdapter().getItem(row);
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        // One click on the row must leave its key stored as false on the server.
        assertTrue(standIns.chat.profileXml(me), Device.waitFor(() -> standIns.chat.profileXml(me).contains("\"" + key + "\":false")));

        // The same Preference object is read before and after the switch, so do-not-disturb must
        // change its enabled state in place.
        assertTrue(vibrate.isEnabled());
        notifications.findViewById(R.id.do_not_disturb_switch).performClick();
        assertFalse(vibrate.isEnabled());
    }

    @Test
    public void aContactBlockedFromItsProfileIsListedUnderPrivacyUntilUnblocked() throws Exception {
        peer = Peer.connect(standIns, "1.5550100043");
        // Gives the contact record the app makes for the peer after it writes to my full address.
        ContactObj bob = ProfileTest.contactWhoWrote(peer, main, me + "@" + standIns.chat.getDomain());
        // His profile shows once his card is in.
        assertTrue(Device.waitFor(() -> main.getContactsStateManager().getContactByID(bob.getId()).getParsedVCard() != null));
        Activity profile = Device.launch(new Intent(main, ProfileActivity.class).putExtra("CONTACT_ID", bob.getId()));
        // Only a contact I added can be blocked.
        Device.waitForView(profile, v -> v.getId() == R.id.profileSingleActionButton
                && "Add".equals(((TextView) v).getText().toString())).performClick();
        // Adding sends a publicjidrequest presence; the peer answers with a publicjidresponse
        // carrying its publicToken, and a subscription of both confirms the exchange.
        assertNotNull(peer.await(p -> p instanceof Presence && ((Presence) p).getType() == Presence.Type.publicjidrequest));
        XPacket accept = new XPacket("presence");
        accept.addAttr("to", me + "@" + standIns.chat.getDomain());
        accept.addAttr("type", "publicjidresponse");
        accept.addAttr("publictoken", peer.publicToken);
        peer.send(accept);
        assertTrue(Device.waitFor(() -> "both".equals(standIns.chat.subscription(me, peer.jid))));
        // The settings menu item is clicked before the block item, and later before unblock.
        shadowOf(profile).clickMenuItem(R.id.profile_settings);
        shadowOf(profile).clickMenuItem(R.id.action_block_user);
        assertTrue(Device.waitFor(() -> standIns.chat.blocks(me, peer.username)));

        Activity privacy = openSetting(SettingsHomeActivity.PRIVACY_ITEM);
        // Privacy rows are matched by a SimpleContactObj tag whose JID equals the peer's.
        java.util.function.Predicate<View> bobsRow = v -> v.getTag() instanceof SimpleContactObj
                && peer.jid.equals(((SimpleContactObj) v.getTag()).getJid());
        Device.waitForView(privacy, bobsRow).performClick();
        Activity bobsProfile = Device.launch(shadowOf(privacy).getNextStartedActivity());
        shadowOf(bobsProfile).clickMenuItem(R.id.profile_settings);
        shadowOf(bobsProfile).clickMenuItem(R.id.action_unblock_user);
        // Unblocking must clear both the server's block and the locally stored blocked flag.
        assertTrue(Device.waitFor(() -> !standIns.chat.blocks(me, peer.username)
                && !PreferenceUtils.getUserIsBlocked(Device.app(), peer.jid)));

        android.app.Instrumentation device = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // The test expects the peer's row to be gone only after the privacy screen passes through
        // pause and resume.
        device.callActivityOnPause(privacy);
        device.callActivityOnResume(privacy);
        assertNull(Device.findView(privacy, bobsRow));
    }

    @Test
    public void logOutFromAccountInfoOpensRegistrationAndSignsOff() {
        Activity account = openSetting(SettingsHomeActivity.ACCOUNT_ITEM);
        // The account screen shows the signed-in number in formatted form.
        assertEquals("+1 555-010-0042", ((TextView) account.findViewById(R.id.account_info_phone_number)).getText().toString());
        account.findViewById(R.id.account_info_log_out).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming starts registration asynchronously, so the test waits for a recorded intent
        // before taking it.
        assertTrue(Device.waitFor(() -> shadowOf(account).peekNextStartedActivity() != null));
        assertEquals(RegistrationActivity.class.getName(),
                shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Device.waitFor(() -> !standIns.chat.isOnline(me)));
    }

    @Test
    public void sevenTapsOnTheAboutLogoShowTheCustomServerSwitchAndSevenMoreHideIt() {
        Activity about = openSetting(SettingsHomeActivity.ABOUT_ITEM);
        View entry = about.findViewById(R.id.custom_server_entry_container);
        // The custom server entry starts hidden. Seven logo taps show it, seven more hide it, and
        // afterwards manual debug mode must be off.
        assertEquals(View.GONE, entry.getVisibility());
        for (int i = 0; i < 7; i++) {
            about.findViewById(R.id.about_logo).performClick();
        }
        assertEquals(View.VISIBLE, entry.getVisibility());
        for (int i = 0; i < 7; i++) {
            about.findViewById(R.id.about_logo).performClick();
        }
        assertEquals(View.GONE, entry.getVisibility());
        assertFalse(MyInfo.getManualDebugModeActive());

        // The screens it links to show their content; help and contact are the help desk's.
        about.findViewById(R.id.privacy_policy).performClick();
        Activity policy = Device.launch(shadowOf(about).getNextStartedActivity());
        assertTrue(((TextView) policy.findViewById(R.id.privacy_policy_text)).getText().toString().contains("Your address book"));
        about.findViewById(R.id.contact_us).performClick();
        // Only the started class is checked; the contact screen is not launched.
        assertEquals(ContactZendeskActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        assertTrue(openSetting(SettingsHomeActivity.HELP_FAQ_ITEM) instanceof SupportActivity);
    }
}
