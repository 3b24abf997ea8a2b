/*
 * Shows the latest fix, its address and the GPS state, and starts the background location service.
 * onCreate binds the views and registers on EventBus. It starts TerminalService at once if every
 * permission is already held, or after the user grants all of them. Each LocationEvent refreshes
 * the fields and sends the coordinates to FetchAddressIntentService, whose answer comes back
 * through mAddressReceiver. ProviderStatus events switch the GPS line.
 */
package com.dormetix.elocation.home;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.TextView;

import com.dormetix.elocation.R;
import com.dormetix.elocation.event.LocationEvent;
import com.dormetix.elocation.event.ProviderStatus;
import com.dormetix.elocation.service.FetchAddressIntentService;
import com.dormetix.elocation.service.TerminalService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 描述：主界面，申请权限后启动定位服务，显示最新定位信息、地址和GPS状态
 */
public class HomeActivity extends Activity {

    /**
     * Every one of these must be granted before the service starts; only the missing ones are
     * asked for.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private TextView mGpsView;
    private TextView mLatitudeView;
    private TextView mLongitudeView;
    private TextView mSpeedView;
    private TextView mMileageView;
    private TextView mTimeView;
    private TextView mAddressView;

    /**
     * 接收地址解析结果
     */
    private final ResultReceiver mAddressReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        // Runs on the main thread because the receiver's handler is bound to the main looper, so
        // setting the view here is allowed. The address arrives under the key address_result.
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            mAddressView.setText(getString(R.string.home_address, resultData.getString("address_result")));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mGpsView = findViewById(R.id.tv_gps);
        mLatitudeView = findViewById(R.id.tv_latitude);
        mLongitudeView = findViewById(R.id.tv_longitude);
        mSpeedView = findViewById(R.id.tv_speed);
        mMileageView = findViewById(R.id.tv_mileage);
        mTimeView = findViewById(R.id.tv_time);
        mAddressView = findViewById(R.id.tv_address);
        // Registered here and unregistered in onDestroy, so the bus keeps no reference to a
        // destroyed activity.
        EventBus.getDefault().register(this);

        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            startTerminalService();
        } else {
            // In this branch the service is started later, from onRequestPermissionsResult.
            requestPermissions(missing.toArray(new String[0]), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A single denied permission returns early, so the service starts only when every
        // requested permission was granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        startTerminalService();
    }

    private void startTerminalService() {
        Intent intent = new Intent(this, TerminalService.class);
        // On Android O and later startForegroundService is used. That obliges TerminalService to
        // call startForeground shortly after it starts, or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * 最新定位信息，并请求其地址
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocation(LocationEvent event) {
        mLatitudeView.setText(getString(R.string.home_latitude, String.valueOf(event.getLatitude())));
        mLongitudeView.setText(getString(R.string.home_longitude, String.valueOf(event.getLongitude())));
        // Converts meters per second to km/h, and meters to km in the next line: a speed of 10 and
        // a mileage of 12345 show as 36 and 12.345.
        mSpeedView.setText(getString(R.string.home_speed, event.getSpeed() * 3.6f));
        mMileageView.setText(getString(R.string.home_mileage, event.getMileage() / 1000f));
        mTimeView.setText(getString(R.string.home_time,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(event.getTime()))));

        // Every fix starts another address lookup; the reply lands on mAddressReceiver, not on
        // this method.
        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra("latitude", event.getLatitude());
        intent.putExtra("longitude", event.getLongitude());
        intent.putExtra("receiver", mAddressReceiver);
        startService(intent);
    }

    /**
     * GPS状态：0 关闭，2 开启
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProviderStatus(ProviderStatus status) {
        // Only 0 shows GPS as off; any other status value, not just 2, shows it as on.
        mGpsView.setText(status.getStatus() == 0 ? R.string.home_gps_off : R.string.home_gps_on);
    }
}
