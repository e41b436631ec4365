/*
 * Walks a fresh install through phone registration. MainActivity starts the registration activity,
 * whose steps are fragments swapped in one container and read back with shown. The tests type into
 * fields, click dialog buttons and idle the main looper, then check the screen and what the chat
 * server reports: issued codes, calls, the created account, online state and the user's vCard. One
 * test covers the full path to the home screen; the others cover a wrong code with the call
 * countdown, an impossible number, and a server that does not answer.
 */
package com.zalleria;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalleria.dal.MyInfo;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.registration.ContactsSyncFragment;
import com.zalleria.ui.registration.CountryCodeFragment;
import com.zalleria.ui.registration.PhoneEntryFragment;
import com.zalleria.ui.registration.ProfileCreationFragment;
import com.zalleria.ui.registration.VerificationFragment;

import org.jivesoftware.smack.packet.XPacket;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registration with a phone number, from the launcher's first start to the home screen. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends DeviceTest {

    @Test
    public void aNewUserRegistersWithAPhoneNumberAndGoesHome() throws Exception {
        Activity registration = phoneEntry();
        touch(registration.findViewById(R.id.registrationPhoneCC));
        assertTrue(Device.waitFor(() -> shown(registration) instanceof CountryCodeFragment));
        // The "United K" filter leaves the United Kingdom in row 0; clicking it returns to phone
        // entry with that name and code 44.
        type(registration, R.id.country_filter, "United K");
        ListView countries = registration.findViewById(R.id.countries_list);
        countries.performItemClick(countries.getAdapter().getView(0, null, countries), 0, 0);
        assertTrue(Device.waitFor(() -> shown(registration) instanceof PhoneEntryFragment));
        assertEquals("United Kingdom", text(registration, R.id.registrationPhoneCC));
        assertEquals("44", text(registration, R.id.registrationPhoneCCET));

        // The field formats as typed: "07700900123" shows as "07700 900123".
        type(registration, R.id.registrationPhone, "07700900123");
        assertEquals("07700 900123", text(registration, R.id.registrationPhone));
        registration.findViewById(R.id.complete_phone_button).performClick();
        assertTrue(dialogText().contains("44 07700 900123"));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Device.waitFor(() -> shown(registration) instanceof VerificationFragment));
        assertEquals("Enter the 4-digit code we sent to +44 07700 900123", text(registration, R.id.verficiationEntrySentcode));

        // The server keys codes and accounts by country code, a dot, then the national number as
        // typed, here with its leading zero.
        String phone = "44.07700900123";
        // Typing the issued code is enough to submit it; no button is clicked.
        type(registration, R.id.verificationCodeEntry, standIns.chat.codeFor(phone));
        assertTrue(Device.waitFor(() -> shown(registration) instanceof ContactsSyncFragment
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        String username = MyInfo.getXMPPUsername();
        // Element 1 of the registerAccount result is the public token, as Peer.connect reads it;
        // the app must have stored the same one.
        assertEquals(standIns.chat.registerAccount(phone, MyInfo.generatePassword(Device.app()))[1],
                MyInfo.getMyPublicToken());
        // A code that worked is spent: the server holds none for the number afterwards.
        assertNull(standIns.chat.codeFor(phone));
        click(DialogInterface.BUTTON_POSITIVE);
        // The permission request is answered with a grant before profile creation shows.
        Device.answerPermissionRequest(registration, true);
        assertTrue(Device.waitFor(() -> shown(registration) instanceof ProfileCreationFragment));

        // The avatar tap starts two activities for result; the first is answered with the content
        // Uri whose stream is the PNG, the second with an empty OK intent, in the order they were
        // started.
        registration.findViewById(R.id.registrationProfileCreationAvatar).performClick();
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(registration.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png()));
        shadowOf(registration).receiveResult(shadowOf(registration).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(photo));
        shadowOf(registration).receiveResult(shadowOf(registration).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent());
        type(registration, R.id.registrationProfileCreationFirstName, "Bea");
        registration.findViewById(R.id.code_continue).performClick();
        assertTrue(Device.waitFor(registration::isFinishing));
        // The home intent has FROM_REGISTRATION set to true.
        Intent home = shadowOf(registration).getNextStartedActivity();
        assertTrue(home.getBooleanExtra(MainActivity.FROM_REGISTRATION, false));
        assertFalse(Device.launch(home).isFinishing());

        // A separate Peer asks the server for the new user's vCard until it holds the first name
        // "Bea" and an avatar.
        try (Peer peer = Peer.connect(standIns, "1.5550100009")) {
            assertTrue(Device.waitFor(() -> {
                VCard card = vCardOf(peer, username);
                return "Bea".equals(card.getFirstName()) && card.getAvatar() != null;
            }));
        }
        // A later start goes home, not to registration, and the user comes online.
        Activity nextStart = Device.launch(new Intent(Device.app(), MainActivity.class));
        assertFalse(nextStart.isFinishing());
        assertTrue(Device.waitFor(() -> standIns.chat.isOnline(username)));
    }

    @Test
    public void aWrongCodeShowsItsErrorAndAfterTheCountdownACallCanBeAskedFor() {
        Activity registration = phoneEntry();
        // Phone entry starts on the United States with code 1.
        assertEquals("1", text(registration, R.id.registrationPhoneCCET));
        assertEquals("United States", text(registration, R.id.registrationPhoneCC));
        type(registration, R.id.registrationPhone, "5550100004");
        assertEquals("(555) 010-0004", text(registration, R.id.registrationPhone));
        registration.findViewById(R.id.complete_phone_button).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Device.waitFor(() -> shown(registration) instanceof VerificationFragment));

        String code = standIns.chat.codeFor("1.5550100004");
        // A code that is surely wrong but still four digits: one more than the real one, wrapped
        // at 10000 and zero-padded, so "0420" gives "0421" and "9999" gives "0000".
        type(registration, R.id.verificationCodeEntry, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        assertTrue(Device.waitFor(() -> dialogText().startsWith("The code you entered is not right")));
        assertTrue(registration.findViewById(R.id.code_container).isShown());
        // A wrong entry leaves the issued code in place and signs nobody in.
        assertEquals(code, standIns.chat.codeFor("1.5550100004"));
        assertNull(MyInfo.getXMPPUsername());
        click(DialogInterface.BUTTON_POSITIVE);

        TextView countdown = registration.findViewById(R.id.verificiationCountdown);
        // After one simulated second the countdown shows 2 and some seconds; three more minutes
        // take it past zero to the call offer.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        String waiting = countdown.getText().toString();
        assertTrue(waiting, waiting.matches("Didn't get it\\? You can ask for a call in 2:[0-5][0-9]"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(3));
        assertEquals("Didn't get the code? Call me instead", countdown.getText().toString());
        // Clicking the offer must make the server place a call and change the label to "Calling
        // you now…".
        countdown.performClick();
        assertTrue(Device.waitFor(() -> standIns.chat.wasCalled("1.5550100004")
                && "Calling you now…".equals(countdown.getText().toString())));
    }

    @Test
    public void aNumberThatCannotBeRealIsRefusedExceptForComoros() {
        Activity registration = phoneEntry();
        // Two digits are no valid US number, so an "Invalid phone number" dialog shows; under
        // Comoros' code 269 the same digits reach the confirmation.
        type(registration, R.id.registrationPhone, "12");
        registration.findViewById(R.id.complete_phone_button).performClick();
        assertEquals("Invalid phone number", title());
        click(DialogInterface.BUTTON_POSITIVE);

        type(registration, R.id.registrationPhoneCCET, "269");
        assertEquals("Comoros", text(registration, R.id.registrationPhoneCC));
        registration.findViewById(R.id.complete_phone_button).performClick();
        assertEquals("Is this your number?", title());
        assertTrue(dialogText().endsWith("269 12"));
    }

    @Test
    public void anUnansweredRequestIsRetriedSilentlyThenShowsTheErrorAndCanBeSentAgain() throws Exception {
        Activity registration = phoneEntry();
        // With the server stopped the request goes unanswered; the progress view shows first and
        // the error only later.
        standIns.chat.stop();
        type(registration, R.id.registrationPhone, "5550100005");
        registration.findViewById(R.id.complete_phone_button).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(registration.findViewById(R.id.verification_process).isShown());
        // This wait's result is ignored, so the assertion on the next line gets a second full wait
        // before it fails.
        Device.waitFor(() -> "Can't reach the server".equals(title()));
        assertTrue(Device.waitFor(() -> "Can't reach the server".equals(title())));
        // After the error phone entry shows again; once the server is back, resending reaches
        // verification and a code is issued.
        assertTrue(registration.findViewById(R.id.phone_container).isShown());
        click(DialogInterface.BUTTON_POSITIVE);

        standIns.chat.start();
        registration.findViewById(R.id.complete_phone_button).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Device.waitFor(() -> shown(registration) instanceof VerificationFragment));
        assertNotNull(standIns.chat.codeFor("1.5550100005"));
    }

    /** The launcher's first start, through the welcome screen's "Get started", to phone entry. */
    static Activity phoneEntry() {
        // On a first start MainActivity starts the registration activity instead; the test
        // launches that intent itself.
        Activity main = Device.launch(new Intent(Device.app(), MainActivity.class));
        Activity registration = Device.launch(shadowOf(main).getNextStartedActivity());
        registration.findViewById(R.id.reg_welcome_button).performClick();
        assertTrue(Device.waitFor(() -> shown(registration) instanceof PhoneEntryFragment));
        return registration;
    }

    static Fragment shown(Activity activity) {
        // The fragment in registrationfragmentcontainer, which tells which registration step is
        // showing.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.registrationfragmentcontainer);
    }

    /**
     * Sets the whole text at once, so the field's text watchers see one change rather than one per
     * key.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void touch(android.view.View view) {
        // An ACTION_UP at 0,0 with zero times and no ACTION_DOWN before it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    static String dialogText() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Empty when the latest dialog is closed, so contains or startsWith checks fail rather
        // than read stale text.
        return dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : "";
    }

    static String title() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = (TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        // Also empty when the dialog has no title view.
        return dialog.isShowing() && title != null ? title.getText().toString() : "";
    }

    static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles the main looper so the work the click posts runs before the caller checks the
        // screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 64 by 64 all-black RGB image encoded as PNG, used as the picked avatar.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private VCard vCardOf(Peer peer, String username) {
        try {
            // A fresh id per request from nanoTime, so the reply matched below belongs to this
            // request.
            XPacket request = com.zalleria.ui.utils.XMPPActions.createVCardRequestPacket("v-" + System.nanoTime(),
                    username + "@" + standIns.chat.getDomain(), null);
            peer.send(request);
            String id = request.getAttr("id");
            // await returns null after ten seconds without a match.
            return (VCard) peer.await(p -> p instanceof VCard && id.equals(p.getPacketID()));
        } catch (Exception e) {
            // Wraps any failure, including checked exceptions from send, in an AssertionError, so
            // callers need no throws clause.
            throw new AssertionError(e);
        }
    }
}
