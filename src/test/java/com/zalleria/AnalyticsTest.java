package com.zalleria;

import android.app.Activity;
import android.content.Intent;

import com.segment.analytics.Analytics;
import com.segment.analytics.ConnectionFactory;
import com.segment.analytics.ValueMap;
import com.segment.analytics.integrations.Integration;
import com.segment.analytics.integrations.TrackPayload;
import com.zalleria.ui.activities.MainActivity;

import org.junit.After;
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

import standins.StandIns;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 22: the app's analytics events reach the Segment client. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private StandIns standIns;
    /** Events the Segment client handed to its integration (the device has nowhere to send them). */
    private final List<String> tracked = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.startAll();
        Device.grantInstallPermissions();
        Device.provideBoundServices();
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
        ConnectionFactory offline = new ConnectionFactory() {
            @Override
            protected HttpURLConnection openConnection(String url) throws IOException {
                throw new IOException("no network");
            }
        };
        ReflectionHelpers.setStaticField(Analytics.class, "singleton", null);
        Analytics.setSingletonInstance(new Analytics.Builder(Device.app(), Device.app().getString(R.string.analytics_write_key))
                .tag(UUID.randomUUID().toString()).disableBundledIntegrations().connectionFactory(offline).use(segment).build());
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    @Test
    public void aNewUserOpeningTheAppIsTrackedOnTheWelcomeScreen() {
        Activity main = Device.launch(new Intent(Device.app(), MainActivity.class));
        Device.launch(shadowOf(main).getNextStartedActivity());
        assertTrue(Device.waitFor(() -> tracked.contains("Reg: Welcome View")));
    }
}
