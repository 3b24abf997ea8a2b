/*
 * Long-running foreground service that collects GPS fixes, filters them in groups, and reports
 * accepted positions to a server over a NettyClient connection. onStartCommand loads ConfigInfo,
 * starts location updates and connects. EventBus events then drive the protocol: connect,
 * register, authenticate with the returned token, then send heartbeats and uploads. Uploads are
 * sent only while connected and authenticated; otherwise they go to LocationRepository. After a
 * successful authentication the cache is replayed. mAuthCode and mUploading are shared between the
 * EventBus handlers and the location listener, and they decide whether an upload is sent or
 * cached.
 */
package com.dormetix.elocation.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dormetix.elocation.R;
import com.dormetix.elocation.connect.NettyClient;
import com.dormetix.elocation.event.ConnectionEvent;
import com.dormetix.elocation.event.HeartbeatEvent;
import com.dormetix.elocation.event.LocationEvent;
import com.dormetix.elocation.event.NetworkEvent;
import com.dormetix.elocation.event.ProviderStatus;
import com.dormetix.elocation.home.HomeActivity;
import com.dormetix.elocation.local.LocationRepository;
import com.dormetix.elocation.local.config.ConfigFile;
import com.dormetix.elocation.local.config.ConfigInfo;
import com.dormetix.elocation.local.config.ConfigRepository;
import com.dormetix.elocation.protocol.TerminalRequest;
import com.dormetix.elocation.protocol.entity.receive.RegisterRespMsg;
import com.dormetix.elocation.protocol.entity.receive.ServerCommonRespMsg;
import com.dormetix.elocation.protocol.entity.receive.TextMsgIssuedRespMsg;
import com.dormetix.elocation.receiver.NetworkChangeReceiver;
import com.dormetix.elocation.util.GpsUtils;
import com.dormetix.elocation.util.Logger;
import com.dormetix.elocation.util.ToastUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TerminalService extends Service {

    private NettyClient mNettyClient;
    private TerminalRequest mTerminalRequest;
    private MediaPlayer mMediaPlayer;
    private ConfigInfo mConfigInfo;
    private NetworkChangeReceiver mNetworkChangeReceiver;
    /**
     * Token from a successful registration. It is non-null only between registration and a failed
     * authentication or a closed connection, and it gates both heartbeats and live uploads.
     */
    private String mAuthCode;
    /**
     * True while supplementLocalData replays cached points. During that time new points are cached
     * instead of sent.
     */
    private boolean mUploading = false;
    private int mSatellitesNum = 0;  //可用卫星数目


    /**
     * 卫星状态监听回调
     */
    GpsStatus.Listener gpsStatusListener = (eventType) -> {
        // On each satellite-status event the count of satellites with a positive signal-to-noise
        // ratio is recomputed. It is attached to every uploaded LocationEvent.
        switch (eventType) {

            case GpsStatus.GPS_EVENT_SATELLITE_STATUS: // 包含了卫星数目等信息
                try {
                    GpsStatus status = GpsUtils.getLocationManager().getGpsStatus(null);
                    int maxSatellite = status.getMaxSatellites();
                    int count = 0;
                    Iterator<GpsSatellite> iters = status.getSatellites().iterator();
                    // Iteration ends when the satellites run out or the count passes
                    // getMaxSatellites().
                    while (iters.hasNext() && count <= maxSatellite) {
                        float snr = iters.next().getSnr();
                        if (snr > 0.0f) {
                            count++;
                        }
                    }
                    mSatellitesNum = count;  //更新可用卫星数目
                } catch (SecurityException e) {
                    Logger.e("TerminalService", "GPS权限未获取");
                }
                break;
        }
    };

    /**
     * 位置监听回调
     */

    LocationListener mLocationListener = new LocationListener() {

        // Current group of raw fixes, at most ten. The group is cleared when it fills and again
        // after every upload.
        List<Location> gpsLocations = new ArrayList<>(maxLocationNum);

        // Fix time, in milliseconds, of the last uploaded point; 0 makes the first candidate pass
        // the interval check.
        long lastUploadTime = 0;

        // Last accepted point and reference for distances. It stays null until the first full
        // group of ten has been checked, so the first ten fixes upload nothing.
        Location lastLocation;

        LocationEvent event;

        private static final int maxLocationNum = 10;

        private final int initAccuracyThresholdUp = 40;

        // Per-group counters filled by validateLocation and read by isLocationValid. They are
        // reset at the start of every check.
        private int stopCount = 0;

        private int rect5Count = 0;
        private int rect30Count = 0;
        private int rect100Count = 0;
        private int notCheckUpCount = 0;

        @Override
        public void onLocationChanged(Location location) {
            Logger.d("TerminalService","lon: " + location.getLongitude() + " lat: " + location.getLatitude() + " speed: " + location.getSpeed());

            // The group is judged only when it is full. The eleventh fix triggers the check of the
            // first ten and then starts the next group. If the check fails, the kept point takes
            // the new fix's time, so upload's interval test is measured against the newest fix's
            // clock.
            if (gpsLocations.size() == maxLocationNum) {
                if (!validateLocation(location)) {
                    Logger.d("TerminalService","未找到合适的点");
                    // 未找到合适的点，从新开始一组
                    lastLocation.setTime(location.getTime());
                }
                gpsLocations.clear();

            }
            gpsLocations.add(location);
            // What is uploaded is the last accepted point, not the fix just received.
            upload(lastLocation);
        }

        /**
         * 算法过滤点，找到最合适的点
         *
         * @return 当前点是否可用
         */
        private boolean validateLocation(Location location) {
            // 第一个点
            float minDistance = 0;  //最小距离
            Location minDistancePoint = null;  //距离上一个点最近的点
            // The very first check only records the point and accepts it.
            stopCount = rect5Count = rect30Count = rect100Count = notCheckUpCount = 0;  //每组重新计数

            if (lastLocation == null) {
                lastLocation = location;
                return true;
            }

            for (Location loc : gpsLocations) {
                // 过滤机制算上一个点?
                if (minDistancePoint == null) {
                    // The candidate starts as the group's first point with a distance of 0. If no
                    // later point qualifies, that point and 0 are what isLocationValid receives.
                    minDistancePoint = loc;
                }

                // The reference point itself is skipped so it is not counted against itself.
                if (loc == lastLocation) {
                    continue;
                }
                // 如果当前设备是gps上传精度设置为40
                // 如果不是gps上传精度设置60
                int accuracyThresholdUp = adjustAccuracyThresholdUp(loc);
                /**
                 * 如果这个点速度为0，或者速度大于0但是精度小于当前精度阈值，则在卡串累计计数加1
                 */
                if (loc.getSpeed() <= 0 || (loc.getSpeed() > 0 && loc.getAccuracy() > accuracyThresholdUp)) {
                    // A point counts as stopped if it does not move, or if it moves with accuracy
                    // worse than 40 m on GPS or 60 m otherwise.
                    stopCount++;
                }
                //计算距离
                float distanceFromLastPoint = loc.distanceTo(lastLocation);

                // Distance bands are exclusive: over 100 m, over 30 m, then over 5 m. Only points
                // with accuracy under 30 m are counted in a band. Within a band, a point replaces
                // the candidate if its accuracy is no worse than the reference point's. The
                // candidate is therefore the latest such point in the group, not necessarily the
                // nearest.
                if (distanceFromLastPoint > 100) {
                    notCheckUpCount++;
                    if (loc.getAccuracy() < 30) {
                        rect100Count++;
                        if (loc.getAccuracy() <= lastLocation.getAccuracy()) {
                            minDistancePoint = loc;
                            minDistance = distanceFromLastPoint;
                        }
                    }
                } else if (distanceFromLastPoint > 30 && loc.getAccuracy() < 30) {
                    rect30Count++;
                    if (loc.getAccuracy() <= lastLocation.getAccuracy()) {
                        minDistancePoint = loc;
                        minDistance = distanceFromLastPoint;
                    }
                } else if (distanceFromLastPoint > 5 && loc.getAccuracy() < 30) {
                    rect5Count++;
                    if (loc.getAccuracy() <= lastLocation.getAccuracy()) {
                        minDistancePoint = loc;
                        minDistance = distanceFromLastPoint;
                    }

                }
            }

            // Accepting the candidate also moves lastLocation and adds its distance to the stored
            // mileage.
            return isLocationValid(minDistancePoint, minDistance);
        }

        /**
         * 判断最小点能不能用
         *
         * @param location 最小点
         * @return 最小点能用？
         */
        private boolean isLocationValid(Location location, float distance) {
            Logger.d("TerminalService","5m: " + rect5Count + " 30m: " + rect30Count + " 100m: " + rect100Count + " stop: " + stopCount);
            //比率阈值
            double ratio_5 = gpsLocations.size() * 0.5;
            double ratio_8 = gpsLocations.size() * 0.8;
            if ((stopCount <= ratio_5 && rect30Count >= ratio_5)
                    || rect100Count > ratio_8
                    || (notCheckUpCount == gpsLocations.size() && rect100Count >= ratio_5)
                    || (stopCount <= ratio_5 && rect100Count >= ratio_5)
                    || (stopCount <= ratio_5 && rect5Count >= ratio_5)) {
                lastLocation = location;
                // Mileage accumulates in mConfigInfo and is persisted by upload through
                // ConfigRepository.saveConfigInfo.
                float mileage = distance + mConfigInfo.getMileage();
                mConfigInfo.setMileage(mileage);
                return true;
            }
            return false;
        }

        private int adjustAccuracyThresholdUp(Location location) {
            int accuracyThresholdUp;
            String provider = location.getProvider();
            // Fixes from any provider other than GPS get a looser 60 m threshold.
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                accuracyThresholdUp = initAccuracyThresholdUp; //当前设备为gps定位
            } else {
                accuracyThresholdUp = initAccuracyThresholdUp + 20; //当前设备为网络定位(gps信号差)
            }
            return accuracyThresholdUp;
        }

        /**
         * 上传到服务器
         */
        private void upload(Location l) {
            //时间间隔到了再上传
            if (null == l || l.getTime() - lastUploadTime < mConfigInfo.getInterval() * 1000) {
                // getInterval() is multiplied by 1000 to compare with millisecond fix times. With
                // an interval of 10, a point must be at least 10000 ms newer than the last upload.
                return;
            }
            long currentTime = l.getTime();
            event = new LocationEvent();
            event.setLongitude(l.getLongitude());
            event.setLatitude(l.getLatitude());
            event.setElevation((int) l.getAltitude());
            event.setTime(l.getTime());
            event.setSpeed(l.getSpeed());
            event.setDirection(l.getBearing());
            event.setAccuracy(l.getAccuracy());
            event.setMileage(mConfigInfo.getMileage());
            event.setSatellitesCount(mSatellitesNum);

            // The event is posted on EventBus for other subscribers before it is sent or cached.
            EventBus.getDefault().post(event);
            //上传到服务器
            uploadLocation(event);

            // 更新时间
            lastUploadTime = currentTime;

            // The config is saved after each upload so accumulated mileage survives a restart.
            // Clearing the group afterwards restarts collection from the uploaded point.
            ConfigRepository.saveConfigInfo(mConfigInfo);
            // for循环的时候不能随便改size
            gpsLocations.clear();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        // ProviderStatus 2 is posted when the provider is enabled, and 0 when it is disabled.
        @Override
        public void onProviderEnabled(String provider) {
            /**
             * 定位状态回调 (可能)
             * 开启定位
             */
            EventBus.getDefault().post(new ProviderStatus(2));
        }

        @Override
        public void onProviderDisabled(String provider) {
            /**
             * 关闭定位
             */
            EventBus.getDefault().post(new ProviderStatus(0));

        }
    };


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is controlled only through start and stop.
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("TerminalService", "onCreate: 服务已启动");
        // Going foreground comes first, then EventBus registration, before any network events can
        // arrive.
        setNotification();
        EventBus.getDefault().register(this);
        registerNetworkChangeReceiver();
        startMuteMusicPlayer();
    }

    /**
     * 播放无声音乐,保持进程优先级
     */
    private void startMuteMusicPlayer() {
        // The player plays the R.raw.mute resource in an endless loop until onDestroy stops it.
        mMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.mute);
        //不停循环
        mMediaPlayer.setLooping(true);
        mMediaPlayer.start();
    }

    private void setNotification() {
        String channelId = "default";
        // Channels exist only from Android O. On older versions the "default" id is passed to the
        // builder unused.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            channelId = createNotificationChannel(channelId, "defaultChannel");
        }
        Intent intent = new Intent(this, HomeActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setContentTitle("终端定位")
                .setContentText("正在定位...")
                .setSmallIcon(R.drawable.locationing)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setContentIntent(pendingIntent);
        // Notification id 1 keeps the service in the foreground; tapping it opens HomeActivity.
        startForeground(1, builder.build());
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName) {
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // If the NotificationManager is unavailable an empty channel id is returned and no channel
        // is created.
        if (null == service) {
            return "";
        } else {
            service.createNotificationChannel(chan);
        }
        return channelId;
    }

    /**
     * 注册网络变化监听
     */
    private void registerNetworkChangeReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetworkChangeReceiver = new NetworkChangeReceiver();
        registerReceiver(mNetworkChangeReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A disabled GPS only produces a toast; setup continues regardless.
        if (!GpsUtils.isOpenGps()) {
            ToastUtils.showShort(this, getString(R.string.gps_is_not_open));
        }
        // Without the ELocation_custom.ini file nothing is started: no location updates, no
        // client, no connection.
        if (!ConfigFile.checkConfig("ELocation_custom.ini")) {
            ToastUtils.showShort(this, getString(R.string.missing_config_file));
        } else {
            mConfigInfo = ConfigRepository.getConfigInfo();
            if (mConfigInfo != null) {
                startLocation();
                mNettyClient = NettyClient.getInstance();
                mTerminalRequest = new TerminalRequest(mNettyClient, mConfigInfo);
                mNettyClient.connect(mConfigInfo.getServerHost(), mConfigInfo.getServerPort());
            }
        }
        // START_STICKY asks the system to recreate the service if it is killed. This runs
        // onStartCommand again and therefore reconnects.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Location updates stop first so no new upload reaches a closed client.
        stopLocation();
        if (mNettyClient != null) {
            mNettyClient.close();
        }
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // This mirrors registerNetworkChangeReceiver in onCreate.
        unregisterNetworkChangeReceiver(mNetworkChangeReceiver);
        EventBus.getDefault().unregister(this);
        Log.i("TerminalService", "onDestroy: 服务已关闭");

    }

    private void unregisterNetworkChangeReceiver(BroadcastReceiver networkChangeReceiver) {
        unregisterReceiver(networkChangeReceiver);
    }


    /**
     * 网络变化事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkChange(NetworkEvent event) {
        // Requires onStartCommand to have created mNettyClient and loaded mConfigInfo. When the
        // network returns it reconnects only if not already connected; when the network is lost
        // the client is shut down.
        if (event.isEnable()) {
            if (!mNettyClient.isConnect()) {
                Log.i("TerminalService", "onNetworkChange: ");
                mNettyClient.connect(mConfigInfo.getServerHost(), mConfigInfo.getServerPort());
            }
        } else {
            mNettyClient.shutdown();
        }
    }

    /**
     * 连接状态信息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectChange(ConnectionEvent event) {
        // State 0 means connected and starts registration. State 1 only reports a failure. State 2
        // clears the token, so heartbeats stop and uploads fall back to the cache until
        // authentication succeeds again.
        switch (event.getState()) {
            case 0:
                ToastUtils.showShort(getApplicationContext(), R.string.connect_success);
                mTerminalRequest.onTerminalRegister();
                break;
            case 1:
                Logger.w("TerminalService","onConnectChange: fail");
                ToastUtils.showShort(getApplicationContext(), R.string.connect_fail_message);
                break;
            case 2:
                ToastUtils.showShort(this, R.string.connect_closed);
                mAuthCode = null;
                break;
            default:
        }
    }

    /**
     * 连接超时事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSendHeart(HeartbeatEvent event) {
        switch (event.getState()) {
            case WRITER_IDLE:
                // Heartbeats are sent on writer idle only after registration has produced a token.
                if (mAuthCode != null) {
                    mTerminalRequest.onHeartbeat();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 终端注册结果
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRegisterResult(RegisterRespMsg msg) {
        switch (msg.getReplyCode()) {
            case 0:
                // Registration code 0 stores the token and immediately authenticates with it;
                // codes 1 to 4 only show a toast.
                mAuthCode = msg.getReplyToken();
                mTerminalRequest.onTerminalAuth(mAuthCode);
                break;
            case 1:
                ToastUtils.showShort(getApplicationContext(), R.string.register_car_already_registered);
                break;
            case 2:
                ToastUtils.showShort(getApplicationContext(), R.string.register_car_not_fount);
                break;
            case 3:
                ToastUtils.showShort(getApplicationContext(), R.string.register_terminal_already_registered);
                break;
            case 4:
                ToastUtils.showShort(getApplicationContext(), R.string.register_terminal_not_fount);
                break;
            default:
                break;
        }
    }

    /**
     * 下发语音播报
     *
     * @param msg 语音播报信息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTextMsgIssuedResult(TextMsgIssuedRespMsg msg) {
        Logger.i("TerminalService","语音播报信息：" + msg.getTextMsg());
    }

    /**
     * 终端鉴权结果
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServerCommonResult(ServerCommonRespMsg msg) {
        // Only replies whose ID is 0x0102 are handled, and they are treated as the authentication
        // outcome; other replies are ignored.
        if (msg.getReplyId() == 0x0102) {
            authResult(msg.getReplyCode());
        }
    }

    private void authResult(int replyCode) {
        switch (replyCode) {
            case 0:
                ToastUtils.showShort(getApplicationContext(), R.string.auth_success);
                //补发缓存信息
                supplementLocalData();
                // Success returns early and keeps mAuthCode. Every other code falls through to
                // clear it, so uploads stay cached.
                return;
            case 1:
                ToastUtils.showLong(getApplicationContext(), R.string.auth_fail);
                break;
            case 2:
                ToastUtils.showLong(getApplicationContext(), R.string.msg_error);
                break;
            case 3:
                ToastUtils.showLong(getApplicationContext(), R.string.unsupported);
                break;
            default:
                break;
        }
        mAuthCode = null;
    }


    /**
     * 开始定位
     */
    private void startLocation() {
        // The satellite callback and the location listener are registered together with GpsUtils,
        // and stopLocation unregisters both.
        GpsUtils.registerSatelliteCallback(gpsStatusListener); //注册卫星callback
        GpsUtils.startLocation(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener);
    }

    /**
     * 停止定位
     */
    private void stopLocation() {
        GpsUtils.unregisterSatelliteCallback(gpsStatusListener);
        GpsUtils.stopLocation(mLocationListener);
    }

    /**
     * 上传位置信息
     */
    private void uploadLocation(LocationEvent event) {
        //检测连接
        if (mNettyClient.isConnect() && mAuthCode != null) {
            //正在补发
            if (mUploading) {
                // A point arriving during a replay is cached, so it is sent after the older cached
                // points instead of ahead of them.
                LocationRepository.getInstance().addData(event);
            } else {
                mTerminalRequest.onLocationUpload(event);
            }
        } else {
            // A point is cached whenever the client is disconnected or not yet authenticated.
            LocationRepository.getInstance().addData(event);
        }
    }

    /**
     * 补发缓存数据
     */
    private void supplementLocalData() {
        // The cache is read once, so points cached during this loop wait for a later replay.
        List<LocationEvent> locations = LocationRepository.getInstance().queryAllData();
        Logger.i("TerminalService","总数据条目：" + locations.size());
        mUploading = true;
        if (locations.size() > 0) {
            for (LocationEvent event : locations) {
                // Each point is deleted from the cache only after it is handed to
                // onLocationUpload. If the connection drops, the loop returns before mUploading is
                // reset, so new points keep being cached until a later replay finishes.
                if (NettyClient.getInstance().isConnect()) {
                    mTerminalRequest.onLocationUpload(event);
                    LocationRepository.getInstance().deleteData(event);
                } else {
                    //连接断开，终止补发
                    return;
                }
            }
        }
        // Reached only when every queried point was sent, so live uploads resume.
        mUploading = false;
    }

}
