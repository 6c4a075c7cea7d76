package com.chartboost.sdk.Libraries;

/** Stand-in for Chartboost's logging levels (the SDK is not served here). */
public class CBLogging {
    public enum Level { NONE, INTEGRATION, ALL }
}
