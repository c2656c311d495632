/*
 * Stand-in for the OpenTok video SDK's session, which (with its video service) is not available
 * here. Sessions live in this process: those connected to the same session id see each other.
 * Connecting calls onConnected and hands over the streams already published; a publish reaches the
 * other connected sessions as onStreamReceived, a disconnect as onStreamDropped there and
 * onDisconnected here. Callbacks arrive on the main thread. No network, no media.
 */
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Session {

    private static final Map<String, List<Session>> connected = new HashMap<String, List<Session>>();

    private final String sessionId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Stream> published = new ArrayList<Stream>();
    private Connection connection;

    public Session(Context context, String apiKey, String sessionId) {
        this.sessionId = sessionId;
    }

    public void connect(String token) {
        final List<Stream> existing = new ArrayList<Stream>();
        synchronized (connected) {
            List<Session> peers = peers();
            if (peers.contains(this)) {
                return;
            }
            // The token is stored unchecked as the connection's data, whereas the OpenTok SDK
            // validates the token with its service and getData returns the data the token was
            // created with.
            connection = new Connection(UUID.randomUUID().toString(), token);
            for (Session peer : peers) {
                existing.addAll(peer.published);
            }
            peers.add(this);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                onConnected();
                for (Stream stream : existing) {
                    onStreamReceived(stream);
                }
            }
        });
    }

    public void disconnect() {
        List<Session> others;
        synchronized (connected) {
            List<Session> peers = peers();
            if (!peers.remove(this)) {
                return;
            }
            others = new ArrayList<Session>(peers);
        }
        for (final Stream stream : published) {
            for (final Session other : others) {
                other.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        other.onStreamDropped(stream);
                    }
                });
            }
        }
        published.clear();
        handler.post(new Runnable() {
            @Override
            public void run() {
                onDisconnected();
            }
        });
    }

    public void publish(Publisher publisher) {
        // Publishing before connect is not refused here, so the stream gets a null connection; the
        // OpenTok SDK reports an error when publishing on an unconnected session.
        final Stream stream = new Stream(connection, publisher.hasVideo());
        List<Session> others;
        synchronized (connected) {
            published.add(stream);
            others = new ArrayList<Session>(peers());
            others.remove(this);
        }
        for (final Session other : others) {
            other.handler.post(new Runnable() {
                @Override
                public void run() {
                    other.onStreamReceived(stream);
                }
            });
        }
    }

    /**
     * This does nothing here, whereas the OpenTok SDK starts receiving the stream's media.
     */
    public void subscribe(Subscriber subscriber) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    protected void onConnected() {
    }

    protected void onDisconnected() {
    }

    protected void onStreamReceived(Stream stream) {
    }

    protected void onStreamDropped(Stream stream) {
    }

    protected void onSignalReceived(String type, String data, Connection connection) {
    }

    private List<Session> peers() {
        List<Session> peers = connected.get(sessionId);
        if (peers == null) {
            peers = new ArrayList<Session>();
            connected.put(sessionId, peers);
        }
        return peers;
    }
}
