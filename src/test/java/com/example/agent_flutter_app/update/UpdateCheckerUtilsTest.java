/*
 * Robolectric tests for the app-update download that Dart starts with checkUpdate. A MockWebServer
 * serves a 32 KB random apk, throttled to 1 KB per 50 ms so progress can be watched. It answers
 * Range requests with 206 and the remaining bytes unless a test sets ranged. Each test starts
 * MainActivity, calls checkUpdate through the Flutter channel, then waits with Await for the
 * notification, dialog, toast or install intent. It checks the file saved in external storage
 * under the MD5 of the URL. setUp clears static state so tests do not share download progress.
 */
package com.example.agent_flutter_app.update;

import static android.net.NetworkInfo.DetailedState.CONNECTED;
import static android.net.NetworkInfo.DetailedState.DISCONNECTED;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.cslz.fentero.agentbackstage.Await;
import com.cslz.fentero.agentbackstage.R;
import com.example.agent_flutter_app.FlutterPluginJumpToAct;
import com.example.agent_flutter_app.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerUtilsTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own server, which tearDown
     * shuts down.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * With the throttle, sending all 32 KB takes about 32 × 50 ms = 1.6 s, long enough for several
     * progress values to be seen.
     */
    private final byte[] apk = new byte[32 * 1024];
    /**
     * Status for requests without Range. missingApkToastsFailure sets 404.
     */
    private int status = 200;
    /** the answer to a resumed (Range) request; null: the rest of the file, 206 */
    private MockResponse ranged;
    /**
     * Rebuilt in setUp after the statics are reset, so it sees fresh state.
     */
    private MainActivity activity;
    private String url;
    private File file;

    @Before
    public void setUp() throws Exception {
        // statics outlive a test: the singleton's percent, network state and notification, and
        // FileProvider's roots, built on the first test's external storage directory
        reset(UpdateCheckerUtils.class, "INSTANCE", null);
        // FileProvider caches its path roots statically. An empty map makes it rebuild them for
        // this test's storage directory.
        reset(FileProvider.class, "sCache", new HashMap<>());
        // Seed 1 gives the same bytes on every run, so a failure reproduces.
        new Random(1).nextBytes(apk);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // OkHttp header lookup ignores case, so this finds the Range header the app sends.
                String range = request.getHeader("RANGE");
                // A test-chosen answer replaces only resumed requests. A first request still gets
                // the normal file.
                if (range != null && ranged != null) {
                    return ranged;
                }
                // Strips everything but digits to get the start offset. For example, bytes=1000-
                // gives 1000, and no header gives 0.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                // The status is the status field for a full request and 206 for a ranged one. The
                // body is the apk from the offset on, sent 1024 bytes every 50 ms.
                return new MockResponse().setResponseCode(range == null ? status : 206)
                        .setBody(new Buffer().write(apk, from, apk.length - from)).throttleBody(1024, 50, MILLISECONDS);
            }
        });
        url = server.url("/app.apk").toString();
        // The expected file name: the lowercase hex MD5 of the URL, padded to 32 digits so leading
        // zeros are kept, with an .apk suffix under agent_flutter_app.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes())));
        file = new File(Environment.getExternalStorageDirectory(), "agent_flutter_app/" + md5 + ".apk");
        // A full lifecycle setup, so the Flutter engine and its channels are ready for
        // invokeFromDart.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Overwrites a private static field by reflection. The null target in field.set works only for
     * static fields.
     */
    private static void reset(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Sends the same call Dart would send on the plugin channel: the download URL and whether the
     * update is compulsory.
     */
    private void checkUpdate(boolean isCompulsoryRenewal) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("downloadUrl", url);
        arguments.put("isCompulsoryRenewal", isCompulsoryRenewal);
        activity.getFlutterEngine().getDartExecutor().invokeFromDart(FlutterPluginJumpToAct.CHANNEL, "checkUpdate", arguments);
    }

    private Intent installer() {
        // peek leaves the intent queued, so assertInstalled can still take it afterwards.
        return shadowOf(activity).peekNextStartedActivity();
    }

    /**
     * Waits for the install intent and consumes it. Then it checks that the intent opens the saved
     * file as an apk through the FileProvider, and that the saved bytes equal the served ones.
     */
    private void assertInstalled() throws Exception {
        Await.until("installer", () -> installer() != null);
        // Taking the intent removes it, so a later assertInstalled waits for a new install.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content://com.cslz.fentero.agentbackstage.fileprovider/external/agent_flutter_app/" + file.getName(), intent.getData().toString());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    private Notification notification() {
        // The download notification is posted under id 111111, and this is null until it appears.
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(111111);
    }

    private String text(Notification notification) {
        // Inflates the notification's custom RemoteViews and reads the text line that shows
        // progress.
        return ((TextView) notification.contentView.apply(activity, null).findViewById(R.id.content_view_text1)).getText().toString();
    }

    /** Wifi off, mobile data on or off, then the broadcast the system sends. */
    private void mobileData(boolean on) {
        // Sets the shadow manager's Wi-Fi entry to disconnected and mobile to the wanted state.
        // The broadcast then makes the app's receiver react, and the idle runs that receiver on
        // the main looper.
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(on ? CONNECTED : DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, on));
        activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadShowsRisingPercentInNotificationThenInstalls() throws Exception {
        // the first inflation of the layout is slow: done before the download, so polls see it rise
        new RemoteViews(activity.getPackageName(), R.layout.update_notifi_bar).apply(activity, null);
        checkUpdate(false);
        // An array so the lambda can keep the last notification seen.
        Notification[] shown = new Notification[1];
        // Sorted distinct texts, so repeated polls of the same percent count once.
        TreeSet<String> texts = new TreeSet<>();
        Await.until("download", () -> {
            if (notification() != null) {
                shown[0] = notification();
                texts.add(text(shown[0]));
            }
            return installer() != null;
        });
        assertInstalled();
        // The last notification seen before the install shows 100 percent.
        assertEquals("代理商后台 - 文件下载中：[100%]", text(shown[0]));
        // At least three distinct texts show the percent changed more than once during the
        // download.
        assertTrue(texts.toString(), texts.size() >= 3);
    }

    @Test
    public void partFileResumesWithRangeAndWholeFileInstallsWithoutDownload() throws Exception {
        // Leaves the first 1000 bytes of the apk on disk, as an interrupted download would.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.copyOf(apk, 1000));
        checkUpdate(false);
        assertInstalled();
        // For a part file the app sends two requests: the first without Range, then one resuming
        // at byte 1000.
        assertNull(server.takeRequest().getHeader("RANGE"));
        assertEquals("bytes=1000-", server.takeRequest().getHeader("RANGE"));

        checkUpdate(false);
        assertInstalled();
        // Three requests in all: the second check found the complete file and installed it without
        // any request.
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void resumeAnsweredWithWholeFileChunkedOrAnErrorLeavesNoCorruptFile() throws Exception {
        file.getParentFile().mkdirs();
        MockResponse whole = new MockResponse().setBody(new Buffer().write(apk));
        MockResponse chunked = new MockResponse().setResponseCode(206)
                .setChunkedBody(new Buffer().write(apk, 1000, apk.length - 1000), 1024);
        MockResponse error = new MockResponse().setResponseCode(416).setBody("range not satisfiable");
        // Answers for the resumed request: a plain 200 with the whole file, a chunked 206 without
        // a length, and a 416 error. Each round rewrites the 1000-byte prefix, because a
        // successful round leaves the complete file.
        for (MockResponse answer : new MockResponse[]{whole, chunked, error}) {
            ranged = answer;
            Files.write(file.toPath(), Arrays.copyOf(apk, 1000));
            checkUpdate(false);
            // Both the whole and the chunked answer must still end in the exact apk, which
            // assertInstalled checks byte for byte.
            if (answer != error) {
                assertInstalled();
            }
        }
        // Two requests per round over three rounds. The error round is finished once its resumed
        // request has arrived.
        Await.until("resumed request", () -> server.getRequestCount() == 6);
        // Gives the download thread time to act on the 416 before the test checks that nothing was
        // installed.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(installer());
        // The 416 left the 1000-byte prefix as it was.
        assertEquals(1000, file.length());
    }

    @Test
    public void compulsoryRenewalShowsProgressDialogUntilInstall() throws Exception {
        // A compulsory update shows a ForcedUpdateDialog with a progress bar instead of the
        // notification.
        checkUpdate(true);
        ForcedUpdateDialog dialog = (ForcedUpdateDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ProgressBar progress = dialog.findViewById(R.id.forced_update_dialog_progressbar);
        TreeSet<Integer> percents = new TreeSet<>();
        Await.until("download", () -> {
            percents.add(progress.getProgress());
            return installer() != null;
        });
        assertInstalled();
        assertEquals(100, progress.getProgress());
        // subSet(1, 100) keeps values from 1 to 99, so at least two distinct partial percents were
        // seen.
        assertTrue(percents.toString(), percents.subSet(1, 100).size() >= 2);
        // The dialog is dismissed once the install starts.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void missingApkToastsFailure() {
        // Requests without Range now get 404, which the app reports with a failure toast.
        status = 404;
        checkUpdate(false);
        Await.until("toast", () -> "更新失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void mobileDataStopsDownloadUntilUserContinues() throws Exception {
        checkUpdate(false);
        // Waits until bytes are on disk, so the switch to mobile data interrupts a running
        // download.
        Await.until("download started", () -> file.length() > 0);
        // On mobile data the app shows a dialog asking whether to continue.
        mobileData(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.marked_words75), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.marked_words76), shadowOf(dialog).getMessage());
        // Waits 300 ms so any further writes would show. The file must still be short of the full
        // 32 KB.
        Thread.sleep(300);
        long saved = file.length();
        assertTrue(saved < apk.length);
        // Declining keeps the download stopped, and the notification then shows the paused text.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Await.until("paused", () -> activity.getString(R.string.marked_words77).equals(text(notification())));

        // Off, then on again, brings the dialog back. This time Continue is pressed.
        mobileData(false);
        mobileData(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertInstalled();
        // Skips the first three recorded requests. The fourth is the one sent after Continue.
        for (int i = 0; i < 3; i++) {
            server.takeRequest();
        }
        // nothing was written while stopped: the second download starts from the bytes saved then
        assertEquals("bytes=" + saved + "-", server.takeRequest().getHeader("RANGE"));
    }
}
