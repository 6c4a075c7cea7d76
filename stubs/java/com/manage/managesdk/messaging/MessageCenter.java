package com.manage.managesdk.messaging;

import com.manage.managesdk.message.InterstitialAdMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Manage SDK's message centre (the SDK is not served here): one per ad
 * controller id, keeping the messages the ad screens send it, in order.
 */
public class MessageCenter {
    private static final Map<String, MessageCenter> centers = new HashMap<>();

    private final List<String> received = new ArrayList<>();

    public static synchronized MessageCenter getInstance(String controllerId) {
        MessageCenter center = centers.get(controllerId);
        if (center == null) {
            center = new MessageCenter();
            centers.put(controllerId, center);
        }
        return center;
    }

    public synchronized void sendMessage(InterstitialAdMessage message) {
        received.add(message.getWhat());
    }

    /** What this controller has been told so far. */
    public synchronized List<String> getReceived() {
        return new ArrayList<>(received);
    }
}
