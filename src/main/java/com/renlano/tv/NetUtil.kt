/*
 * Collects site-local IPv4 addresses from interfaces that are up and not loopback. It returns the
 * first one with a 192.168. prefix, else the first one found, else null.
 */
package com.renlano.tv

import java.net.Inet4Address
import java.net.NetworkInterface

object NetUtil {
    /** The phone-reachable LAN address, preferring 192.168.x.x (typical Wi-Fi). */
    fun localIp(): String? {
        val candidates = ArrayList<String>()
        // Any error while enumerating ends the scan silently, and addresses gathered before it are
        // still used.
        try {
            for (iface in NetworkInterface.getNetworkInterfaces()) {
                if (!iface.isUp || iface.isLoopback) continue
                for (addr in iface.inetAddresses) {
                    if (addr is Inet4Address && addr.isSiteLocalAddress) addr.hostAddress?.let { candidates.add(it) }
                }
            }
        } catch (_: Exception) {
        }
        return candidates.firstOrNull { it.startsWith("192.168.") } ?: candidates.firstOrNull()
    }
}
