/*
 * Turns each connectivity broadcast into a NetworkEvent on the default EventBus. The event carries
 * true only when an active network exists and reports itself connected; no active network, or one
 * that is still connecting, gives false.
 */
package com.dormetix.elocation.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dormetix.elocation.event.NetworkEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 描述：网络变化广播，发出 NetworkEvent
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        EventBus.getDefault().post(new NetworkEvent(info != null && info.isConnected()));
    }
}
