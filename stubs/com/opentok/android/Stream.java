/*
 * Stand-in for the OpenTok video SDK's stream (see Session): who publishes it and whether it
 * carries video.
 */
package com.opentok.android;

public class Stream {

    private final Connection connection;
    private final boolean video;

    Stream(Connection connection, boolean video) {
        this.connection = connection;
        this.video = video;
    }

    public Connection getConnection() {
        return connection;
    }

    public boolean hasVideo() {
        return video;
    }
}
