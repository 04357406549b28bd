/*
 * Robolectric tests check how the app turns push-service events into Dart calls, notifications and
 * MainActivity input. Each test calls start() first, so registration has been answered, then
 * send() to deliver broadcasts and run the looper. Results are read from messages logged under the
 * "flutter" and "agent_flutter_app" tags and from the shadow notification manager.
 */
package com.ixlerix;

import static android.os.Looper.getMainLooper;
import static com.tencent.android.tpush.XGPushBaseReceiver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.example.agent_flutter_app.MainActivity;
import com.tencent.android.tpush.XGPushConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ABXGPushTest {
    /**
     * Custom content of an order push; its bid, 7, is the id the notification is posted and looked
     * up under.
     */
    private static final String ORDER = "{\"t\":201,\"bid\":7}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    /** Starts the app with fresh push singletons (Robolectric keeps statics between tests). */
    private ActivityController<MainActivity> start() throws Exception {
        for (Class<?> singleton : new Class<?>[]{ABXGPushCtrl.class, ABXGNotificationCtrl.class}) {
            // getDeclaredField fails the test with NoSuchFieldException if either class has no
            // field named INSTANCE.
            Field instance = singleton.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // XGPushManager posts the registration answer to the main looper, so it is handled only
        // when the looper is idled.
        shadowOf(getMainLooper()).idle();
        return main;
    }

    /** Delivers a broadcast of the push service to the manifest's receiver. */
    private void send(String action, String feedbackType, String content, String customContent) {
        app.sendBroadcast(new Intent(action).putExtra(EXTRA_FEEDBACK_TYPE, feedbackType)
                .putExtra(EXTRA_TITLE, "订单").putExtra(EXTRA_CONTENT, content)
                .putExtra(EXTRA_CUSTOM_CONTENT, customContent));
        shadowOf(getMainLooper()).idle();
    }

    private static List<String> logs(String tag, String start) {
        // An empty prefix keeps every message of the tag.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith(start)).collect(Collectors.toList());
    }

    @Test
    public void registrationSendsTheTokenToDartOnce() throws Exception {
        start();
        String token = XGPushConfig.getToken(app);
        assertFalse(token.isEmpty());
        // Exactly one Dart call, carrying the token XGPushConfig now holds, shows registration was
        // reported once.
        assertEquals(List.of("invokeMethod xg_register_success {xg_token=" + token + "}"), logs("flutter", ""));
    }

    @Test
    public void withoutNetworkRegistrationIsTriedThreeTimesAndDartGetsNothing() throws Exception {
        // With no active network every registration attempt fails; the app logs three messages
        // starting 注册失败 and never calls Dart.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start();
        assertEquals(3, logs("agent_flutter_app", "注册失败").size());
        assertEquals(List.of(), logs("flutter", ""));
    }

    @Test
    public void passThroughMessagePostsOneNotificationPerBid() throws Exception {
        start();
        send(ACTION_PUSH_MESSAGE, null, "x#订单已修改", ORDER);
        ShadowNotification shown = shadowOf(notifications.getNotification(7));
        assertEquals("订单", shown.getContentTitle().toString());
        // The text is what follows the first '#': "x#订单已修改" gives "订单已修改".
        assertEquals("订单已修改", shown.getContentText().toString());

        // Same bid, so this replaces the notification; "x#行程开始#1" shows only the first '#' splits.
        send(ACTION_PUSH_MESSAGE, null, "x#行程开始#1", ORDER);
        // Custom content that is not JSON, or is empty, posts nothing, so one notification
        // remains.
        send(ACTION_PUSH_MESSAGE, null, "x#y", "not json");
        send(ACTION_PUSH_MESSAGE, null, "x#y", "");
        assertEquals(1, notifications.size());
        assertEquals("行程开始#1", shadowOf(notifications.getNotification(7)).getContentText().toString());
    }

    @Test
    public void clickResultSendsModelTypeToDart() throws Exception {
        start();
        // Of three clicks, empty custom content and modelType "order" reach no Dart call; only
        // modelType "3" is forwarded as model_type.
        send(ACTION_FEEDBACK, FEEDBACK_CLICK, "x", "");
        send(ACTION_FEEDBACK, FEEDBACK_CLICK, "x", "{\"modelType\":\"order\"}");
        send(ACTION_FEEDBACK, FEEDBACK_CLICK, "x", "{\"modelType\":\"3\"}");
        assertEquals(List.of("invokeMethod user_click_push_message {model_type=3}"),
                logs("flutter", "invokeMethod user_click"));
    }

    @Test
    public void tappingTheNotificationHandsItsDataToMainActivity() throws Exception {
        ActivityController<MainActivity> main = start();
        send(ACTION_PUSH_MESSAGE, null, "x#订单已修改", ORDER);
        // Sending the notification's PendingIntent starts MainActivity, which the shadow
        // application records.
        notifications.getNotification(7).contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // Handing the intent to the running activity logs the order JSON as a string under
        // paramObject.
        main.newIntent(tap);
        assertEquals(List.of("onNotificationClick:{\"paramObject\":\"{\\\"t\\\":201,\\\"bid\\\":7}\"}"),
                logs("agent_flutter_app", "onNotificationClick:"));
    }
}
