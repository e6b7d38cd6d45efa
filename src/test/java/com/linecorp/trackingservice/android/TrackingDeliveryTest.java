package com.linecorp.trackingservice.android;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.linecorp.moments.Calls;
import com.linecorp.moments.Host;
import com.linecorp.moments.Launcher;
import com.linecorp.trackingservice.android.network.HttpURLConnectionClient;
import com.linecorp.trackingservice.android.network.TrackingServiceNetworkRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import server.MomentsServer;

import static org.junit.Assert.assertTrue;

/**
 * The app's events on their way out: MyApplication starts Growthy, whose stand-in hands on to the tracking service,
 * and its delivery sends them to the server replacement's collector. A gate between the two refuses the first
 * request of this JVM (whichever test makes it), as a collector that is down would.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingDeliveryTest {

    private static MomentsServer sServer;
    /** The bodies the gate refused. */
    private static final List<String> sRefused = new ArrayList<>();

    @BeforeClass
    public static void host() throws Exception {
        sServer = Host.start();
        final String collector = TrackingServiceConfig.serverAddress;
        HttpServer gate = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gate.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            int status = 503;
            synchronized (sRefused) {
                if (sRefused.isEmpty()) {
                    sRefused.add(new String(body, "UTF-8"));
                } else {
                    HttpURLConnection c = (HttpURLConnection) new URL(collector + ex.getRequestURI().getPath()
                            .substring("/tracking".length())).openConnection();
                    c.setDoOutput(true);
                    String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
                    if (encoding != null) {
                        c.setRequestProperty("Content-Encoding", encoding);
                    }
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(body);
                    }
                    status = c.getResponseCode();
                }
            }
            ex.sendResponseHeaders(status, -1);
            ex.close();
        });
        gate.start();
        TrackingServiceConfig.serverAddress = "http://127.0.0.1:" + gate.getAddress().getPort() + "/tracking";
    }

    /** The app's start reaches the collector: a start and a resume event under growthy.properties' app id. */
    @Test
    public void appStartEventsArriveAtTheCollector() throws Exception {
        new Launcher(null).launch();
        Calls.runUntil(() -> {
            Set<String> types = new HashSet<>();
            for (String body : sServer.tracked("event")) {
                JsonObject request = JsonParser.parseString(body).getAsJsonObject();
                if ("moments".equals(request.get("tsid").getAsString())) {
                    for (JsonElement event : request.getAsJsonArray("events")) {
                        types.add(event.getAsJsonObject().get("type").getAsString());
                    }
                }
            }
            return types.contains("S") && types.contains("R");
        });
    }

    /** A refused request is kept: after the back-off its events go again and arrive. */
    @Test
    public void refusedEventsAreSentAgain() throws Exception {
        new Launcher(null).launch();
        Calls.runUntil(() -> {
            synchronized (sRefused) {
                return !sRefused.isEmpty();
            }
        });
        JsonElement refused = JsonParser.parseString(sRefused.get(0)).getAsJsonObject().get("events");
        Calls.runUntil(() -> {
            for (String body : sServer.tracked("event")) {
                JsonElement events = JsonParser.parseString(body).getAsJsonObject().get("events");
                if (events.getAsJsonArray().get(0).equals(refused.getAsJsonArray().get(0))) {
                    return true;
                }
            }
            return false;
        });
    }

    /** A collector's 400 (bad events) counts as delivered, so that batch isn't sent again for ever. */
    @Test
    public void badRequestCountsAsDelivered() throws Exception {
        HttpServer collector = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        collector.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(400, -1);
            ex.close();
        });
        collector.start();
        try {
            TrackingServiceNetworkRequest request = new TrackingServiceNetworkRequest(
                    "http://127.0.0.1:" + collector.getAddress().getPort(), "/event", null, "{}");
            assertTrue(new HttpURLConnectionClient().post(request).isSuccess());
        } finally {
            collector.stop(0);
        }
    }
}
