/*
 * Exchanges newline-ended UTF-8 JSON lines with one host and port over a socket. connect opens the
 * socket and starts a daemon reader thread that parses each line for the listener. send writes and
 * flushes one packet, and close sets closed before closing the socket. That volatile flag is
 * shared by the caller's threads and the reader, and it decides whether the reader reports the
 * end.
 */
package com.zalvovan;

import com.zalvovan.talk.TalkData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TCP session to the talk server: one JSON object a line in each direction. connect and send
 * block, so the caller runs them off the main thread; what the server sends arrives on the
 * session's own reader thread.
 */
public class TCPSession {
    private static final String TAG = TCPSession.class.getName();
    /**
     * connect gives up after 10000 ms, that is 10 seconds, and then throws an IOException rather
     * than waiting with no limit.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;

    public interface TCPSessionListener {
        void onReceived(JSONObject packet);

        /** The connection ended without close() being called. */
        void onClosed(IOException cause);
    }

    private final String host;
    private final int port;
    private final TCPSessionListener listener;
    private Socket socket;
    private OutputStream out;
    private volatile boolean closed = false;

    public TCPSession(String host, int port, TCPSessionListener listener) {
        this.host = host;
        this.port = port;
        this.listener = listener;
    }

    public void connect() throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        // The fields are set only after the connection succeeded, so when connect throws, no
        // reader starts and socket keeps its earlier value.
        this.socket = socket;
        this.out = socket.getOutputStream();
        final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));

        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                IOException cause = null;
                try {
                    String line;
                    // readLine returns null when the server ends the stream, which leaves the loop
                    // with a null cause; a read error, including the one close() causes, passes
                    // its IOException instead.
                    while ((line = in.readLine()) != null) {
                        try {
                            listener.onReceived(new JSONObject(line));
                        } catch (JSONException e) {
                            Log.w(TAG, "Bad packet: " + line);
                        }
                    }
                } catch (IOException e) {
                    cause = e;
                }
                // If close() already set closed, the end it caused is not reported; otherwise the
                // flag is set here, so isConnected turns false and onClosed runs on the reader
                // thread.
                if (!closed) {
                    closed = true;
                    listener.onClosed(cause);
                }
            }
        }, "TCPSession-" + host + ":" + port);
        // A daemon thread, so an open session does not keep the JVM from exiting.
        reader.setDaemon(true);
        reader.start();
    }

    public boolean isConnected() {
        return socket != null && !closed;
    }

    /**
     * synchronized so packets sent from several threads go out whole, one line after another.
     * Returns false without writing when not connected, and also when the write fails; a failed
     * write does not set closed.
     */
    public synchronized boolean send(JSONObject packet) {
        if (!isConnected()) {
            return false;
        }
        try {
            out.write((packet.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException e) {
            Log.w(TAG, "Send failed: " + e);
            return false;
        }
    }

    public void close() {
        closed = true;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.w(TAG, "Close failed: " + e);
            }
        }
    }

    /**
     * A key and value the talk server keeps with a message or a session, written as
     * {"Key", "Value"}.
     */
    public static class Property implements TalkData {
        private String key = "";
        private String value = "";

        public Property() {}

        /**
         * A null json or a missing key leaves "".
         */
        public Property(JSONObject json) {
            if (json != null) {
                key = json.optString("Key");
                value = json.optString("Value");
            }
        }

        public String toString() {
            return "Property{" +
                    "key='" + key + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }

        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Key", key);
                jsonObject.put("Value", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }
    }
}
