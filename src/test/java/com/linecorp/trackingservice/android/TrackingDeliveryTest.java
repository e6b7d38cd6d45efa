package com.linecorp.trackingservice.android;

import com.linecorp.moments.Host;
import com.linecorp.trackingservice.android.network.HttpURLConnectionClient;
import com.linecorp.trackingservice.android.network.TrackingServiceNetworkRequest;
import com.linecorp.trackingservice.android.network.TrackingServiceNetworkResponse;
import com.linecorp.trackingservice.android.util.ExponentialBackoffCounter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;

import server.MomentsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Event delivery to the tracking collector: the retry delays after failed sends, and a large body
 * deflated as EventDelivery and Logger do it before the POST.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingDeliveryTest {

    private static MomentsServer sServer;

    @BeforeClass
    public static void host() {
        sServer = Host.start();
    }

    @Test
    public void backoffGrowsThreefoldUpToFiveMinutesAndResets() {
        // As EventDelivery's DeliveryTask makes it.
        ExponentialBackoffCounter counter = new ExponentialBackoffCounter(5000, 3f, 300000);
        long[] expected = {5000, 15000, 45000, 135000, 300000, 300000};
        for (long delay : expected) {
            assertEquals(delay, counter.nextBackoff());
        }
        counter.reset();
        assertEquals(5000, counter.nextBackoff());
    }

    @Test
    public void largeBodyIsDeflatedAndArrivesWhole() throws Exception {
        String marker = UUID.randomUUID().toString();
        StringBuilder events = new StringBuilder("{\"marker\":\"" + marker + "\",\"events\":[");
        for (int i = 0; i < 200; i++) {
            events.append(i == 0 ? "" : ",").append("{\"name\":\"view\",\"seq\":").append(i).append('}');
        }
        String json = events.append("]}").toString();
        assertTrue(json.length() >= 4096);

        TrackingServiceNetworkRequest request = new TrackingServiceNetworkRequest(
                TrackingServiceConfig.urlHost(), TrackingServiceConfig.urlPathForEvent(), null, json);
        request.deflate();
        assertEquals("deflate", request.getHeaderFields().get("Content-Encoding"));
        assertTrue(request.getBody().length < json.length() / 4);

        TrackingServiceNetworkResponse response = new HttpURLConnectionClient().post(request);
        assertTrue(response.getStatusString(), response.isSuccess());
        assertTrue(sServer.tracked("event").contains(json));

        // A small body goes as it is.
        TrackingServiceNetworkRequest small = new TrackingServiceNetworkRequest(
                TrackingServiceConfig.urlHost(), TrackingServiceConfig.urlPathForEvent(), null, "{\"m\":\"" + marker + "\"}");
        small.deflate();
        assertNull(small.getHeaderFields().get("Content-Encoding"));
        assertEquals("{\"m\":\"" + marker + "\"}", new String(small.getBody(), TrackingServiceNetworkRequest.CHARSET));
    }
}
