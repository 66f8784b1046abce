/*
 * Both lookups walk the interfaces in the order NetworkInterface returns them and stop at the
 * first match. Any exception during the walk, including one from a null interface list, ends it
 * with an empty string instead of an error.
 */
package com.cocos.game;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Network facts the game reports at start: the device's IPv4 address and its MAC address.
 */
public class NetworkAddresses {

    /**
     * The first non-loopback IPv4 address of an interface that is up, or "" when there is none.
     */
    public static String getIPAddress(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only this lookup skips interfaces that are down; getMac checks loopback alone.
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) return address.getHostAddress();
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * The hardware address of the first non-loopback interface that has one, as "aa:bb:..", or ""
     * when none is readable.
     */
    public static String getMac(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                // The hardware address is read before the loopback test, so an exception from any
                // interface ends the whole lookup with an empty result.
                if (nif.isLoopback() || mac == null || mac.length == 0) continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) sb.append(':');
                    // Formatter treats a negative byte as unsigned for %x, so bytes 0x0A and -1
                    // give "0a:ff".
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
