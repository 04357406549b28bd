/*
 * Robolectric tests drive CloudOpenSDK and its CloudVideoPlayer against CameraCloud, covering
 * tokens, door-station intercom states, PTZ and device lookup, and live, playback and talk events.
 * Each asynchronous call goes through call(), which hands a Result to the SDK and turns its
 * callback into "ok", the returned data or "failed <message>". Player listeners feed an Events
 * list that take() drains after running the main looper. setUp fills the static ConfigCst fields,
 * and apart from the first test's opening check, every SDK use follows init.
 */
package com.hikvision.cloud.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.cslz.fentero.agentbackstage.Await;
import com.fentero.cameraplugin.cst.ConfigCst;
import com.hikvision.cloud.sdk.core.CloudVideoPlayer;
import com.hikvision.cloud.sdk.core.OnCommonCallBack;
import com.hikvision.cloud.sdk.core.OnCommonCallBackV2;
import com.hikvision.cloud.sdk.core.TalkCallInfo;
import com.hikvision.cloud.sdk.core.ptz.PTZAction;
import com.hikvision.cloud.sdk.core.ptz.PTZCommand;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.Consumer;

import standin.cloud.CameraCloud;

@RunWith(RobolectricTestRunner.class)
public class CloudOpenSDKTest {

    private final CloudOpenSDK sdk = CloudOpenSDK.getInstance();
    private Application app;

    @Before
    public void setUp() {
        CameraCloud.start();
        app = RuntimeEnvironment.getApplication();
        // The ConfigCst fields are static, so they are set again before every test; D10000001 is
        // the serial the tests treat as a known device, while D404 serves as an unknown one.
        ConfigCst.CLIENT_ID = "demo-client";
        ConfigCst.CLIENT_SECRET = "demo-secret";
        ConfigCst.DEVICE_SERIAL = "D10000001";
    }

    @Test
    public void initGetsTokensAndFailsWithoutThem() throws Exception {
        // Clearing EZOpenSDK's private static sInstance by reflection leaves no EZ SDK instance,
        // so createPlayer must throw IllegalStateException until init runs.
        Field instance = EZOpenSDK.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        assertThrows(IllegalStateException.class, () -> sdk.createPlayer(ConfigCst.DEVICE_SERIAL, 1));

        assertEquals("ok", init(ConfigCst.CLIENT_SECRET));
        assertEquals("bearer", sdk.getTokenType());
        assertEquals("demo-app-key", sdk.getAppKey());
        assertFalse(sdk.getAccessToken().isEmpty());
        // The authorization value is the token type, a space and the OAuth token, e.g. "bearer "
        // followed by the token.
        assertEquals("bearer " + sdk.getOauthToken(), sdk.getAuthorizationVal());
        sdk.createPlayer(ConfigCst.DEVICE_SERIAL, 1).release();
        String token = sdk.getOauthToken();
        // The refresh passes only if it replaces the OAuth token with a different one.
        assertEquals("ok", call(sdk::refreshToken));
        assertNotEquals(token, sdk.getOauthToken());

        // A wrong secret reports the server's message and must clear the tokens of the earlier
        // successful init, so the next token-using call fails too.
        assertEquals("failed 鉴权失败", init("wrong-secret"));
        assertNoToken();
        assertEquals("failed token无效或已过期", call(cb -> sdk.getVideoIntercomCallStatus(ConfigCst.DEVICE_SERIAL, cb)));

        // With the shadowed ConnectivityManager reporting no active network, init fails with its
        // network message and again leaves no token.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("failed 网络不可得", init(ConfigCst.CLIENT_SECRET));
        assertNoToken();
    }

    @Test
    public void intercomFollowsTheDoorStation() throws Exception {
        // The intercom walks idle, ring, onCall and back to idle; a command not allowed in the
        // current state fails with a message naming both, e.g. reject while idle.
        init(ConfigCst.CLIENT_SECRET);
        assertEquals("idle", status());
        assertEquals("failed 设备当前状态为idle，不能执行reject", signal(ConfigCst.DEVICE_SERIAL, "reject"));
        CameraCloud.start().ring(ConfigCst.DEVICE_SERIAL);
        assertEquals("ring", status());
        assertEquals("ok", signal(ConfigCst.DEVICE_SERIAL, "answer"));
        assertEquals("onCall", status());
        assertEquals("failed 设备当前状态为onCall，不能执行answer", signal(ConfigCst.DEVICE_SERIAL, "answer"));
        assertEquals("ok", signal(ConfigCst.DEVICE_SERIAL, "hangUp"));
        assertEquals("idle", status());
        CameraCloud.start().ring(ConfigCst.DEVICE_SERIAL);
        assertEquals("ok", signal(ConfigCst.DEVICE_SERIAL, "reject"));
        assertEquals("idle", status());

        // An unknown serial fails with the same message through the command, the async status and
        // the blocking status, which throws instead of calling back.
        assertEquals("failed 设备不存在", signal("D404", "answer"));
        assertEquals("failed 设备不存在", call(cb -> sdk.getVideoIntercomCallStatus("D404", cb)));
        // Here the first argument of assertThrows is only the assertion's failure text; the
        // exception's own message is not checked.
        assertThrows("设备不存在", Exception.class, () -> sdk.getVideoIntercomCallStatus("D404"));
    }

    @Test
    public void ptzAndDeviceInfoOnlyForKnownDevices() throws Exception {
        init(ConfigCst.CLIENT_SECRET);
        for (PTZAction action : PTZAction.values()) {
            assertEquals("ok", call(cb -> sdk.controlPTZ(ConfigCst.DEVICE_SERIAL, 1, PTZCommand.LEFT, action, 4, cb)));
        }
        assertEquals("failed 设备不存在", call(cb -> sdk.controlPTZ("D404", 1, PTZCommand.UP, PTZAction.START, 4, cb)));
        // getEZDeviceInfo is static and blocking: it returns the info of a known serial and throws
        // BaseException for an unknown one.
        assertEquals(ConfigCst.DEVICE_SERIAL, CloudOpenSDK.getEZDeviceInfo(ConfigCst.DEVICE_SERIAL).getDeviceSerial());
        assertThrows(BaseException.class, () -> CloudOpenSDK.getEZDeviceInfo("D404"));
    }

    @Test
    public void playerPlaysTheEncryptedDeviceWithItsCode() throws Exception {
        init(ConfigCst.CLIENT_SECRET);
        CloudVideoPlayer player = sdk.createPlayer(ConfigCst.DEVICE_SERIAL, 1);
        Events events = new Events();
        player.setOnRealPlayListener(events);
        player.setOnBackPlayListener(events);
        player.setOnVoicTalkListener(events);
        // Live play is tried without a verify code, with a wrong one and with the right one; the
        // first two report different failure codes and only the last succeeds.
        player.startRealPlay();
        player.setPlayVerifyCode("WRONG");
        player.startRealPlay();
        player.setPlayVerifyCode("ABCDEF");
        player.startRealPlay();
        // Sound switching reports true while live play runs and false once it has stopped.
        assertTrue(player.closeSound());
        assertTrue(player.openSound());
        player.stopRealPlay();
        assertFalse(player.openSound());
        // both listeners hear the video size
        assertEquals(Arrays.asList("failed 400035", "failed 400036", "real", "1280:720", "1280:720", "stop real"),
                events.take());

        // The search window runs from hour 0 to hour 23 of today, keeping the current minutes and
        // seconds; records.get(0) needs at least one file in it.
        Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        end.set(Calendar.HOUR_OF_DAY, 23);
        List<EZDeviceRecordFile> records = EZOpenSDK.getInstance()
                .searchRecordFileFromDevice(ConfigCst.DEVICE_SERIAL, 1, start, end);
        player.startPlayback(records.get(0));
        assertTrue(player.setPlaybackRate(EZConstants.EZPlaybackRate.RATE_2));
        player.stopPlayback();
        assertEquals(Arrays.asList("back", "1280:720", "1280:720", "stop back"), events.take());

        player.startVoiceTalk();
        player.stopVoiceTalk();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList("talk", "stop talk"), events.take());
        // a stop that the device never confirms fails after 10 s
        player.startVoiceTalk();
        // Removing the EZ player's handler keeps the stop from being confirmed, so the listener
        // hears "talk failed 10003" instead of "stop talk".
        player.getEzPlayer().setHandler(null);
        player.stopVoiceTalk();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList("talk", "talk failed 10003"), events.take());
        player.release();
    }

    private String init(String secret) {
        return call(cb -> sdk.init(app, ConfigCst.CLIENT_ID, secret, cb));
    }

    private String signal(String serial, String command) {
        TalkCallInfo info = new TalkCallInfo();
        info.setDeviceSerial(serial);
        return call(cb -> sdk.sendVideoIntercomCallSignal(info, command, cb));
    }

    /** the blocking and the async status, which must agree */
    private String status() throws Exception {
        String status = sdk.getVideoIntercomCallStatus(ConfigCst.DEVICE_SERIAL);
        assertEquals(status, call(cb -> sdk.getVideoIntercomCallStatus(ConfigCst.DEVICE_SERIAL, cb)));
        return status;
    }

    private void assertNoToken() {
        // After a failed init both tokens are empty strings, while the authorization value is null
        // rather than "bearer " with an empty token.
        assertEquals("", sdk.getOauthToken());
        assertEquals("", sdk.getAccessToken());
        assertNull(sdk.getAuthorizationVal());
    }

    /** runs a call and waits for its callback: "ok", the data, or "failed <message>"; a callback off the main thread is an error */
    private static String call(Consumer<Result> call) {
        // value stays null until the first callback, so the wait ends on any of the three callback
        // methods; a later callback would overwrite it.
        Result result = new Result();
        call.accept(result);
        Await.until("callback", () -> result.value != null);
        return result.value;
    }

    private static class Result implements OnCommonCallBack, OnCommonCallBackV2<String> {
        String value;

        private void set(String value) {
            // A callback off the main thread stores a fixed marker instead, so the caller's
            // comparison with the expected text fails.
            this.value = Looper.myLooper() == Looper.getMainLooper() ? value : "off the main thread";
        }

        @Override public void onSuccess() { set("ok"); }
        @Override public void onSuccess(String data) { set(data); }
        @Override public void onFailed(Exception e) { set("failed " + e.getMessage()); }
    }

    /**
     * Records every listener call as a short string in arrival order; failures carry their source
     * ("failed", "back failed" or "talk failed") before the code.
     */
    private static class Events extends ArrayList<String> implements CloudVideoPlayer.OnRealPlayListener,
            CloudVideoPlayer.OnBackPlayListener, CloudVideoPlayer.OnVoiceTalkListener {

        List<String> take() {
            // Listener calls posted to the main looper run first, so the snapshot holds everything
            // so far; clearing makes the next take report only later events.
            shadowOf(Looper.getMainLooper()).idle();
            List<String> events = new ArrayList<>(this);
            clear();
            return events;
        }

        @Override public void onRealPlaySuccess() { add("real"); }
        @Override public void onRealPlayFailed(int code, String module, String text, String solution) { add("failed " + code); }
        @Override public void onStopRealPlaySuccess() { add("stop real"); }
        @Override public void onVideoSizeChanged(int width, int height) { add(width + ":" + height); }
        @Override public void onBackPlaySuccess() { add("back"); }
        @Override public void onBackPlayFailed(int code, String module, String text, String solution) { add("back failed " + code); }
        @Override public void onStopBackPlaySuccess() { add("stop back"); }
        @Override public void onStartVoiceTalkSuccess() { add("talk"); }
        @Override public void onVoiceTalkFail(int code, String module, String text, String solution) { add("talk failed " + code); }
        @Override public void onStopVoiceTalkSuccess() { add("stop talk"); }
    }
}
