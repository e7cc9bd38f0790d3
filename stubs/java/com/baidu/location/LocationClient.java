/*
 * Stand-in for the Baidu location SDK's LocationClient (a vendor jar, not served). There is no
 * location service here: the client finds nothing.
 */
package com.baidu.location;

public class LocationClient {
    public void stop() {
    }
}
