package com.mobvista.msdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Mobvista's SDK object (the SDK is not served here). */
public class MobVistaSDK {
    private Map<String, String> configuration;

    public Map<String, String> getMVConfigurationMap(String appId, String apiKey) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("apiKey", apiKey);
        return map;
    }

    public void init(Map<String, String> map, Context context) { configuration = map; }

    public boolean isInitialized() { return configuration != null; }
}
