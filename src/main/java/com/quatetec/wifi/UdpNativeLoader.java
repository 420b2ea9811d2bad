/*
 * Loads the UDPListen native library when the class is first initialised, logging instead of
 * throwing if loading fails.
 */
package com.quatetec.wifi;

import android.util.Log;

public class UdpNativeLoader {
    static {
        try {
            System.loadLibrary("UDPListen");
        } catch (UnsatisfiedLinkError e) {
            Log.d("UDPGetImage", "load lib fail !!");
        }
    }
}
