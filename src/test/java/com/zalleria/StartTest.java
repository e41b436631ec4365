/*
 * Checks the launcher's two routes against the servers in the standIns field inherited from
 * DeviceTest. Without a stored account, MainActivity finishes at once and names
 * RegistrationActivity as the next activity. That activity is launched and must stay open while
 * the app opens a connection to the chat server. With an account signed in first, MainActivity
 * stays open and the chat server reports that user online.
 */
package com.zalleria;

import android.app.Activity;
import android.content.Intent;

import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.registration.RegistrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher sends a new user to registration, and a registered one home, connected. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends DeviceTest {

    @Test
    public void withoutAnAccountTheLauncherOpensRegistrationConnectedToTheServer() {
        Activity main = Device.launch(new Intent(Device.app(), MainActivity.class));
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        Activity registration = Device.launch(next);
        assertFalse(registration.isFinishing());
        // The test counts connections instead of checking isOnline, because before registration
        // there is no username to look up.
        assertTrue(Device.waitFor(() -> standIns.chat.connectionCount() > 0));
    }

    @Test
    public void withAnAccountTheHomeScreenShowsAndTheServiceLogsIn() {
        String username = Device.signIn(standIns, "1.5550100002", "Ann");
        Activity main = Device.launch(new Intent(Device.app(), MainActivity.class));
        assertFalse(main.isFinishing());
        assertTrue(Device.waitFor(() -> standIns.chat.isOnline(username)));
    }
}
