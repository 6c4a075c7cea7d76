package com.inmobi.sdk;

import android.content.Context;

/** Stand-in for InMobi's SDK set-up (the SDK is not served here). */
public class InMobiSdk {
    static String accountId;

    public static void init(Context context, String account) { accountId = account; }

    public static String getAccountId() { return accountId; }
}
