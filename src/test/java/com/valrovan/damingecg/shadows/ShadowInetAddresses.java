/*
 * Replaces Android's InetAddresses.isNumericAddress under Robolectric with a check that never
 * resolves a host name. Dotted IPv4 text must match a pattern, text without a colon is rejected,
 * and text with a colon is left to the JDK's literal parser.
 */
package com.valrovan.damingecg.shadows;

import android.net.InetAddresses;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.InetAddress;
import java.util.regex.Pattern;

/**
 * On the JVM Robolectric's numeric-address check resolves host names, so "localhost" counts as
 * numeric there and the OSS SDK (OSSUtils.isValidateIP) then asks for the bucket in the path and
 * a Host header nobody set. This answers as a device does: only address literals are numeric.
 */
@Implements(InetAddresses.class)
public class ShadowInetAddresses {

    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    @Implementation
    protected static boolean isNumericAddress(String address) {
        if (IPV4.matcher(address).matches()) {
            return true;
        }
        // Text such as "localhost" is not an IPv4 literal and has no colon, so it gets false with
        // no lookup.
        if (address.indexOf(':') < 0) {
            return false;
        }
        // With a colon the JDK parses the text as an IPv6 literal and never looks the name up.
        try {
            InetAddress.getByName(address);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
