/*
 * Robolectric tests of the camera plugin screens against the local cloud that CameraCloud.start
 * runs, using credentials from its Settings. Each flow starts MainActivity, calls openCamera over
 * the Flutter channel, and opens CameraMainActivity from the intent that call started. It then
 * clicks through to live view, playback or intercom. Progress is read from ShadowLog: the flutter
 * tag records channel results, and the CloudVideoPlayer tag records player messages, counted by
 * message number. setUp sets a wrong verify code, so screens that play must prompt for the code.
 */
package com.fentero.cameraplugin;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cslz.fentero.agentbackstage.Await;
import com.example.agent_flutter_app.FlutterPluginJumpToAct;
import com.example.agent_flutter_app.MainActivity;
import com.fentero.cameraplugin.cst.ConfigCst;
import com.fentero.cameraplugin.ui.activity.CameraMainActivity;
import com.fentero.cameraplugin.ui.activity.backplay.BackPlayActivity;
import com.fentero.cameraplugin.ui.activity.realplay.RealPlayActivity;
import com.fentero.cameraplugin.ui.activity.videotalk.VideoTalkActivity;
import com.hikvision.cloud.sdk.CloudOpenSDK;
import com.hikvision.cloud.sdk.core.CloudVideoPlayer;
import com.hikvision.cloud.sdk.core.TalkCallInfo;
import com.hikvision.cloud.sdk.util.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

import standin.cloud.CameraCloud;
import standin.cloud.Settings;

@RunWith(RobolectricTestRunner.class)
public class CameraScreensTest {
    /**
     * The first configured device's verify code, as the cloud settings hold it.
     */
    private static final String RIGHT_CODE = Settings.SETTINGS.devices.get(0).verifyCode;

    @Before
    public void setUp() {
        // ConfigCst fields are static, so each test sets them anew after starting the cloud.
        CameraCloud.start();
        ConfigCst.CLIENT_ID = Settings.SETTINGS.clients.get(0).clientId;
        ConfigCst.CLIENT_SECRET = Settings.SETTINGS.clients.get(0).clientSecret;
        ConfigCst.DEVICE_SERIAL = Settings.SETTINGS.devices.get(0).serial;
        // A wrong code, so playing first brings up the code dialog.
        ConfigCst.VERIFY_CODE = "WRONG";
    }

    /**
     * Messages logged under tag that begin with start, in log order.
     */
    private static List<String> logs(String tag, String start) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith(start)).collect(Collectors.toList());
    }

    /** Dart calls openCamera on a started app; gives the activity it started (null if none). */
    private Intent openCamera() {
        // A new MainActivity per call. The count of earlier answers lets the wait spot this call's
        // own answer.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int answers = logs("flutter", "result openCamera").size();
        // openCamera takes no arguments, so null is passed.
        main.getFlutterEngine().getDartExecutor().invokeFromDart(FlutterPluginJumpToAct.CHANNEL, "openCamera", null);
        Await.until("openCamera answered", () -> logs("flutter", "result openCamera").size() > answers);
        // null when openCamera failed and started nothing, as with a wrong secret.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Opens the screen behind a button of the camera menu. */
    private static <T extends Activity> ActivityController<T> screen(CameraMainActivity menu, int button, Class<T> screen) {
        // Clicks a menu button and checks the started intent targets the expected screen. It then
        // builds that screen with setup from the intent.
        menu.findViewById(button).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private <T extends Activity> ActivityController<T> screen(int button, Class<T> screen) {
        return screen(Robolectric.buildActivity(CameraMainActivity.class, openCamera()).setup().get(), button, screen);
    }

    private static void surface(SurfaceView view, boolean created) {
        // Robolectric creates no real surface, so each registered callback is invoked by hand,
        // then the main looper runs what they posted.
        SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    /** The verify-code dialog, which must be showing; enters the code and confirms. */
    private static String enterCode(String code) {
        // Idles first, so a dialog posted to the main looper is already showing.
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        EditText input = dialog.findViewById(R.id.input_id_et);
        // The prefilled text is returned before it is replaced.
        String shown = input.getText().toString();
        input.setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        return shown;
    }

    private static int played(int what) {
        // The trailing comma stops a prefix match. For example, what 102 matches msg.what=102, but
        // not msg.what=1020,.
        return logs("CloudVideoPlayer", "msg.what=" + what + ",").size();
    }

    @Test
    public void openCameraShowsLoadingThenMenuAndAnswersErrorOnWrongSecret() {
        assertEquals(CameraMainActivity.class.getName(), openCamera().getComponent().getClassName());
        // The loading dialog existed but is hidden by the time openCamera answered. Success
        // answers with a null result.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("正在加载数据", ((TextView) loading.findViewById(com.cslz.fentero.agentbackstage.R.id.tv)).getText().toString());
        assertFalse(loading.isShowing());
        assertEquals(List.of("result openCamera success null"), logs("flutter", "result"));

        // With a wrong secret, openCamera answers with an error and starts no activity.
        ConfigCst.CLIENT_SECRET = "wrong";
        assertNull(openCamera());
        // Index 1 is the second answer, the one from this call.
        assertTrue(logs("flutter", "result").get(1).startsWith("result openCamera error "));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void menuButtonsOpenTheThreeScreensAndReturnCloses() {
        CameraMainActivity menu = Robolectric.buildActivity(CameraMainActivity.class, openCamera()).setup().get();
        screen(menu, R.id.btn_real_play, RealPlayActivity.class);
        screen(menu, R.id.btn_back_play, BackPlayActivity.class);
        // Paused and stopped, which ends the intercom screen's poller before the test finishes.
        screen(menu, R.id.btn_video_talk, VideoTalkActivity.class).pause().stop();
        menu.findViewById(R.id.base_title_return_btn).performClick();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void liveViewAsksForTheCodeAndPlaysWithTheRightOne() {
        RealPlayActivity live = screen(R.id.btn_real_play, RealPlayActivity.class).get();
        assertEquals("实时预览", live.getActionBar().getTitle().toString());
        SurfaceView surface = live.findViewById(R.id.realplay_id_surface_v);
        // Creating the surface starts playback, which asks for the code.
        surface(surface, true);
        // The dialog is prefilled with the current code, WRONG. An empty entry only brings a toast
        // asking for a code.
        assertEquals("WRONG", enterCode(""));
        assertEquals("请输入设备验证码", ShadowToast.getTextOfLatestToast());
        // Recreating the surface brings the dialog back.
        surface(surface, false);
        surface(surface, true);
        // The cloud rejects a wrong code and its error code is toasted. The dialog shows again, so
        // the right code can be entered.
        enterCode("BAD");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("errorCode：400036"));
        enterCode(RIGHT_CODE);
        assertEquals(1, played(102));
        assertEquals(View.GONE, live.findViewById(R.id.realplay_id_pb).getVisibility());
        // The accepted code is saved under VERIFY_CODE.
        assertEquals(RIGHT_CODE, SPUtils.get(live, "VERIFY_CODE", ""));
        shadowOf(live).clickMenuItem(android.R.id.home);
        assertTrue(live.isFinishing());

        ConfigCst.VERIFY_CODE = "WRONG";
        // The next openCamera reads the saved code back into ConfigCst.
        openCamera();
        assertEquals(RIGHT_CODE, ConfigCst.VERIFY_CODE);
    }

    @Test
    public void playbackListsTheDayAndPlaysTheTappedRecording() {
        ConfigCst.VERIFY_CODE = RIGHT_CODE;
        BackPlayActivity back = screen(R.id.btn_back_play, BackPlayActivity.class).get();
        surface(back.findViewById(R.id.backplay_id_surface_v), true);
        ListView list = back.findViewById(R.id.backplay_id_record_lv);
        // Waits for the device recording list, whose items are start-end time strings.
        Await.until("today's device recordings", () -> list.getCount() == 2);
        assertEquals("08:00:00 - 08:30:00", list.getItemAtPosition(0));
        // Tapping the first recording plays it after the code dialog.
        list.performItemClick(null, 0, 0);
        enterCode(RIGHT_CODE);
        assertEquals(1, played(205));
        View sound = back.findViewById(R.id.play_sound_btn);
        // The first click turns the sound off, and the second turns it back on.
        sound.performClick();
        assertEquals("声音关闭成功", ShadowToast.getTextOfLatestToast());
        sound.performClick();
        assertEquals("声音开启成功", ShadowToast.getTextOfLatestToast());
        View stop = back.findViewById(R.id.play_stop_btn);
        View largePlay = back.findViewById(R.id.player_play_btn);
        // Kept so the test can check later that this player was released.
        CloudVideoPlayer first = ReflectionHelpers.getField(back, "mBackPlayer");
        // The first click stops playback and shows the large play button. A second click on the
        // same button starts it again, adding a second start message.
        stop.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, largePlay.getVisibility());
        stop.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(2, played(205));
        // the next start released the first player
        assertNull(first.getEzPlayer());

        // The cloud radio button lists the same day's cloud recordings.
        back.findViewById(R.id.backplay_id_cloud_rb).performClick();
        Await.until("today's cloud recordings", () -> list.getCount() == 1);
        assertEquals("09:00:00 - 09:10:00", list.getItemAtPosition(0));
        // Moving a day back stops playback, which shows the large play button, and loads
        // yesterday's list.
        back.findViewById(R.id.backplay_id_prev_day_btn).performClick();
        assertEquals(View.VISIBLE, largePlay.getVisibility());
        Await.until("yesterday's cloud recordings", () -> list.getCount() == 1);
        // Two steps forward from yesterday reach the day after today. Its empty list gives a toast
        // and leaves no items.
        back.findViewById(R.id.backplay_id_next_day_btn).performClick();
        back.findViewById(R.id.backplay_id_next_day_btn).performClick();
        Await.until("an empty day's toast", () -> ShadowToast.showedToast("该日期没有录像"));
        assertEquals(0, list.getCount());
    }

    @Test
    public void intercomAnswersRejectsAndHangsUp() throws Exception {
        ConfigCst.VERIFY_CODE = RIGHT_CODE;
        ActivityController<VideoTalkActivity> controller = screen(R.id.btn_video_talk, VideoTalkActivity.class);
        VideoTalkActivity talk = controller.get();
        // The screen's polling thread, read now so the test can check at the end that it stopped.
        Thread polling = ReflectionHelpers.getField(talk, "mTimerTaskThread");
        surface(talk.findViewById(R.id.videotalk_id_surface_v), true);
        View answer = talk.findViewById(R.id.answer_btn), reject = talk.findViewById(R.id.reject_btn);
        View hangUp = talk.findViewById(R.id.hangup_btn);
        // No call yet, so answer and reject are hidden.
        assertTrue(answer.getVisibility() == View.GONE && reject.getVisibility() == View.GONE);
        CameraCloud cloud = CameraCloud.start();
        // The poller sees the ring and shows answer and reject, with hang up hidden.
        cloud.ring(ConfigCst.DEVICE_SERIAL);
        Await.until("answer and reject", () -> answer.isShown() && reject.isShown() && !hangUp.isShown());
        reject.performClick();
        Await.until("拒接成功", () -> ShadowToast.showedToast("拒接成功"));
        // After a rejection the call buttons disappear.
        Await.until("no buttons", () -> !answer.isShown());

        cloud.ring(ConfigCst.DEVICE_SERIAL);
        Await.until("answer", answer::isShown);
        answer.performClick();
        Await.until("接听成功", () -> ShadowToast.showedToast("接听成功"));
        // Answering plays the video after the code dialog, then requests RECORD_AUDIO.
        enterCode(RIGHT_CODE);
        assertEquals(1, played(102));
        ShadowActivity.PermissionsRequest request = shadowOf(talk).getLastRequestedPermission();
        assertArrayEquals(new String[]{RECORD_AUDIO}, request.requestedPermissions);
        // Granting the permission adds one more player message.
        talk.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(getMainLooper()).idle();
        assertEquals(1, played(113));
        // During the call only hang up is shown.
        Await.until("hang up", () -> hangUp.isShown() && !answer.isShown());
        hangUp.performClick();
        Await.until("挂断成功", () -> ShadowToast.showedToast("挂断成功"));
        assertEquals(1, played(133));

        // This call's players, kept so the next answer can be checked for releasing them.
        CloudVideoPlayer video = ReflectionHelpers.getField(talk, "mRealPlayer"), voice = ReflectionHelpers.getField(talk, "mTalkPlayer");
        cloud.ring(ConfigCst.DEVICE_SERIAL);
        Await.until("answer", answer::isShown);
        answer.performClick();
        Await.until("hang up", hangUp::isShown);
        // answering again released the players of the call before
        assertTrue(video.getEzPlayer() == null && voice.getEzPlayer() == null);
        TalkCallInfo callInfo = new TalkCallInfo();
        callInfo.setDeviceSerial(ConfigCst.DEVICE_SERIAL);
        // Sends a hang-up signal as the device would. The screen learns of it and toasts that the
        // other side hung up.
        CloudOpenSDK.getInstance().sendVideoIntercomCallSignal(callInfo, "hangUp", null);
        Await.until("对方已挂断", () -> ShadowToast.showedToast("对方已挂断"));
        assertEquals(2, played(133));
        // a pause without a stop (a dialog on top) keeps one poller, which the stop ends
        controller.pause().resume().pause().stop();
        // Waits up to 5 s for the thread, which must have ended.
        polling.join(5000);
        assertFalse(polling.isAlive());
    }
}
