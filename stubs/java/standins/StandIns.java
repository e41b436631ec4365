/*
 * Starts the stand-ins for the outside services the app talks to, on the loopback ports its
 * settings in res/values/strings.xml name, and stops them again. The ports here are the same
 * numbers as those settings (giphy_base_url, foursquare_base_url, weather_base_url,
 * youtube_base_url, gcm_endpoint, s3_endpoint, XMPP_PORT); change both together.
 *
 * From a test: StandIns standIns = StandIns.startAll(); … standIns.gcm.push(context, token, data);
 * … standIns.stop(). For a person: main, which keeps them running.
 */
package standins;

import java.io.IOException;

import standins.chat.ChatServer;
import standins.chat.UploadCredentials;
import standins.s3.S3Server;
import standins.web.FoursquareServer;
import standins.web.GcmServer;
import standins.web.GiphyServer;
import standins.web.WeatherServer;
import standins.web.YouTubeServer;

public class StandIns implements AutoCloseable {

    public static final int XMPP_PORT = 5223;
    public static final int S3_PORT = 9000;
    public static final int GIPHY_PORT = 9001;
    public static final int FOURSQUARE_PORT = 9002;
    public static final int WEATHER_PORT = 9003;
    public static final int GCM_PORT = 9004;
    public static final int YOUTUBE_PORT = 9005;
    /** The key the app sends to Giphy (its giphy_api_key setting). */
    public static final String GIPHY_API_KEY = "zalleria-local";

    public final GiphyServer giphy;
    public final FoursquareServer foursquare;
    public final WeatherServer weather;
    public final YouTubeServer youtube;
    public final GcmServer gcm;
    public final ChatServer chat;
    public final S3Server s3;

    private StandIns(GiphyServer giphy, FoursquareServer foursquare, WeatherServer weather, YouTubeServer youtube, GcmServer gcm, ChatServer chat, S3Server s3) {
        this.giphy = giphy;
        this.foursquare = foursquare;
        this.weather = weather;
        this.youtube = youtube;
        this.gcm = gcm;
        this.chat = chat;
        this.s3 = s3;
    }

    /** Starts every stand-in; the ones already started are stopped again if one can't start. */
    public static StandIns startAll() throws IOException {
        GiphyServer giphy = null;
        FoursquareServer foursquare = null;
        WeatherServer weather = null;
        YouTubeServer youtube = null;
        GcmServer gcm = null;
        ChatServer chat = null;
        try {
            giphy = new GiphyServer(GIPHY_PORT, GIPHY_API_KEY).start();
            foursquare = new FoursquareServer(FOURSQUARE_PORT).start();
            weather = new WeatherServer(WEATHER_PORT).start();
            youtube = new YouTubeServer(YOUTUBE_PORT).start();
            gcm = new GcmServer(GCM_PORT).start();
            chat = new ChatServer(XMPP_PORT).start();
            S3Server s3 = new S3Server(S3_PORT).start();
            s3.allow(UploadCredentials.ACCESS_KEY_ID);
            return new StandIns(giphy, foursquare, weather, youtube, gcm, chat, s3);
        } catch (IOException | RuntimeException e) {
            if (chat != null) {
                chat.stop();
            }
            if (gcm != null) {
                gcm.stop();
            }
            if (youtube != null) {
                youtube.stop();
            }
            if (weather != null) {
                weather.stop();
            }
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
        s3.stop();
        chat.stop();
        gcm.stop();
        youtube.stop();
        weather.stop();
        foursquare.stop();
        giphy.stop();
    }

    @Override
    public void close() {
        stop();
    }

    public static void main(String[] args) throws IOException {
        startAll();
        System.out.println("Stand-ins on 127.0.0.1: chat " + XMPP_PORT + ", S3 " + S3_PORT + ", Giphy " + GIPHY_PORT + ", Foursquare " + FOURSQUARE_PORT
                + ", weather " + WEATHER_PORT + ", YouTube " + YOUTUBE_PORT + ", GCM " + GCM_PORT);
    }
}
