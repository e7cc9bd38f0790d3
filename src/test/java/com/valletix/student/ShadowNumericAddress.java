package com.valletix.student;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The host as a device is: an address is numeric only when it is an IP literal. Robolectric's own
 * shadow resolves any name, so every resolvable host name counted as an IP address (and the OSS
 * SDK refused its endpoint).
 */
@Implements(className = "libcore.net.InetAddressUtils", minSdk = 29, isInAndroidSdk = false)
public class ShadowNumericAddress {

    @Implementation
    protected static InetAddress parseNumericAddressNoThrow(String address) {
        if (!address.matches("[0-9.]+|[0-9a-fA-F.]*:[0-9a-fA-F:.%\\w]*")) {
            return null;
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
