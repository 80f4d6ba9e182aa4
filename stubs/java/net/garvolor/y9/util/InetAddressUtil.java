package net.garvolor.y9.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * Stand-in for the Y9 platform's net.garvolor.y9.util.InetAddressUtil, which cannot be had: finds
 * this machine's address with java.net.
 */
public class InetAddressUtil {

    /**
     * The first IPv4 address of an active interface that is not the loopback; the local host's
     * address when there is none.
     */
    public static InetAddress getLocalAddress() throws SocketException, UnknownHostException {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp() || ni.isLoopback()) {
                continue;
            }
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address;
                }
            }
        }
        return InetAddress.getLocalHost();
    }
}
