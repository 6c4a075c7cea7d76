/*
 * A Robolectric shadow that swaps CoupPushReceiver's four push handlers for records of each call's
 * name and arguments in Engine.
 */
package com.dravilix.engine;

import com.dravilix.coup.CoupPushReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/**
 * Stand-in for the native engine's push handlers: each is recorded in Engine.
 */
@Implements(CoupPushReceiver.class)
public class ShadowCoupPushReceiver extends ShadowBroadcastReceiver {
    @Implementation
    protected static void PushGameReceived(String message, String gameId, String primaryPlayerId, Object[] usernames) {
        Engine.record("PushGameReceived", message, gameId, primaryPlayerId, usernames);
    }
    @Implementation
    protected static void PushMessageReceived(String message) {
        Engine.record("PushMessageReceived", message);
    }
    @Implementation
    protected static void PushFriendReceived(String message, String friendId) {
        Engine.record("PushFriendReceived", message, friendId);
    }
    @Implementation
    protected static void PushChatReceived(String message, String gameId, String source, int messageIndex, int userIndex, int targetOpponent, double time) {
        Engine.record("PushChatReceived", message, gameId, source, messageIndex, userIndex, targetOpponent, time);
    }
}
