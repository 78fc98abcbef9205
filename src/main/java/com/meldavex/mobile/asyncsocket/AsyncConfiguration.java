/*
 * Holds process-wide socket tuning values in static fields of a class that cannot be instantiated;
 * of the four values, only the ping interval has a setter.
 */
package com.meldavex.mobile.asyncsocket;

public class AsyncConfiguration {
    public static final String TAG = AsyncConfiguration.class.getName();

    private static int mDefaultPingInterval = 15;
    private static int mPacketReplyTimeout = 5000;
    private static int mPacketCollectorSize = 5000;
    /**
     * The connection passes this to setSoTimeout, so it is in milliseconds.
     */
    private static int mSocketReadTimeout = 30000;

    private AsyncConfiguration(){};

    public static int getDefaultPingInterval() {
        return mDefaultPingInterval;
    }

    public static void setDefaultPingInterval(int defaultPingInterval) {
        AsyncConfiguration.mDefaultPingInterval = defaultPingInterval;
    }

    public static int getPacketReplyTimeout() {
        // A zero or negative value is replaced by 5000 and stored back, so later calls return 5000
        // directly.
        if (mPacketReplyTimeout <= 0) {
            mPacketReplyTimeout = 5000;
        }
        return mPacketReplyTimeout;
    }

    public static int getPacketCollectorSize() {
        return mPacketCollectorSize;
    }

    public static int getSocketReadTimeout() {
        return mSocketReadTimeout;
    }
}
