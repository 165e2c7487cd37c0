package com.dordatia.operator.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Listens for connectivity changes and passes the new state on to the open activities as the
 * "STATUS_ACTION" broadcast with the boolean extra "STATUS_KEY" (true when connected), which
 * BaseActivity turns into netStatusChanged.
 */
public class NetWorkStateReceiver extends BroadcastReceiver {
    public static final String STATUS_ACTION = "STATUS_ACTION";
    public static final String STATUS_KEY = "STATUS_KEY";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        Intent status = new Intent(STATUS_ACTION);
        status.setPackage(context.getPackageName());
        status.putExtra(STATUS_KEY, isConnected(context));
        context.sendBroadcast(status);
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
