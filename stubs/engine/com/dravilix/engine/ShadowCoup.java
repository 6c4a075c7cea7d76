/*
 * Replaces Coup's static native callbacks in Robolectric runs: each body only passes its name and
 * arguments, in declared order, to Engine.record, which keeps them with the calling thread's name
 * for tests to find or await. No result reaches any native engine.
 */
package com.dravilix.engine;

import com.dravilix.coup.Coup;
import com.parse.ParseException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the native engine's side of Coup: each native callback is recorded in Engine.
 */
@Implements(Coup.class)
public class ShadowCoup extends ShadowActivity {
    @Implementation
    protected static void LoadUserFinished(int callbackIndex, ParseException e) {
        Engine.record("LoadUserFinished", callbackIndex, e);
    }
    @Implementation
    protected static void AuthenticateFacebook(int callbackIndex) {
        Engine.record("AuthenticateFacebook", callbackIndex);
    }
    @Implementation
    protected static void FindObjectsInBackgroundWithBlockFinished(Object[] objects, int handlerIndex, ParseException e) {
        Engine.record("FindObjectsInBackgroundWithBlockFinished", objects, handlerIndex, e);
    }
    @Implementation
    protected static void GetObjectInBackgroundWithBlockFinished(Object object, int handlerIndex, ParseException e) {
        Engine.record("GetObjectInBackgroundWithBlockFinished", object, handlerIndex, e);
    }
    @Implementation
    protected static void RequestPasswordResetForEmailInBackgroundFinished(boolean succeeded, int handlerIndex, ParseException e) {
        Engine.record("RequestPasswordResetForEmailInBackgroundFinished", succeeded, handlerIndex, e);
    }
    @Implementation
    protected static void SignUpInBackgroundWithBlockFinished(boolean succeeded, int handlerIndex, ParseException e) {
        Engine.record("SignUpInBackgroundWithBlockFinished", succeeded, handlerIndex, e);
    }
    @Implementation
    protected static void LogInWithUsernameInBackgroundFinished(Object parseUser, int handlerIndex, ParseException e) {
        Engine.record("LogInWithUsernameInBackgroundFinished", parseUser, handlerIndex, e);
    }
    @Implementation
    protected static void LogInFacebookInBackgroundWithReadPermissionsFinished(Object parseUser, int handlerIndex, ParseException e) {
        Engine.record("LogInFacebookInBackgroundWithReadPermissionsFinished", parseUser, handlerIndex, e);
    }
    @Implementation
    protected static void InitializeFacebookInfoFinished(int handlerIndex, ParseException e, Object parseUser, String firstName, String id, String email) {
        Engine.record("InitializeFacebookInfoFinished", handlerIndex, e, parseUser, firstName, id, email);
    }
    @Implementation
    protected static void LinkUserWithFacebookFinished(int handlerIndex, boolean succeeded, ParseException e) {
        Engine.record("LinkUserWithFacebookFinished", handlerIndex, succeeded, e);
    }
    @Implementation
    protected static void SaveInBackgroundWithBlockFinished(int handlerIndex, boolean succeeded, ParseException e) {
        Engine.record("SaveInBackgroundWithBlockFinished", handlerIndex, succeeded, e);
    }
    @Implementation
    protected static void FetchInBackgroundWithBlockFinished(int handlerIndex, Object object, ParseException e) {
        Engine.record("FetchInBackgroundWithBlockFinished", handlerIndex, object, e);
    }
    @Implementation
    protected static void CallCloudFunctionInBackgroundFinished(int handlerIndex, Object result, ParseException e) {
        Engine.record("CallCloudFunctionInBackgroundFinished", handlerIndex, result, e);
    }
    @Implementation
    protected static void GetNameFromFacebookFinished(int handlerIndex, ParseException e, String first, String id) {
        Engine.record("GetNameFromFacebookFinished", handlerIndex, e, first, id);
    }
    @Implementation
    protected static void GetFriendsFromFacebookFinished(int handlerIndex, ParseException e, Object[] result) {
        Engine.record("GetFriendsFromFacebookFinished", handlerIndex, e, result);
    }
    /**
     * The pixel array is recorded as the same reference, not a copy, so a later change to it shows
     * in the recorded call.
     */
    @Implementation
    protected static void LoadTextureFromURLFinished(int callbackIndex, byte[] pixels, int rowBytes, int height) {
        Engine.record("LoadTextureFromURLFinished", callbackIndex, pixels, rowBytes, height);
    }
    @Implementation
    protected static void UploadFileCallback(boolean failed, long callback) {
        Engine.record("UploadFileCallback", failed, callback);
    }
    @Implementation
    protected static void PostGameActionCallback(long callbackIndex, Object object, boolean revisionMismatch, boolean roundEnded) {
        Engine.record("PostGameActionCallback", callbackIndex, object, revisionMismatch, roundEnded);
    }
    @Implementation
    protected static void ImportContactsCallback(long callbackHandle, boolean fail, boolean permissionsDenied, Object[] userArray) {
        Engine.record("ImportContactsCallback", callbackHandle, fail, permissionsDenied, userArray);
    }
    @Implementation
    protected static void LoadUsersCallback(Object[] users, boolean failed, long callback) {
        Engine.record("LoadUsersCallback", users, failed, callback);
    }
}
