/*
 * Logs whether the device has a connected network each time a broadcast arrives, by reading the
 * active network from the connectivity service; it only writes debug logs.
 */
package com.ixretec.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixretec.android.log.Logger;

public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = manager.getActiveNetworkInfo();
        // A null active network and one that exists but is not connected both log as disabled.
        if(netInfo != null && netInfo.isConnected()) {
            Logger.d("network enabled, netInfo [%s]", netInfo.toString());
        } else {
            Logger.d("network disabled");
        }
    }
}
