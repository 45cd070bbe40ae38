/*
 * Collapses an Android NetworkInfo into one of three coarse network categories, each carrying a
 * lowercase name that toString returns.
 */
package com.ixvevo.android.discover.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Coarse network type. Additionally, an internal string is kept reflecting the JS property name
 * of this type.
 */
public enum NetworkType {

    UNKNOWN			("unknown"),
    MOBILE			("mobile"),
    WIFI			("wifi");

    /**
     * Set once by the constructor from the enum constant's argument.
     */
    String _jsName;
    NetworkType(String name){
        _jsName = name;
    }

    /**
     * Overridden so string conversion yields the lowercase name, for example "wifi" for WIFI
     * rather than the constant name.
     */
    public String toString(){
        return _jsName;
    }

    public static NetworkType getNetworkType(NetworkInfo networkInfo) {
        NetworkType rtn;
        // A null NetworkInfo, meaning no active network, maps to UNKNOWN.
        if (networkInfo == null) {
            rtn = UNKNOWN;
        } else {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    rtn = MOBILE;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                // WiMAX is grouped with Wi-Fi rather than with mobile.
                case ConnectivityManager.TYPE_WIMAX:
                    rtn = WIFI;
                    break;
                // Any other connection type, such as TYPE_ETHERNET, falls through to UNKNOWN.
                default:
                    rtn = UNKNOWN;
                    break;
            }
        }
        return rtn;
    }
}
