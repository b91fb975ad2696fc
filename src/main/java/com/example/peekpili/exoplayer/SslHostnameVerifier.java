/*
 * Implements HostnameVerifier by choosing a delegate from a mode fixed at construction: 0 calls
 * ExoPlayerManager.acceptAnyHostname, and any other value calls OkHttp.acceptAnyHostname.
 */
package com.example.peekpili.exoplayer;

import com.github.catvod.net.OkHttp;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class SslHostnameVerifier implements HostnameVerifier {
    /**
     * Public and final, so the choice never changes after construction.
     */
    public final int mode;

    public SslHostnameVerifier(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        // 按 mode 选择主机名校验方式
        switch (mode) {
            case 0:
                return ExoPlayerManager.acceptAnyHostname(hostname, session);
            // Every value other than 0, negatives included, goes to the OkHttp delegate.
            default:
                return OkHttp.acceptAnyHostname(hostname, session);
        }
    }
}
