package com.zalvovan;

import com.zalvovan.core.SessionImpl;

import java.util.List;

/**
 * Public view of the session; every getter reads SessionImpl.
 */
public class Session {
    private static final Session instance = new Session();

    private Session() {
    }

    public static Session getInstance() {
        return instance;
    }

    /**
     * Null or empty until the guest sign-in has succeeded.
     */
    public String getGameToken() {
        return SessionImpl.getInstance().getGameToken();
    }

    public String getPlayerID() {
        return SessionImpl.getInstance().getPlayerID();
    }

    public interface ConnectToChannelListener {
        /**
         * playerIDList holds the player IDs the server knows for the channel account (empty on
         * failure).
         */
        void onConnect(Result result, List<String> playerIDList);
    }

    public interface ChannelSignInListener {
        void onChannelSignIn(Result result, String channelName);
    }

    public interface DisconnectFromChannelListener {
        void onDisconnect(Result result);
    }
}
