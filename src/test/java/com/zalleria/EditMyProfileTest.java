/*
 * Tests editing the signed-in user's own profile. setUp signs in, launches the main screen and
 * waits until the account is online and its own contact exists. openEditor goes from the profile
 * screen through its edit button to the editor. enter fills the form and taps continue. The
 * outcome is checked in the server's profile XML, in the latest dialog, and in the S3 object store
 * the upload service writes to.
 */
package com.zalleria;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.soundcloud.android.crop.CropImageActivity;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.zalleria.dal.MyInfo;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.activities.ProfileActivity;
import com.zalleria.ui.registration.RegistrationActivity;
import com.zalleria.utils.PreferenceUtils;

import org.jivesoftware.smack.packet.XMLElement;
import org.jivesoftware.smack.packet.XPacket;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standins.chat.UploadCredentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Edit my profile, from my own profile: name, username, avatar and photos. */
@RunWith(RobolectricTestRunner.class)
public class EditMyProfileTest extends DeviceTest {

    /**
     * The username signIn returned, used to read this account's profile XML from the server.
     */
    private String me;

    @Before
    public void setUp() throws Exception {
        me = Device.signIn(standIns, "1.5550100032", "Ann");
        Device.launch(new Intent(Device.app(), MainActivity.class));
        // A JVM's first sign-in may take longer than one wait.
        java.util.function.BooleanSupplier online = () -> standIns.chat.isOnline(me) && MyInfo.getMyContact(Device.app()) != null;
        // Two waits allow up to twenty seconds. Because || short-circuits, the second wait runs
        // only if the first timed out.
        assertTrue(Device.waitFor(online) || Device.waitFor(online));
    }

    private Activity openEditor() {
        Intent intent = new Intent(Device.app(), ProfileActivity.class);
        // The profile is opened for the user's own contact, which setUp waited for.
        intent.putExtra("CONTACT_ID", MyInfo.getMyContact(Device.app()).getId());
        Activity profile = Device.launch(intent);
        // get(0) requires the edit button to be shown. The click only records the editor's intent,
        // so the next line launches it.
        Device.shown(profile.getWindow().getDecorView(), R.id.profileEditButton).get(0).performClick();
        return Device.launch(shadowOf(profile).getNextStartedActivity());
    }

    private static void enter(Activity editor, String first, String last, String username) {
        ((EditText) editor.findViewById(R.id.myProfileEditMyFirstName)).setText(first);
        ((EditText) editor.findViewById(R.id.myProfileEditMyLastName)).setText(last);
        // A null username leaves that field as it is.
        if (username != null) {
            ((EditText) editor.findViewById(R.id.myProfileUsernameEditText)).setText(username);
        }
        // Tapping continue is what starts validation and saving.
        shadowOf(editor).clickMenuItem(R.id.action_continue);
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no dialog shown this returns an empty string, so a contains check fails instead of
        // throwing.
        return dialog == null ? "" : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aNewNameAndUsernameReachTheServer() {
        Activity editor = openEditor();
        enter(editor, "Anna", "Smith", "Anna_S");
        assertTrue(Device.waitFor(editor::isFinishing));
        // The wait is on the last name. Once it shows, the first name and username are checked;
        // the username entered as "Anna_S" is expected as "anna_s".
        assertTrue(Device.waitFor(() -> standIns.chat.profileXml(me).contains("Smith")));
        String profile = standIns.chat.profileXml(me);
        assertTrue(profile, profile.contains("Anna") && profile.contains("anna_s"));
    }

    @Test
    public void aPickedAndCroppedAvatarGoesToTheVCardAndToS3() throws Exception {
        Activity editor = openEditor();
        editor.findViewById(R.id.myProfileMyAvatar).performClick();
        // Tapping the avatar must start a pick for a result.
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A 200×200 PNG written to the cache directory stands for the picked photo, and its file
        // URI comes back as the pick result.
        File photo = new File(editor.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The app must follow the pick with the crop screen. An empty result intent from the crop
        // is enough for the app to take the photo.
        Intent crop = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // Once a photo is chosen, the avatar's placeholder text is hidden.
        assertEquals(View.GONE, editor.findViewById(R.id.myProfileMyAvatarText).getVisibility());

        enter(editor, "Ann", "Example", null);
        // BINVAL is the vCard element that holds a photo's binary data inline.
        assertTrue(standIns.chat.profileXml(me), Device.waitFor(() -> standIns.chat.profileXml(me).contains("BINVAL")));
        // The device's part: the transfer service the upload starts runs.
        Intent[] upload = new Intent[1];
        assertTrue(Device.waitFor(() -> {
            Intent next;
            // Started services are drained inside the wait, because the transfer intent is queued
            // only once the looper has run the upload. Intents for other services are discarded.
            while (upload[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (next.getComponent() != null && TransferService.class.getName().equals(next.getComponent().getClassName())) {
                    upload[0] = next;
                }
            }
            return upload[0] != null;
        }));
        // The transfer service is created and given the intent by hand, as the system would.
        Robolectric.buildService(TransferService.class, upload[0]).create().startCommand(0, 1);
        // Any key in the S3 store means the upload arrived.
        assertTrue(Device.waitFor(() -> !standIns.s3.keys().isEmpty()));
    }

    @Test
    public void aBadOrTakenUsernameKeepsTheEditorOpen() throws Exception {
        Activity editor = openEditor();
        // "1anna" breaks the first-letter rule, and "ann", at three characters, is rejected as too
        // short.
        enter(editor, "Anna", "", "1anna");
        assertTrue(dialogText().contains("must start with a letter"));
        enter(editor, "Anna", "", "ann");
        assertTrue(dialogText().contains("too short"));

        try (Peer peer = Peer.connect(standIns, "1.5550100033")) {
            // The peer claims "bobby" by sending a custom-username set query of its own. The test
            // then waits until the server's profile for the peer shows the name.
            XPacket set = new XPacket("iq");
            set.addAttr("type", "set");
            set.addAttr("id", "u1");
            XMLElement query = new XMLElement("query");
            query.addAttr("xmlns", "proximity:customusernames:set");
            XMLElement item = new XMLElement("item");
            item.setBody("bobby");
            query.addElement(item);
            set.addElement(query);
            peer.send(set);
            assertTrue(Device.waitFor(() -> standIns.chat.profileXml(peer.username).contains("bobby")));
        }
        enter(editor, "Anna", "", "bobby");
        // The server's refusal arrives asynchronously, hence the wait. The editor must stay open
        // and Ann's profile must not take the name.
        assertTrue(Device.waitFor(() -> dialogText().contains("already taken")));
        assertFalse(editor.isFinishing());
        assertFalse(standIns.chat.profileXml(me).contains("bobby"));
    }

    @Test
    public void aPhotoPostedOnMyProfileGoesToS3AndIntoMyVCard() throws Exception {
        // An 800×600 JPEG in external files, served by the Gallery provider under the "media"
        // authority. The storage permissions are granted so the gallery can read it.
        File picture = new File(Device.app().getExternalFilesDir(null), "beach.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MediaSendTest.Gallery.picture = picture.getAbsolutePath();
        Robolectric.setupContentProvider(MediaSendTest.Gallery.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(Device.app(), ProfileActivity.class);
        intent.putExtra("CONTACT_ID", MyInfo.getMyContact(Device.app()).getId());
        Activity profile = Device.launch(intent);
        Device.shown(profile.getWindow().getDecorView(), R.id.profilePostSomethingButton).get(0).performClick();
        // The post button leads to a folders screen and then a pictures screen, and the first grid
        // item is picked on each.
        Activity folders = MediaSendTest.launchNext(profile);
        ((GridView) folders.findViewById(R.id.gridGallery)).performItemClick(null, 0, 0);
        Activity pictures = MediaSendTest.launchNext(folders);
        ((GridView) pictures.findViewById(R.id.gridGallery)).performItemClick(null, 0, 0);
        shadowOf(pictures).clickMenuItem(R.id.action_continue);
        // Results go back down the chain in order, from pictures to folders and then from folders
        // to the profile.
        MediaSendTest.returnResult(pictures, folders);
        MediaSendTest.returnResult(folders, profile);

        assertTrue(standIns.chat.profileXml(me), Device.waitFor(() -> {
            // Started upload services run on every poll, so intents queued after each looper pass
            // are handled.
            Device.runStartedServices(TransferService.class);
            return standIns.chat.profileXml(me).contains("<PROFILEPHOTO>");
        }));
        // The text of the FULL element is used as the photo's key in the bucket, where the object
        // must exist.
        Matcher full = Pattern.compile("<FULL>([^<]+)</FULL>").matcher(standIns.chat.profileXml(me));
        assertTrue(full.find());
        assertNotNull(standIns.s3.get(UploadCredentials.BUCKET, full.group(1)));
    }

    /**
     * Profile creation's Facebook import hands over to the Facebook SDK's sign-in screen (its
     * service can't be reached here); a cancel there brings the form back.
     */
    @Test
    public void theFacebookImportHandsOverToTheSdksSignInAndACancelBringsTheFormBack() {
        // With no name stored and the welcome step flag cleared, registration opens on the profile
        // creation form.
        MyInfo.setMyName(Device.app(), null, null);
        PreferenceUtils.setBooleanPreference(Device.app(), RegistrationActivity.ON_WELCOME_STEP, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.WRITE_CONTACTS);
        Activity registration = Device.launch(new Intent(Device.app(), RegistrationActivity.class));
        registration.findViewById(R.id.facebook_button).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(registration).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // The form is hidden while the SDK's sign-in screen is up.
        assertEquals(View.GONE, registration.findViewById(R.id.scroll).getVisibility());

        // A cancel with no data must show the form again and re-enable the button.
        shadowOf(registration).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, registration.findViewById(R.id.scroll).getVisibility());
        assertTrue(registration.findViewById(R.id.facebook_button).isEnabled());
    }
}
