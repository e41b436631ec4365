/*
 * Stand-in for Google Cloud Messaging (GCM) push, a Google service that can't be had here. It hands
 * out push tokens: POST /register with the form fields app (package) and sender (sender ids,
 * comma-separated) answers "token=<token>" (the app's GoogleCloudMessaging stand-in calls this at
 * the address of its gcm_endpoint setting), or register(app, sender) in-process. push(context,
 * token, data) delivers a push to the app that holds the token, as GCM does on a device: an
 * ordered broadcast com.google.android.c2dm.intent.RECEIVE in the app's package with the data as
 * extras and the sender in "from", which the app's GcmBroadcastReceiver handles. Loopback only.
 */
package standins.web;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standins.StandIns;

public class GcmServer extends LoopbackHttpServer<GcmServer> {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final SecureRandom random = new SecureRandom();
    /** Token to {package, sender ids}. */
    private final Map<String, String[]> registrations = new ConcurrentHashMap<>();

    public GcmServer(int port) throws IOException {
        super(port);
        server.createContext("/register", this::handleRegister);
    }

    /** A new push token for the app (package name) and sender ids (comma-separated). */
    public String register(String app, String senders) {
        byte[] bytes = new byte[48];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        registrations.put(token, new String[]{app, senders});
        return token;
    }

    /**
     * Delivers a push with the data to the app of the context, if the token was handed out to it.
     * False for a token that was not.
     */
    public boolean push(Context context, String token, Bundle data) {
        String[] registration = registrations.get(token);
        if (registration == null || !registration[0].equals(context.getPackageName())) {
            return false;
        }
        Intent intent = new Intent(ACTION_RECEIVE)
                .addCategory(context.getPackageName())
                .setPackage(context.getPackageName());
        intent.putExtra("from", registration[1].split(",")[0]);
        intent.putExtras(data);
        context.sendOrderedBroadcast(intent, null);
        return true;
    }

    private void handleRegister(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestMethod().equals("POST")) {
                Http.sendText(exchange, 405, "Error=METHOD_NOT_ALLOWED");
                return;
            }
            Map<String, String> form = Http.params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String app = form.get("app");
            String senders = form.get("sender");
            if (app == null || app.isEmpty()) {
                Http.sendText(exchange, 400, "Error=MISSING_APP");
            } else if (senders == null || senders.isEmpty()) {
                Http.sendText(exchange, 400, "Error=MISSING_SENDER");
            } else {
                Http.sendText(exchange, 200, "token=" + register(app, senders));
            }
        } finally {
            exchange.close();
        }
    }

    /** main [port]; by default the port of the app's gcm_endpoint. Pushes need the app's process. */
    public static void main(String[] args) throws IOException {
        GcmServer gcm = new GcmServer(args.length > 0 ? Integer.parseInt(args[0]) : StandIns.GCM_PORT).start();
        System.out.println("GCM stand-in on 127.0.0.1:" + gcm.getPort());
    }
}
