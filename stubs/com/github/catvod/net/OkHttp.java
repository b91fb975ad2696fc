// Stand-in for the catvod spider SDK (com.github.catvod), which no package registry serves.
package com.github.catvod.net;

import javax.net.ssl.SSLSession;

/**
 * The part of catvod's OkHttp helper the app uses: the hostname verifier of its trust-all
 * client.
 */
public final class OkHttp {

    private OkHttp() {
    }

    /** Accepts every hostname, as catvod's trust-all client does. */
    public static boolean acceptAnyHostname(String hostname, SSLSession session) {
        return true;
    }
}
