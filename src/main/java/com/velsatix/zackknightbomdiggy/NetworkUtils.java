/*
 * A holder of static methods; the private constructor keeps it from being instantiated.
 */
package com.velsatix.zackknightbomdiggy;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network checks that need no Context.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * True when the device has a network interface that is up and is not loopback. It does not
     * tell whether that network reaches the source address.
     */
    public static boolean isOnline() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Stops at the first interface that passes. Example: with lo up and wlan0 down,
                // none passes and the answer is false.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // the interfaces cannot be read: counted as offline
        }
        return false;
    }
}
