package com.dravilix.game;

/**
 * The native engine's callbacks for the game services. BaseActivity runs them on the engine's
 * thread through executeCallback.
 */
public class Game
{
	static native void purchaseInAppProductSuccess(long callback, String productId);
	static native void purchaseInAppProductFailed(long callback, int error);
	static native void listInAppPurchasesSuccess(long callback, String[] items);
	static native void listInAppPurchasesFailed(long callback);
	static native void restoreInAppPurchasesSuccess(long callback, String[] productIds);
	static native void restoreInAppPurchasesFailed(long callback);
	static native void photoPickerComplete(long callback, boolean canceled, byte[] data);
	static native void sharingComplete(long callback, boolean completed, String completeAction);
	static native void messageComposerComplete(long callback, int result);
}
