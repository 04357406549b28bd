package com.example.agent_flutter_app;

import static org.junit.Assert.assertTrue;

import com.cslz.fentero.agentbackstage.Await;
import com.ixlerix.ABXGPushCtrl;
import com.tencent.android.tpush.XGPushConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standin.cloud.CameraCloud;

/**
 * The start: `mvn -B test -Dtest=MainActivityTest` starts the app in its host (Robolectric) with the
 * stand-in cloud running and prints what the app shows and what it sent to Dart.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersPushAndSendsTheTokenToDart() {
        // The cloud runs before the activity is built.
        CameraCloud.start();
        ShadowLog.stream = System.out;
        // Clears the push singleton so this start registers again instead of reusing one from an
        // earlier test.
        ReflectionHelpers.setStaticField(ABXGPushCtrl.class, "INSTANCE", null);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("app shows: " + activity.getTitle() + ", cloud at " + System.getProperty("hikcloud.host"));

        // The log line of the Dart call carrying the token the push SDK stored.
        String sent = "invokeMethod xg_register_success {xg_token=" + XGPushConfig.getToken(activity) + "}";
        // Calls to Dart appear under the "flutter" log tag; this waits for the exact line.
        Await.until(sent, () -> ShadowLog.getLogsForTag("flutter").stream().anyMatch(log -> log.msg.equals(sent)));
        assertTrue(XGPushConfig.getToken(activity).length() > 0);
    }
}
