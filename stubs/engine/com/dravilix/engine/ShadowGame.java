/*
 * A Robolectric shadow for Game that records each of its nine native callbacks in Engine, by name
 * and arguments, with the callback value first.
 */
package com.dravilix.engine;

import com.dravilix.game.Game;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's game-service callbacks: each is recorded in Engine.
 */
@Implements(Game.class)
public class ShadowGame {
    @Implementation
    protected static void purchaseInAppProductSuccess(long callback, String productId) {
        Engine.record("purchaseInAppProductSuccess", callback, productId);
    }
    @Implementation
    protected static void purchaseInAppProductFailed(long callback, int error) {
        Engine.record("purchaseInAppProductFailed", callback, error);
    }
    @Implementation
    protected static void listInAppPurchasesSuccess(long callback, String[] items) {
        Engine.record("listInAppPurchasesSuccess", callback, items);
    }
    @Implementation
    protected static void listInAppPurchasesFailed(long callback) {
        Engine.record("listInAppPurchasesFailed", callback);
    }
    @Implementation
    protected static void restoreInAppPurchasesSuccess(long callback, String[] productIds) {
        Engine.record("restoreInAppPurchasesSuccess", callback, productIds);
    }
    @Implementation
    protected static void restoreInAppPurchasesFailed(long callback) {
        Engine.record("restoreInAppPurchasesFailed", callback);
    }
    @Implementation
    protected static void photoPickerComplete(long callback, boolean canceled, byte[] data) {
        Engine.record("photoPickerComplete", callback, canceled, data);
    }
    @Implementation
    protected static void sharingComplete(long callback, boolean completed, String completeAction) {
        Engine.record("sharingComplete", callback, completed, completeAction);
    }
    @Implementation
    protected static void messageComposerComplete(long callback, int result) {
        Engine.record("messageComposerComplete", callback, result);
    }
}
