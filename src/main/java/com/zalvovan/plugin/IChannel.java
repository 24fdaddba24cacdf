/*
 * Adds to IRequest's lifecycle hooks the members every channel plug-in must implement, and gives
 * the four session callbacks it inherits empty defaults.
 */
package com.zalvovan.plugin;

import com.zalvovan.Session;

/**
 * A sign-in channel plug-in; ChannelManager keeps it under getName().
 */
public interface IChannel extends IRequest {
    String getCode();

    String getName();

    String getIdKey();

    void initialize();

    /**
     * The session registers the channel only when this returns true.
     */
    boolean checkConfiguration();

    void print();

    boolean provideOption();

    boolean provideCancelOption();

    void autoSignIn(Session.ChannelSignInListener listener);

    void signIn(Session.ConnectToChannelListener listener);

    void setChannel(String playerID, String targetPlayerID, String gameToken,
                    Session.ConnectToChannelListener listener);

    void signOut(Session.DisconnectFromChannelListener listener);

    /**
     * With an empty default, a channel that ignores session events needs no override here or for
     * the three callbacks below.
     */
    @Override
    default void onCreatedSession() {
    }

    @Override
    default void onInitializedSession() {
    }

    @Override
    default void onSignedSession() {
    }

    @Override
    default void onUpdatedSession(int actionCode) {
    }
}
