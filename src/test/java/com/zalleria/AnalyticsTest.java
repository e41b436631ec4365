/*
 * Robolectric tests that the app's analytics events reach the Segment client and that, in debug
 * mode, Stetho's network inspector receives the XMPP traffic. setUp replaces the Analytics
 * singleton with a client that cannot open connections and whose one integration records each
 * tracked event name in tracked. The first test launches the app as a new user and waits for the
 * welcome event. The second hooks a fake inspector session into NetworkPeerManager, reconnects
 * through the hidden custom-server setting on the About screen, and waits for request and response
 * frames about XMPP IQ traffic; its finally block resets the static state it changed.
 */
package com.zalleria;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;

import com.facebook.stetho.inspector.jsonrpc.JsonRpcPeer;
import com.facebook.stetho.inspector.network.NetworkPeerManager;
import com.facebook.stetho.json.ObjectMapper;
import com.facebook.stetho.websocket.SimpleSession;
import com.segment.analytics.Analytics;
import com.segment.analytics.ConnectionFactory;
import com.segment.analytics.ValueMap;
import com.segment.analytics.integrations.Integration;
import com.segment.analytics.integrations.TrackPayload;
import com.zalleria.dal.MyInfo;
import com.zalleria.ui.activities.AboutActivity;
import com.zalleria.ui.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's analytics events reach the Segment client; in debug mode the inspector sees the XMPP traffic. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends DeviceTest {

    /** Events the Segment client handed to its integration (the device has nowhere to send them). */
    private final List<String> tracked = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Registered under the key "Segment.io" so the client routes events to it; track keeps
        // only the event name.
        Integration.Factory segment = new Integration.Factory() {
            @Override
            public Integration<?> create(ValueMap settings, Analytics analytics) {
                return new Integration<Void>() {
                    @Override
                    public void track(TrackPayload track) {
                        tracked.add(track.event());
                    }
                };
            }

            @Override
            public String key() {
                return "Segment.io";
            }
        };
        // Every connection attempt throws, so the client's uploads fail and nothing leaves the
        // test.
        ConnectionFactory offline = new ConnectionFactory() {
            @Override
            protected HttpURLConnection openConnection(String url) throws IOException {
                throw new IOException("no network");
            }
        };
        // Static fields survive between Robolectric tests, so any earlier singleton is cleared
        // before the new one is set; the random tag keeps each test's client distinct.
        ReflectionHelpers.setStaticField(Analytics.class, "singleton", null);
        Analytics.setSingletonInstance(new Analytics.Builder(Device.app(), Device.app().getString(R.string.analytics_write_key))
                .tag(UUID.randomUUID().toString()).disableBundledIntegrations().connectionFactory(offline).use(segment).build());
    }

    @Test
    public void aNewUserOpeningTheAppIsTrackedOnTheWelcomeScreen() {
        // For a new user MainActivity starts another screen; that next started activity is
        // launched by hand, and it is where the welcome event is tracked.
        Activity main = Device.launch(new Intent(Device.app(), MainActivity.class));
        Device.launch(shadowOf(main).getNextStartedActivity());
        assertTrue(Device.waitFor(() -> tracked.contains("Reg: Welcome View")));
    }

    @Test
    public void inDebugModeTheInspectorSeesTheXmppTraffic() {
        List<String> shown = new CopyOnWriteArrayList<>();
        // Each text frame the inspector would send is collected in shown; binary frames and close
        // are ignored, and isOpen always returns true so the peer keeps sending.
        JsonRpcPeer inspector = new JsonRpcPeer(new ObjectMapper(), new SimpleSession() {
            @Override public void sendText(String payload) { shown.add(payload); }
            @Override public void sendBinary(byte[] payload) { }
            @Override public void close(int closeReason, String reasonPhrase) { }
            @Override public boolean isOpen() { return true; }
        });
        // As the Network domain does when Chrome's inspector opens the Network tab.
        NetworkPeerManager.getOrCreateInstance(Device.app()).addPeer(inspector);
        try {
            String username = Device.signIn(standIns, "1.5550100022", "Ann");
            Activity about = Device.launch(new Intent(Device.app(), AboutActivity.class));
            assertTrue(Device.waitFor(() -> standIns.chat.isOnline(username)));
            // Seven taps on the logo reveal the custom-server entry used next.
            for (int i = 0; i < 7; i++) {
                about.findViewById(R.id.about_logo).performClick();
            }
            // The hidden developer setting: connect again, to the stand-in server.
            ((EditText) about.findViewById(R.id.custom_server_entry)).setText(about.getString(R.string.XMPP_SERVER_FQDN));
            ((Switch) about.findViewById(R.id.custom_server_connect_switch)).setChecked(true);
            // Passes only once the user is online again and the inspector has seen a
            // requestWillBeSent frame containing "IQ [" plus a responseReceived frame.
            assertTrue(Device.waitFor(() -> standIns.chat.isOnline(username)
                    && shown.stream().anyMatch(m -> m.contains("Network.requestWillBeSent") && m.contains("IQ ["))
                    && shown.stream().anyMatch(m -> m.contains("Network.responseReceived"))));
        } finally {
            // Undoes the static state this test changed so later tests in the same process start
            // without the inspector peer, debug mode or the custom server.
            NetworkPeerManager.getInstanceOrNull().removePeer(inspector);
            MyInfo.setManualDebugModeActive(false);
            ReflectionHelpers.setStaticField(MyInfo.class, "connectToCustomServerDomain", false);
        }
    }
}
