/*
 * Checks that a push for a chat message turns into a notification that opens the chat. The app is
 * signed in and started, the Peer publishes a vCard, and the test waits for the app to store its
 * push token on the chat server as private data. It then has the Peer send a message, delivers a
 * push with that token through the GCM test service, and runs the started GCMReceiver service. The
 * notification must show the body, and its tap intent must open a ChatViewActivity showing the
 * Peer.
 */
package com.zalleria;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.MainActivity;

import org.jivesoftware.smack.packet.XMLElement;
import org.jivesoftware.smack.packet.XPacket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push token registration, and a push that becomes a notification opening its chat. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends DeviceTest {

    /**
     * An iq set with a random id and a vcard-temp card: FN joins the names with a space ("Pat" and
     * "Lee" give "Pat Lee"), N holds them as GIVEN and FAMILY.
     */
    private static XPacket vCard(String given, String family) {
        XPacket iq = new XPacket("iq");
        iq.addAttr("type", "set");
        iq.addAttr("id", UUID.randomUUID().toString());
        XMLElement vCard = new XMLElement("vCard");
        vCard.addAttr("xmlns", "vcard-temp");
        XMLElement name = new XMLElement("N");
        XMLElement givenName = new XMLElement("GIVEN");
        givenName.setBody(given);
        XMLElement familyName = new XMLElement("FAMILY");
        familyName.setBody(family);
        name.addElement(givenName);
        name.addElement(familyName);
        XMLElement fullName = new XMLElement("FN");
        fullName.setBody(given + " " + family);
        vCard.addElement(fullName);
        vCard.addElement(name);
        iq.addElement(vCard);
        return iq;
    }

    @Test
    public void aPushForAChatMessageBecomesANotificationThatOpensTheChat() throws Exception {
        String me = Device.signIn(standIns, "1.5550100190", "Ann");
        // try-with-resources disconnects the Peer whether the test passes or fails.
        try (Peer pat = Peer.connect(standIns, "1.5550100191")) {
            pat.send(vCard("Pat", "Lee"));
            Device.launch(new Intent(Device.app(), MainActivity.class));
            // The token shows up only after the app saves it under element "token" in namespace
            // "proximity:gcmtoken".
            assertTrue(Device.waitFor(() -> standIns.chat.privateData(me, "token", "proximity:gcmtoken") != null));
            String token = standIns.chat.privateData(me, "token", "proximity:gcmtoken");

            String id = pat.sendChat(me + "@" + standIns.chat.getDomain(), "Lunch at noon?");
            Bundle push = new Bundle();
            push.putString("alert", "Pat: Lunch at noon?");
            push.putString("body", "Lunch at noon?");
            push.putString("fromjid", pat.jid);
            // A JSON array of alternating keys and values; packet_id carries the id of the message
            // just sent.
            push.putString("apns_extra", "[\"packet_id\",\"" + id + "\",\"type\",\"1\"]");
            assertTrue(standIns.gcm.push(Device.app(), token, push));
            // Runs the main thread's queued work so the delivered push reaches the app before the
            // started service is looked up.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertNotNull(Device.runStartedService(GCMReceiver.class));

            NotificationManager notifications = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
            assertTrue(Device.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty()));
            Notification notification = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals("Lunch at noon?", shadowOf(notification).getContentText().toString());

            // The notification's content intent is a PendingIntent; its saved Intent is what a tap
            // would start.
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            Activity chat = Device.launch(tap);
            assertTrue(chat instanceof ChatViewActivity);
            assertEquals(pat.jid, ChatViewActivity.getShowingContact().getJid());
        }
    }
}
