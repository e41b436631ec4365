package com.zalleria;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.zalleria.dal.MyInfo;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.activities.ProfileActivity;
import com.zalleria.ui.registration.RegistrationActivity;
import com.zalleria.ui.utils.UpdateHelper;
import com.zalleria.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standins.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: settings, from my own profile. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private StandIns standIns;
    private String me;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.startAll();
        Device.grantInstallPermissions();
        Device.provideBoundServices();
        me = Device.signIn(standIns, "1.5550100042", "Ann");
        Device.launch(new Intent(Device.app(), MainActivity.class));
        // A JVM's first sign-in may take longer than one wait.
        java.util.function.BooleanSupplier online = () -> standIns.chat.isOnline(me) && MyInfo.getMyContact(Device.app()) != null;
        assertTrue(Device.waitFor(online) || Device.waitFor(online));
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    /** Opens settings from my profile, then the row at this position; returns the screen it starts. */
    private Activity openSetting(int row) {
        Intent intent = new Intent(Device.app(), ProfileActivity.class);
        intent.putExtra("CONTACT_ID", MyInfo.getMyContact(Device.app()).getId());
        Activity profile = Device.launch(intent);
        Device.shown(profile.getWindow().getDecorView(), R.id.profileSettingsButton).get(0).performClick();
        Activity settings = Device.launch(shadowOf(profile).getNextStartedActivity());
        ListView list = (ListView) settings.findViewById(R.id.settings_home_list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return Device.launch(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void settingsAreSavedOnTheServerAndWhatOnlyItKeepsIsReadBack() {
        String chatKey = PreferenceUtils.CHAT_NOTIFICATION_ENABLED_PREFIX + "-bob@" + standIns.chat.getDomain();
        PreferenceUtils.setBooleanPreference(Device.app(), chatKey, false);
        Activity notifications = openSetting(1);
        notifications.findViewById(R.id.do_not_disturb_switch).performClick();
        String key = Device.app().getString(R.string.constants_message_alerts_key);
        assertTrue(standIns.chat.profileXml(me), Device.waitFor(() -> standIns.chat.profileXml(me).contains("\"" + key + "\":false")
                && standIns.chat.profileXml(me).contains("\"" + chatKey + "\":false")));

        // After a reinstall the chat's setting is only on the server; the first start reads it back.
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().remove(chatKey).commit();
        UpdateHelper.updateAdditionalWorkNeeded(Device.app(), "get-notification-preferences");
        Device.launch(new Intent(Device.app(), MainActivity.class));
        assertTrue(Device.waitFor(() -> !PreferenceUtils.getBooleanPreference(Device.app(), chatKey, true)));
    }

    @Test
    public void logOutFromAccountInfoOpensRegistrationAndSignsOff() {
        Activity account = openSetting(0);
        account.findViewById(R.id.account_info_log_out).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Device.waitFor(() -> shadowOf(account).peekNextStartedActivity() != null));
        assertEquals(RegistrationActivity.class.getName(),
                shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Device.waitFor(() -> !standIns.chat.isOnline(me)));
    }

    @Test
    public void sevenTapsOnTheAboutLogoShowTheCustomServerSwitchAndSevenMoreHideIt() {
        Activity about = openSetting(6);
        View entry = about.findViewById(R.id.custom_server_entry_container);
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
    }
}
