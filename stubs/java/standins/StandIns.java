/*
 * Starts the stand-ins for the outside services the app talks to, on the loopback ports its
 * settings in res/values/strings.xml name, and stops them again. The ports here are the same
 * numbers as those settings (giphy_base_url, foursquare_base_url, gcm_endpoint, s3_endpoint,
 * XMPP_PORT); change both together.
 *
 * From a test: StandIns standIns = StandIns.startAll(); … standIns.gcm.push(context, token, data);
 * … standIns.stop(). For a person: main, which keeps them running.
 */
package standins;

import java.io.IOException;

import standins.web.FoursquareServer;
import standins.web.GcmServer;
import standins.web.GiphyServer;

public class StandIns implements AutoCloseable {

    public static final int S3_PORT = 9000;
    public static final int GIPHY_PORT = 9001;
    public static final int FOURSQUARE_PORT = 9002;
    public static final int GCM_PORT = 9004;
    /** The key the app sends to Giphy (its giphy_api_key setting). */
    public static final String GIPHY_API_KEY = "zalleria-local";

    public final GiphyServer giphy;
    public final FoursquareServer foursquare;
    public final GcmServer gcm;
    // CHAT SERVER: standins.chat.ChatServer (XMPP_PORT) goes here: a field, started in startAll
    // and stopped in stop.
    // S3: standins.s3.S3Server (S3_PORT) goes here: a field, started in startAll and stopped in
    // stop; the chat server's upload credentials are allowed on it with allow(accessKeyId).

    private StandIns(GiphyServer giphy, FoursquareServer foursquare, GcmServer gcm) {
        this.giphy = giphy;
        this.foursquare = foursquare;
        this.gcm = gcm;
    }

    /** Starts every stand-in; the ones already started are stopped again if one can't start. */
    public static StandIns startAll() throws IOException {
        GiphyServer giphy = null;
        FoursquareServer foursquare = null;
        try {
            giphy = new GiphyServer(GIPHY_PORT, GIPHY_API_KEY).start();
            foursquare = new FoursquareServer(FOURSQUARE_PORT).start();
            GcmServer gcm = new GcmServer(GCM_PORT).start();
            return new StandIns(giphy, foursquare, gcm);
        } catch (IOException | RuntimeException e) {
            if (foursquare != null) {
                foursquare.stop();
            }
            if (giphy != null) {
                giphy.stop();
            }
            throw e;
        }
    }

    public void stop() {
        gcm.stop();
        foursquare.stop();
        giphy.stop();
    }

    @Override
    public void close() {
        stop();
    }

    public static void main(String[] args) throws IOException {
        startAll();
        System.out.println("Stand-ins on 127.0.0.1: Giphy " + GIPHY_PORT + ", Foursquare " + FOURSQUARE_PORT
                + ", GCM " + GCM_PORT);
    }
}
