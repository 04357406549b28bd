/*
 * Runs an in-app APK update through one shared instance that holds the context, download URL,
 * network state and progress. registerDateTransReceiver needs to run first so that `context` is
 * set. doCheck then either starts the download or asks for confirmation on mobile data.
 * AppUpdateTask compares the local file, named by the MD5 of the URL, with the server length and
 * either installs it or starts DownloadConnection writing into it. The Handler turns download
 * messages into dialog or notification progress and installs on success. NetworkStateReceiver
 * cancels and restarts or pauses the download as connectivity changes.
 */
package com.example.agent_flutter_app.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.cslz.fentero.agentbackstage.R;
import com.example.agent_flutter_app.GlobalFunction;
import com.example.agent_flutter_app.net.MD5;
import com.example.agent_flutter_app.utils.ExternalStorage;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class UpdateCheckerUtils {


    /**
     * Request code passed to startActivityForResult when opening the unknown-sources settings
     * screen.
     */
    public static int REQUEST_CODE_APP_INSTALL = 1040;

    /**
     * Created lazily by getInstance; all state below is shared through this one object.
     */
    private static UpdateCheckerUtils INSTANCE;

    /**
     * The same id is used to post, update and cancel the progress notification, so each notify
     * replaces the previous one.
     */
    private final int NOTIFI_ID = 111111;

    /**
     * Set only by registerDateTransReceiver and cleared by close; dialogs, toasts, notifications
     * and the install all depend on it being non-null.
     */
    private Context context;

    private NotificationManager manager;

    private Notification notifi;

    /**
     * Last whole percent shown; -1 means no progress has arrived yet, which onPostExecute uses to
     * build the notification only once.
     */
    private int lastPercent = -1;

    private Boolean isCompulsoryRenewal = false; //是否强制更新

    private String downloadUrl = "";

    /**
     * Holds "", "wifi_network", "gprs_network" or "no_network" and is written by
     * NetworkStateReceiver; doCheck prompts only for "gprs_network".
     */
    private String currNetworkState = "";

    private NetworkStateReceiver networkStateReceiver = null;

    /**
     * Becomes true in onPostExecute and false in close; while false the Handler drops download
     * messages and a switch to mobile data raises no prompt.
     */
    private Boolean isUpdate = false;

    /**
     * Download in flight; while non-null, goToDownloadApk starts no new task, and httpCancel
     * resets it to null.
     */
    private Call call = null;

    private ForcedUpdateDialog forcedUpdateDialog = null;

    private AlertDialog dialog;

    private static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";



    /**
    * @Description:  注册网络状态的广播监听
    */
        public void  registerDateTransReceiver(Context context){
        // Any receiver tied to the previous context is unregistered before the context is
        // replaced, so at most one stays registered; an IllegalArgumentException for a receiver
        // that was never registered is caught.
        IntentFilter filter = new IntentFilter();
        filter.addAction(CONNECTIVITY_CHANGE_ACTION);
        filter.setPriority(1000);
        try{
            if (this.context != null) {
                this.context.unregisterReceiver(networkStateReceiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        this.context = context;
        networkStateReceiver = new NetworkStateReceiver();
        this.context.registerReceiver(networkStateReceiver, filter);
    }




    /**
     * Shows a non-cancelable dialog whose positive button resumes the download with the stored
     * URL, and whose negative button exits the process in forced mode or otherwise shows a paused
     * message at lastPercent in the notification.
     */
    private void networkChangeDialog() {
        AlertDialog.Builder  builder = new AlertDialog.Builder(this.context);
       dialog =   builder.setTitle(context.getString(R.string.marked_words75))
                .setCancelable(false)
               .setMessage(context.getString(R.string.marked_words76))
               .setPositiveButton("继续更新", new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       goToDownloadApk(downloadUrl);
                   }
               }).setNegativeButton(isCompulsoryRenewal ? "退出" : "暂不更新", new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       if (isCompulsoryRenewal) {
                           finishAllActivityAndExit();
                       } else {
                           // notifi is still null when no non-forced download has built a
                           // notification yet, so the dialog just closes.
                           if (notifi == null) {
                               return;
                           }

                           notifi.contentView.setTextViewText(R.id.content_view_text1, context.getString(R.string.marked_words77));
                           notifi.contentView.setProgressBar(R.id.content_view_progress, 100, lastPercent, false);
                           manager.notify(NOTIFI_ID, notifi);
                       }

                   }
               }).create();

           dialog.show();
    }




    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static UpdateCheckerUtils getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UpdateCheckerUtils();
        }
        return INSTANCE;
    }


    /**
     * @Despriction: 检查是否更新
     */

    public void doCheck(String downloadUrl, boolean isCompulsoryRenewal) {
        this.isCompulsoryRenewal = isCompulsoryRenewal;
        this.downloadUrl = downloadUrl;

        // In forced mode the blocking progress dialog appears before the network decision, so it
        // is shown even when the mobile-data prompt follows.
        if (this.isCompulsoryRenewal) {
            initForcedUpdateDialog();
        }

        // Any state other than "gprs_network", including the initial empty string and
        // "no_network", downloads at once.
        if (!currNetworkState.equals("gprs_network")) {
            goToDownloadApk(downloadUrl);
        } else {
            networkChangeDialog();
        }
    }


    /**
     * An empty argument falls back to the stored URL and a non-empty one replaces it; with both
     * empty nothing happens.
     */
    private void goToDownloadApk(String downloadUrl) {
        if (TextUtils.isEmpty(downloadUrl) && TextUtils.isEmpty(this.downloadUrl)) {
            return;
        }

        if (!TextUtils.isEmpty(downloadUrl)) {
            this.downloadUrl = downloadUrl;
        } else {
            downloadUrl = this.downloadUrl;
        }

        // httpCancel clears call, which is what lets NetworkStateReceiver restart the task after
        // cancelling.
        if (call == null) {
            //检查本地文件是否已下载完成
            new AppUpdateTask().execute(downloadUrl);
        }
    }



    // 版本更新的异步线程
    class AppUpdateTask extends AsyncTask<String, Integer, Map<String, Object>> {

        @Override
        protected Map<String, Object> doInBackground(String... params) { // 此方法在后台线程执行，完成任务的主要工作，通常需要较长的时间。在执行过程中可以调用

           String urlString = params[0];

            // The target path is derived from the MD5 of the URL, so the same URL always maps to
            // the same local file.
            String sdCardFilePath = ExternalStorage.getSDCardFilePath("agent_flutter_app", null);

            String md5ofstr = new MD5().getMD5ofStr(urlString);
            String fileUrl = md5ofstr + ".apk";
            fileUrl = sdCardFilePath + "/" + fileUrl;
            // Size of whatever is already stored at that path, compared below with the server's
            // content length.
            long fileSize = DownloadConnection.getInstance().getFileSize(fileUrl); //已经下载完成的文件大小
            Map<String, Object> map = new HashMap<>();
            map.put("urlString", urlString);
            map.put("fileUrl", fileUrl);
            // A length of zero or less is treated as failure: returning null makes onPostExecute
            // show the failure toast.
            long length = DownloadConnection.getInstance().obtainContentLength(urlString);

            if (length <= 0) {
                return null;
            }

            // Example: local 10,485,760 bytes and server 10,485,760 installs the stored file;
            // local 3,000,000 downloads again into the same path; a local file larger than the
            // server's length is deleted first.
            if (fileSize == length) {
                map.put("needupdate", false);
            } else if (fileSize < length) {
                map.put("needupdate", true);
            } else {
                map.put("needupdate", true);
                File file = new File(fileUrl);
                if (file.isFile() && file.exists()) {
                    file.delete();
                }
            }

            return map;
        }

        @Override
        protected void onPostExecute(Map<String, Object> map) { // 当后台的计算完成后，该方法被UI线程调用，后台的计算结果将通过该参数传递给UI线程
            // Runs on the UI thread, so the toast, notification and install use context directly.
            if (map == null) {
                //当map为null的情形 表示更新错误
                Toast.makeText(context, "更新失败", Toast.LENGTH_LONG).show();
                return;
            }
            String urlString = "" + map.get("urlString");
            String fileUrl = "" + map.get("fileUrl");

            // Every non-null map from doInBackground carries "needupdate", so this unboxing always
            // has a value.
            boolean needUpdate = (Boolean) map.get("needupdate");
            if (needUpdate) {
                // The returned Call is kept so that httpCancel can stop it and goToDownloadApk
                // will not start a second download.
                call = DownloadConnection.getInstance().downLoadFile(urlString, fileUrl, handler);
                // Forced updates show progress in ForcedUpdateDialog instead, so only non-forced
                // updates get a notification, and only while lastPercent is still -1.
                if (lastPercent < 0 && !isCompulsoryRenewal) {
                    //初始化ui
                    initNotification();
                }
                isUpdate = true;

            } else {
                //表示采取本地已经下载完成的文件
                isUpdate = true;
                installApkFile(context, fileUrl);

            }

        }
    }


    /**
     * Builds the progress notification from the update_notifi_bar layout and posts it under
     * NOTIFI_ID; manager is assigned only here.
     */
    private  void initNotification(){
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context, context.getPackageName());
        nb.setNumber(10)
                .setTicker("通知内容", new RemoteViews(context.getPackageName(), R.layout.update_notifi_bar))
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setChannelId(context.getPackageName())
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setVibrate(new long[]{0})
                .setPriority(NotificationCompat.PRIORITY_LOW);

        notifi = nb.build();
        notifi.tickerText = context.getString(com.xg.hw.R.string.app_name) + "-开始下载";

        // 应用于消息的 contentView
        notifi.contentView = new RemoteViews(context.getPackageName(), R.layout.update_notifi_bar);

        // 设置显示 notification 的标题
        notifi.contentView.setTextViewText(R.id.content_view_text1, context.getString(com.xg.hw.R.string.app_name) + " - 文件下载中：[0%]");

        //设置点击后自动清除
        notifi.flags = notifi.flags | Notification.FLAG_AUTO_CANCEL;

        // 获取通知管理器
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later the notification needs a channel; its id is the package name,
        // matching setChannelId above, with low importance and vibration off.
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = new NotificationChannel(context.getPackageName(), context.getString(com.xg.hw.R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(false);
            notificationChannel.setVibrationPattern(new long[]{0});  //设置震动
            manager.createNotificationChannel(notificationChannel);
        }

        // 取代之前设置的 notification
        manager.notify(NOTIFI_ID, notifi);

    }

    /**
     * Receives DOWNLOAD_FILE_PROCESSING and DOWNLOAD_FILE_SUCCESS messages from the download
     * started in onPostExecute and runs them on this Handler's looper.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DownloadCallback.DOWNLOAD_FILE_PROCESSING:

                    // Messages that arrive after close, or before onPostExecute sets isUpdate, are
                    // ignored.
                    if (!isUpdate) {
                        return;
                    }

                    // msg.obj is a Float percent. Example: with lastPercent 42, a value of 42.4
                    // rounds to 42 and is dropped, while 42.6 rounds to 43 and is shown; while
                    // lastPercent is 0 the check is skipped, so repeated values still redraw.
                    int integerPercent = Math.round((Float) msg.obj);
                    if (lastPercent != 0 && lastPercent >= integerPercent) {
                        return;
                    }
                    lastPercent = integerPercent;


                    if (isCompulsoryRenewal) {
                        if (forcedUpdateDialog != null) {
                            forcedUpdateDialog.setProgress(lastPercent);
                        }
                    } else {
                        notifi.contentView.setTextViewText(R.id.content_view_text1, context.getString(com.xg.hw.R.string.app_name) + " - 文件下载中：[" + lastPercent + "%]");
                        notifi.contentView.setProgressBar(R.id.content_view_progress, 100, lastPercent, false);
                        manager.notify(NOTIFI_ID, notifi);
                    }

                    break;
                // msg.obj is the Uri of the finished file; it is turned into a path, installed,
                // and then the notification and update state are cleared.
                case DownloadCallback.DOWNLOAD_FILE_SUCCESS:

                    if (!isUpdate) {
                        return;
                    }

                    if (forcedUpdateDialog != null && forcedUpdateDialog.isShowing()) {
                        forcedUpdateDialog.cancel();
                        forcedUpdateDialog.dismiss();
                    }


                    //当前的通知栏必然是id==NOTIFI_ID的
                    Uri fileUri = (Uri) msg.obj;
                    String filePath = GlobalFunction.getRealFilePath2(context,fileUri);
                    installApkFile(context, filePath);

                    // In forced mode initNotification never ran and manager is null, so any
                    // exception from cancel is caught here.
                    try {
                        manager.cancel(NOTIFI_ID);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Unregisters the receiver, cancels the call and clears context, URL and
                    // isUpdate, so the next update must register again.
                    close();

                    break;

            }


        }

    };
    // 初始化自定义的强制更新的dialog
    private void initForcedUpdateDialog() {
        // Uses the current context, so registerDateTransReceiver must have set it before doCheck
        // runs in forced mode.
        forcedUpdateDialog = new ForcedUpdateDialog(context);
        forcedUpdateDialog.show();
    }

    /**
     * Opens the system installer for the APK: on Android N and later through a FileProvider
     * content Uri with authority package name + ".fileprovider", on older versions through a file
     * Uri.
     */
    private void installApkFile(Context context, String filePath) {
        File file = new File(filePath);
        Intent installIntent = new Intent(Intent.ACTION_VIEW);

        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.setAction(Intent.ACTION_VIEW);
        Uri uri=null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file);
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        }

        // Grants read and write access on the Uri to every activity that can handle the install
        // intent, so whichever installer opens can read the file.
        List<ResolveInfo> resInfoList=context.getPackageManager().queryIntentActivities(installIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        context.startActivity(installIntent);

        // The app process is killed 500 ms after the installer is launched, both for a stored file
        // and after a finished download.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finishAllActivityAndExit();
            }
        }, 500);

    }


    /**
     * Returns true only on Android O or later when installs from this app are allowed; below O it
     * always returns false.
     */
    private boolean isHasInstallPermissionWithO(Context context) {
        if (context == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.getPackageManager().canRequestPackageInstalls();
        }
        return false;

    }


    /**
     * The context must be an Activity, because the settings screen is started for a result with
     * REQUEST_CODE_APP_INSTALL.
     */
    private void startInstallPermissionSettingActivity(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE_APP_INSTALL);
    }




    //取消下载
    public void httpCancel() {
        // Resetting call to null is what lets goToDownloadApk start a new task afterwards.
        if (call != null) {
            call.cancel();
            call = null;
        }
    }


    //取消更新业务
    public void close() {
        // An IllegalArgumentException from a receiver that is already unregistered is caught, so
        // calling close twice does not throw.
        try{
            if (context != null) {
                context.unregisterReceiver(networkStateReceiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        httpCancel();
        context = null;
        downloadUrl = "";
        isUpdate = false;
    }

    // 结束应用进程
    protected void finishAllActivityAndExit() {


        android.os.Process.killProcess(android.os.Process.myPid());
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }


    /**
     * Reacts only when a download URL is stored; Wi‑Fi and mobile data are checked separately, and
     * if neither is connected the download is cancelled.
     */
    class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (TextUtils.equals(intent.getAction(), CONNECTIVITY_CHANGE_ACTION)) { //action是否是网络变化的action
                if (TextUtils.isEmpty(downloadUrl)) { //地址为空的情况下 不做操作
                    return;
                }

                boolean hasNetWork = false;

                ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                //wifi
                NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo.State wifiState = wifi != null ? wifi.getState() : null;
                if (NetworkInfo.State.CONNECTED == wifiState) {
                    hasNetWork = true;
                    // Only a change to Wi‑Fi restarts the download, so repeated broadcasts while
                    // on Wi‑Fi leave the running call alone.
                    if (!currNetworkState.equals("wifi_network")) {
                        currNetworkState = "wifi_network";  //wifi是活动网络 直接更新
                        httpCancel();
                        goToDownloadApk(downloadUrl);
                    }
                }

                //gprs
                NetworkInfo gprs = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (gprs != null) {
                    NetworkInfo.State gprsState = gprs.getState();
                    if (NetworkInfo.State.CONNECTED == gprsState) {
                        hasNetWork = true;

                        // On a change to mobile data the download is cancelled first, and the
                        // confirmation dialog appears only if an update has already started.
                        if (!currNetworkState.equals("gprs_network")) {
                            httpCancel();
                            //提示状态改变
                            currNetworkState = "gprs_network";  //gprs是活动网络

                            // 尚未开始更新时不提示
                            if (!isUpdate) {
                                return;
                            }

                            networkChangeDialog();
                        }
                    }
                }

                // With neither network connected the download is cancelled, and a later Wi‑Fi
                // change will restart it because the state no longer reads "wifi_network".
                if (!hasNetWork) {
                    httpCancel();
                    currNetworkState = "no_network";  //所有网络都不是活动网络
                }
            }

        }
    }

}
