// Stands in for the EZ camera SDK's entry point: the devices and their daily recordings come from /camera-cloud.json.
package com.videogo.openapi;

import android.app.Application;
import android.util.Log;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.cloud.Settings;

/**
 * Answers from the devices in Settings instead of asking the EZ cloud over the network as the SDK
 * does; recordings are a device's daily times repeated over its last daysWithRecords days, not
 * real files.
 */
public class EZOpenSDK {

    static final int ERROR_DEVICE_NOT_EXIST = 400404;
    private static final String TAG = "EZOpenSDK";
    private static EZOpenSDK sInstance;
    private static boolean sShowLog;
    private String mAccessToken;

    public static boolean initLib(Application application, String appKey) {
        sInstance = new EZOpenSDK();
        return true;
    }

    /** null until initLib */
    public static EZOpenSDK getInstance() {
        return sInstance;
    }

    public static void showSDKLog(boolean show) {
        sShowLog = show;
    }

    /**
     * Only stored here, and no call checks it, whereas the SDK's cloud requests depend on it.
     */
    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    /**
     * The EZDeviceInfo here carries only the serial, not the name, status and other fields the SDK
     * fills in.
     */
    public EZDeviceInfo getDeviceInfo(String deviceSerial) throws BaseException {
        return new EZDeviceInfo(device(deviceSerial).serial);
    }

    public EZPlayer createPlayer(String deviceSerial, int channelNo) {
        return new EZPlayer(Settings.device(deviceSerial));
    }

    /**
     * Only checks that the serial exists; the SDK changes the device's stream quality.
     */
    public boolean setVideoLevel(String deviceSerial, int channelNo, int videoLevel) throws BaseException {
        device(deviceSerial);
        return true;
    }

    public boolean controlPTZ(String deviceSerial, int channelNo, EZConstants.EZPTZCommand command,
                              EZConstants.EZPTZAction action, int speed) throws BaseException {
        device(deviceSerial);
        if (sShowLog) {
            Log.d(TAG, deviceSerial + " PTZ " + command + " " + action + " speed " + speed);
        }
        return true;
    }

    public List<EZDeviceRecordFile> searchRecordFileFromDevice(String deviceSerial, int channelNo,
                                                               Calendar startTime, Calendar endTime) throws BaseException {
        Settings.Device device = device(deviceSerial);
        List<EZDeviceRecordFile> files = new ArrayList<>();
        for (Calendar[] record : search(device.deviceRecords, device.daysWithRecords, startTime, endTime)) {
            EZDeviceRecordFile file = new EZDeviceRecordFile();
            file.setStartTime(record[0]);
            file.setStopTime(record[1]);
            files.add(file);
        }
        return files;
    }

    public List<EZCloudRecordFile> searchRecordFileFromCloud(String deviceSerial, int channelNo,
                                                             Calendar startTime, Calendar endTime) throws BaseException {
        Settings.Device device = device(deviceSerial);
        List<EZCloudRecordFile> files = new ArrayList<>();
        for (Calendar[] record : search(device.cloudRecords, device.daysWithRecords, startTime, endTime)) {
            EZCloudRecordFile file = new EZCloudRecordFile();
            file.setStartTime(record[0]);
            file.setStopTime(record[1]);
            files.add(file);
        }
        return files;
    }

    /** the device of the settings with this serial */
    private static Settings.Device device(String deviceSerial) throws BaseException {
        Settings.Device device = Settings.device(deviceSerial);
        if (device == null) {
            throw new BaseException("设备不存在", ERROR_DEVICE_NOT_EXIST);
        }
        return device;
    }

    /**
     * The recordings {start, stop} that overlap [startTime, endTime]: the daily times repeat on today and the
     * daysWithRecords-1 days before it.
     */
    static List<Calendar[]> search(List<List<String>> dailyTimes, int daysWithRecords, Calendar startTime,
                                   Calendar endTime) {
        List<Calendar[]> found = new ArrayList<>();
        Calendar lastDay = midnight(Calendar.getInstance());
        Calendar firstDay = midnight(Calendar.getInstance());
        firstDay.add(Calendar.DATE, 1 - daysWithRecords);
        for (Calendar day = midnight(startTime); !day.after(endTime) && !day.after(lastDay); day.add(Calendar.DATE, 1)) {
            if (day.before(firstDay)) {
                continue;
            }
            for (List<String> times : dailyTimes) {
                Calendar start = at(day, times.get(0));
                Calendar stop = at(day, times.get(1));
                if (start.before(endTime) && stop.after(startTime)) {
                    found.add(new Calendar[]{start, stop});
                }
            }
        }
        return found;
    }

    private static Calendar midnight(Calendar time) {
        return at(time, "00:00:00");
    }

    private static Calendar at(Calendar day, String time) {
        String[] hms = time.split(":");
        Calendar calendar = (Calendar) day.clone();
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(hms[1]));
        calendar.set(Calendar.SECOND, Integer.parseInt(hms[2]));
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
