package scratchmoments;

import android.os.Looper;
import com.linecorp.moments.Host;
import com.linecorp.moments.push.AppStateHelper;
import com.linecorp.moments.ui.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.time.Duration;
import server.MomentsServer;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackScratchTest {
    @Test
    public void run() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        MomentsServer s = Host.start();
        System.out.println("ACTIVE before=" + AppStateHelper.newInstance(RuntimeEnvironment.getApplication()).isActive());
        com.linecorp.moments.growthy.GrowthyManager.start(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 100 && s.tracked("event").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("TRACKED " + s.tracked("event"));
        System.out.println("IDS " + com.linecorp.trackingservice.android.TrackingService.getIdGroup());
    }
}
