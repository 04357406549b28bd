/*
 * Lists the recordings of one day for a device channel, from device storage or cloud storage, and
 * reports a tapped recording to the host activity. Each search runs on a new thread against
 * EZOpenSDK and posts its result to the main thread. A counter marks the newest search, so results
 * from older, slower searches are dropped. mRecordFiles and the adapter are filled in step, so a
 * list position points to the same file in both. The host must implement OnBackPlayFileSelected,
 * which also hears about day changes.
 */
package com.fentero.cameraplugin.ui.activity.backplay;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fentero.cameraplugin.R;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Description  某一天的录像列表（设备存储/云存储）
 */
public class BackPlayFragment extends Fragment {
    /**
     * Bundle keys for the arguments written in newInstance and read in onCreateView.
     */
    private static final String ARG_DEVICE_SERIAL = "device_serial";
    private static final String ARG_CHANNEL_NO = "channel_no";
    private static final String ARG_DATE = "date";

    private String mDeviceSerial;
    private int mChannelNo;
    // 查询日期，毫秒
    private long mDate;
    // 是否查询云存储
    private boolean isCloud;
    // 查询序号，只显示最后一次查询的结果
    private int mSearchNo;
    // 当前列表的录像文件
    private final List<Object> mRecordFiles = new ArrayList<>();
    /**
     * Holds only the display strings; the files themselves stay in mRecordFiles at the same
     * positions.
     */
    private ArrayAdapter<String> mAdapter;
    private TextView mDateTv;
    private OnBackPlayFileSelected mOnBackPlayFileSelected;
    /**
     * Lets search threads hand their results to the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * @param date 查询日期（毫秒），0为今天
     */
    public static BackPlayFragment newInstance(String deviceSerial, int channelNo, long date) {
        // Values go into the arguments Bundle so a fragment recreated by the system gets them
        // again.
        BackPlayFragment fragment = new BackPlayFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DEVICE_SERIAL, deviceSerial);
        args.putInt(ARG_CHANNEL_NO, channelNo);
        args.putLong(ARG_DATE, date);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement
        // OnBackPlayFileSelected.
        mOnBackPlayFileSelected = (OnBackPlayFileSelected) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_back_play, container, false);
        mDeviceSerial = getArguments().getString(ARG_DEVICE_SERIAL);
        mChannelNo = getArguments().getInt(ARG_CHANNEL_NO);
        mDate = getArguments().getLong(ARG_DATE);
        // A date of 0 becomes the current time, so the list shows today.
        if (mDate == 0) {
            mDate = System.currentTimeMillis();
        }
        mDateTv = view.findViewById(R.id.backplay_id_date_tv);
        ListView listView = view.findViewById(R.id.backplay_id_record_lv);
        mAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        listView.setAdapter(mAdapter);
        // The position indexes mRecordFiles; anything not an EZDeviceRecordFile is taken as a
        // cloud file.
        listView.setOnItemClickListener((parent, v, position, id) -> {
            Object file = mRecordFiles.get(position);
            if (file instanceof EZDeviceRecordFile) {
                mOnBackPlayFileSelected.onLocalBackFileSelected((EZDeviceRecordFile) file);
            } else {
                mOnBackPlayFileSelected.onCloudBackFileSelected((EZCloudRecordFile) file);
            }
        });
        // 设备存储/云存储切换
        ((RadioGroup) view.findViewById(R.id.backplay_id_type_rg)).setOnCheckedChangeListener((group, checkedId) -> {
            // Any checked button other than the cloud one selects device storage.
            isCloud = checkedId == R.id.backplay_id_cloud_rb;
            searchRecordFiles();
        });
        // 前一天/后一天
        view.findViewById(R.id.backplay_id_prev_day_btn).setOnClickListener(v -> selectOtherDay(-1));
        view.findViewById(R.id.backplay_id_next_day_btn).setOnClickListener(v -> selectOtherDay(1));
        // The first search runs with device storage, since isCloud starts false.
        searchRecordFiles();
        return view;
    }

    /**
     * Calendar rolls over months and years, so the last day of a month plus one gives the first of
     * the next; the host is told before the new search starts.
     */
    private void selectOtherDay(int days) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(mDate);
        date.add(Calendar.DAY_OF_MONTH, days);
        mDate = date.getTimeInMillis();
        mOnBackPlayFileSelected.onSelectOtherDay();
        searchRecordFiles();
    }

    /**
     * 在子线程查询当天的录像
     */
    private void searchRecordFiles() {
        // Copied so the thread uses this search's settings even if the user switches storage type
        // meanwhile.
        final boolean cloud = isCloud;
        // Pre-increment gives every search a new number; only the newest equals mSearchNo.
        final int searchNo = ++mSearchNo;
        final Calendar startTime = Calendar.getInstance();
        startTime.setTimeInMillis(mDate);
        // Truncating to midnight makes a date at 14:30:15 search from 00:00:00.000 of that day.
        startTime.set(Calendar.HOUR_OF_DAY, 0);
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);
        final Calendar endTime = (Calendar) startTime.clone();
        endTime.add(Calendar.DAY_OF_MONTH, 1);
        // The range ends one second before the next midnight, at 23:59:59.000.
        endTime.add(Calendar.SECOND, -1);
        mDateTv.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(startTime.getTime()));
        // Cleared at once so rows of the previous day or type cannot be tapped while the new
        // search runs.
        mRecordFiles.clear();
        mAdapter.clear();
        new Thread(() -> {
            try {
                List<?> files = cloud
                        ? EZOpenSDK.getInstance().searchRecordFileFromCloud(mDeviceSerial, mChannelNo, startTime, endTime)
                        : EZOpenSDK.getInstance().searchRecordFileFromDevice(mDeviceSerial, mChannelNo, startTime, endTime);
                // Posted with its number; showRecordFiles decides whether it is still wanted.
                mHandler.post(() -> showRecordFiles(searchNo, files));
            } catch (BaseException e) {
                // On failure the list stays empty and only the message is shown.
                mHandler.post(() -> toast("查询录像失败：" + e.getMessage()));
            }
        }).start();
    }

    private void showRecordFiles(int searchNo, List<?> files) {
        // Drops the result if the fragment is detached or a newer search started: if searches 3
        // and 4 run and 3 returns last, mSearchNo is 4 and 3 is ignored.
        if (!isAdded() || searchNo != mSearchNo) {
            return;
        }
        // A null or empty result leaves the list empty and shows a toast.
        if (files == null || files.isEmpty()) {
            toast("该日期没有录像");
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        // Each file is listed as its start and stop times, like "08:00:00 - 08:15:30".
        for (Object file : files) {
            Calendar start, stop;
            if (file instanceof EZDeviceRecordFile) {
                start = ((EZDeviceRecordFile) file).getStartTime();
                stop = ((EZDeviceRecordFile) file).getStopTime();
            } else {
                start = ((EZCloudRecordFile) file).getStartTime();
                stop = ((EZCloudRecordFile) file).getStopTime();
            }
            // The file and its row are added together so positions stay aligned for the click
            // handler.
            mRecordFiles.add(file);
            mAdapter.add(format.format(start.getTime()) + " - " + format.format(stop.getTime()));
        }
    }

    private void toast(String msg) {
        // Posted toasts can arrive after the fragment is detached, when getContext returns null.
        if (isAdded()) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }
}
