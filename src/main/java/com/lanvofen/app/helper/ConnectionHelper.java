/*
 * Singleton that answers connectivity questions from the system ConnectivityManager, using the
 * Context given to init, which must be called before either query. isReachable checks the
 * capabilities of the active network, while getConnectionType reads the older NetworkInfo type of
 * the active network.
 */
package com.lanvofen.app.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.net.HttpURLConnection;

public class ConnectionHelper {
    private static ConnectionHelper instance;
    private Context context;

    private static String HOST = "https://google.de";
    private static int RESPONSE_OK = HttpURLConnection.HTTP_OK;

    private static int TIME_OUT = 10000; // 10 Seconds
    // 1 second = 1000 milliseconds, 1 minute = 60*1000ms

    public static ConnectionHelper getInstance() {
        if (instance == null) {
            instance = new ConnectionHelper();
        }
        return instance;
    }

    private ConnectionHelper() {
    }

    public void init(Context context) {
        this.context = context;
    }

    /**
     * True only when there is an active network whose capabilities list Wi-Fi or cellular
     * transport; no active network, no capabilities, or another transport such as Ethernet gives
     * false. No request is sent, so this reports the kind of link, not that any host answers.
     */
    public boolean isReachable() {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivityManager.getActiveNetwork();
        if (network != null) {

            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);

            if (networkCapabilities != null) {
                return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            }

        }

        return false;
    }

    /**
     * Returns ConnectivityManager.TYPE_WIFI for a connected Wi-Fi network, TYPE_MOBILE for a
     * connected mobile network, and -1 otherwise, including when there is no active network.
     */
    public int getConnectionType() {

        int result =  -1;
        NetworkInfo networkInfo = getNetworkInfo();

        boolean isConnected = networkInfo != null && networkInfo.isConnected();

        if(isConnected && networkInfo.getType() == ConnectivityManager.TYPE_WIFI){

            result =  ConnectivityManager.TYPE_WIFI;

        } else if(isConnected && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE){

            result =  ConnectivityManager.TYPE_MOBILE;
        }

        return result;
    }

    /**
     * Returns null when there is no active network, which getConnectionType treats as not
     * connected.
     */
    private NetworkInfo getNetworkInfo(){

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

}
