/*
 * Mediates full-screen ads and one banner across many ad networks for a single Activity. The
 * constructor restores saved state, reads the disabled flag and consent status from shared
 * preferences, then starts a background consent lookup. Until consent is accepted,
 * setMediationUrl, initializeFlurry and initializeAdMobBanners park their arguments in
 * _DeferredApiCalls, and the accepting status change replays them. Mediation JSON, first from the
 * preference cache and then from the network, sets the preferred network order, the ad slots and
 * the disabled list, and creates advertisers through reflective factories. showAd walks the
 * preferred order for a slot until one advertiser shows, and adComplete later clears the running
 * flag. The host must forward its Activity lifecycle callbacks, and analytics events are dropped
 * until Flurry is initialized.
 */
package com.dravilix.version1Ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dravilix.version1Ads.advertisers.AdvertiserAdmob;
import com.dravilix.version1Ads.advertisers.AdvertiserAmazon;
import com.dravilix.version1Ads.advertisers.AdvertiserApplovin;
import com.dravilix.version1Ads.advertisers.AdvertiserChartboost;
import com.dravilix.version1Ads.advertisers.AdvertiserFacebook;
import com.dravilix.version1Ads.advertisers.AdvertiserInmobi;
import com.dravilix.version1Ads.advertisers.AdvertiserIronsource;
import com.dravilix.version1Ads.advertisers.AdvertiserLeadbolt;
import com.dravilix.version1Ads.advertisers.AdvertiserMobfox;
import com.dravilix.version1Ads.advertisers.AdvertiserMobvista;
import com.dravilix.version1Ads.advertisers.AdvertiserMopub;
import com.dravilix.version1Ads.advertisers.AdvertiserSmaatoDisplay;
import com.dravilix.version1Ads.advertisers.AdvertiserSmaatoVideo;
import com.dravilix.version1Ads.advertisers.AdvertiserTremor;
import com.dravilix.version1Ads.advertisers.AdvertiserUnity;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Version1Ads implements AdListener {
    /**
     * Values for getBannerAdBounds's type argument; only CONSTANT is tested explicitly, so any
     * other value, ANIMATED and CLIPPED_TO_SCREEN included, reads the banner's current position.
     */
    private static final int BANNER_AD_BOUNDS_TYPE_CONSTANT = 0;
    private static final int BANNER_AD_BOUNDS_TYPE_ANIMATED = 1;
    private static final int BANNER_AD_BOUNDS_TYPE_CLIPPED_TO_SCREEN = 2;
    /**
     * Banner positions passed to showBannerAd and kept in _BannerLocation; any other value leaves
     * gravity unchanged, no rotation and no slide offset.
     */
    private static final int BANNER_AD_LOCATION_TOP = 0;
    private static final int BANNER_AD_LOCATION_BOTTOM = 1;
    private static final int BANNER_AD_LOCATION_LEFT = 2;
    private static final int BANNER_AD_LOCATION_RIGHT = 3;

    /**
     * Minimum gap between the last adComplete and the next showAd; e.g. a request 400 ms after
     * completion is refused, while one 1000 ms after passes.
     */
    private static final long AD_SHOW_TIMEOUT_MS = 1000;

    /**
     * Static, so the cooldown spans every instance in the process; e.g. a new instance built after
     * an Activity restart still honours it.
     */
    private static long _LastAdCompleteTime = 0;

    /**
     * Notified from adComplete, after the running flag is cleared and the cooldown clock
     * restarted.
     */
    public interface Listener {
        void adComplete();
    }

    private Activity _Activity;
    private boolean _AdsDisabled;
    private SharedPreferences _Preferences;
    /**
     * Guards loadMediationData so only one download is in flight; cleared in onPostExecute whether
     * or not the download produced data.
     */
    private boolean _MediationDataIsLoading;

    /**
     * Delay in ms for the next registerAdvertiser timer, growing by the increment per call; both
     * start at zero and nothing here changes the increment, so each registration fires after 1 ms.
     */
    private int _InitializationDelay;
    private int _InitializationDelayIncrement;

    /**
     * Network names in priority order, taken from the mediation data's country-specific array or
     * else its "order" array; showAd and isAdAvailable iterate this list, not the slot's list.
     */
    private ArrayList<String> _PreferredOrder;
    private ArrayList<String> _DisabledNetworks;
    /**
     * Slot name to the networks allowed in that slot; only membership matters, the order inside a
     * slot is ignored.
     */
    private Map<String, ArrayList<String>> _AdSlots;
    /**
     * Created advertisers by network name; entries are only added, never replaced, so a later
     * config for a name already present does not rebuild it.
     */
    private Map<String, Advertiser> _Advertisers;
    /**
     * Factories keyed by the network names that may appear in the mediation "config" object;
     * several names can map to one class, each receiving its own config map.
     */
    private Map<String, DynamicAdvertiserFactory> _DynamicAdvertisers;

    /**
     * Set while an ad is on screen; cleared by adComplete, or by showAd itself when no network
     * shows.
     */
    private boolean _AdRunning;
    private Listener _Listener;

    private String _URL;
    private String _TestAdvertiser;
    /**
     * Set by adClickedOut and cleared in onResume, so showAd is refused while the user is away
     * following an ad click.
     */
    private boolean _ClickedOut = false;

    private AdView _Banner = null;
    private boolean _BannerShowing = false;
    /**
     * Cached screen y of a bottom banner, zero meaning not yet measured; saved in instance state
     * so a rebuilt Activity keeps it.
     */
    private int _BannerY = 0;
    private int _BannerLocation;

    private boolean _FlurryInitialized = false;

    /**
     * Static flags shared by all instances: live testing lets mediation data pick a test
     * advertiser, and debugging turns on log output.
     */
    private static boolean _LiveTestingEnabled;
    private static boolean _DebuggingEnabled;

    /**
     * Arguments of public calls made before consent, keyed "method.argument"; a later call
     * overwrites the earlier value, so only the last call per method is replayed.
     */
    private HashMap<String, String> _DeferredApiCalls = new HashMap<>();

    public static final int PERSONALIZED_AD_CONSENT_STATUS_UNKNOWN = 0;
    public static final int PERSONALIZED_AD_CONSENT_STATUS_REQUEST = 1;
    public static final int PERSONALIZED_AD_CONSENT_STATUS_ACCEPTED = 2;
    public static final int PERSONALIZED_AD_CONSENT_STATUS_DECLINED = 3;
    /**
     * Loaded from preferences in the constructor; only ACCEPTED releases the deferred calls, and
     * nothing in this class sets REQUEST or DECLINED.
     */
    private int _PersonalizedAdConsentStatus = PERSONALIZED_AD_CONSENT_STATUS_UNKNOWN;
    public static final String PERSONALIZED_AD_CONSENT_STATUS_KEY = "___version1AdsPACS";
    public static final String PERSONALIZED_AD_CONSENT_URL = "https://adservice.google.com/getconfig/pubvendors";
    /**
     * When set, the downloaded answer is discarded and the dialog is shown, unless consent was
     * already stored as accepted.
     */
    private static boolean _PersonalizedAdConsentDebugging;

    public Version1Ads(Activity activity, Bundle savedInstanceState) {
        _AdSlots = new HashMap<>();
        _Advertisers = new HashMap<>();
        _DynamicAdvertisers = new HashMap<>();
        _PreferredOrder = new ArrayList<>();
        _DisabledNetworks = new ArrayList<>();

        _Activity = activity;
        _MediationDataIsLoading = false;
        // One private preference file holds the disabled flag, the consent status and the cached
        // mediation JSON.
        _Preferences = _Activity.getSharedPreferences("version1Ads", Context.MODE_PRIVATE);
        _AdsDisabled = _Preferences.getBoolean("disabled", false);
        _PersonalizedAdConsentStatus = _Preferences.getInt(PERSONALIZED_AD_CONSENT_STATUS_KEY, PERSONALIZED_AD_CONSENT_STATUS_UNKNOWN);
        _InitializationDelay = 0;
        _InitializationDelayIncrement = 0;

        // Factories must exist before any mediation JSON is applied, because createAdvertiser only
        // builds names found in that map.
        registerDynamicAdvertisers();

        // Restored bundle values override the disabled flag just read from preferences; a null
        // bundle leaves it unchanged.
        onRestoreInstanceState(savedInstanceState);
        // Started last, once preferences and state are loaded; its outcome arrives later on the UI
        // thread.
        refreshPersonalizedAdConsent();
    }

    /**
     * Null or empty clears the test advertiser; otherwise showAd uses only this network and
     * createAdvertiser builds no other.
     */
    public void setTestAdvertiser(String name) {
        if(name != null && !name.isEmpty()) {
            _TestAdvertiser = name;
        } else {
            _TestAdvertiser = null;
        }
    }

    /**
     * apply writes asynchronously, but the in-memory flag changes at once; on a later rebuild a
     * restored bundle value wins over the stored one.
     */
    public void setAdsPermanentlyDisabled(boolean disabled) {
        SharedPreferences.Editor editor = _Preferences.edit();
        editor.putBoolean("disabled", disabled);
        editor.apply();
        _AdsDisabled = disabled;
    }

    public boolean getAdsPermanentlyDisabled() {
        return _AdsDisabled;
    }

    public void setListener(Listener listener) {
        _Listener = listener;
    }

    /**
     * Without consent the arguments are parked for replay by applyPersonalizedAdConsentStatus.
     * With consent the URL becomes base + "/" + name + ".txt", e.g. base "B" and name "game" give
     * "B/game.txt".
     */
    public void setMediationUrl(String baseUrl, String appName) {
        if (!hasPersonalizedAdConsent()) {
            _DeferredApiCalls.put("setMediationUrl.url", baseUrl);
            _DeferredApiCalls.put("setMediationUrl.appName", appName);
            return;
        }

        _URL = baseUrl + "/" + appName + ".txt";
        // Cached JSON is applied at once so slots work before the download ends; the fresh copy
        // later replaces order, slots and disabled list.
        String cachedMediationData = retrieveCachedMediationData();
        if (cachedMediationData != null)
            applyMediation(cachedMediationData);

        loadMediationData();
    }

    /**
     * Refused when disabled, after a click-out, while an ad runs, or within the cooldown. Returns
     * true once a network reports it is showing; the running flag then stays set until adComplete.
     */
    public boolean showAd(String slotName) {
        if (_AdsDisabled)
            return false;

        if (_ClickedOut) {
            log("Currently handling a click out.");
            return false;
        }

        if (_AdRunning) {
            log("An ad is already running. Skipping ad slot.");
            return false;
        }

        long delta = System.currentTimeMillis() - _LastAdCompleteTime;
        if (delta < AD_SHOW_TIMEOUT_MS) {
            log("Ad request has occurred too soon after " + delta + "ms. Skipping ad slot.");
            return false;
        }

        // A test advertiser bypasses slots, order and analytics; if it has not been created yet
        // the call fails without touching _AdRunning.
        if (_TestAdvertiser != null) {
            if (_Advertisers.containsKey(_TestAdvertiser)) {
                _AdRunning = _Advertisers.get(_TestAdvertiser).show(this);
                return _AdRunning;
            }

            return false;
        }

        // Set before the loop so a reentrant showAd from a network callback is refused; reset
        // below on every failing path, exceptions included.
        _AdRunning = true;
        try {
            logAnalyticsEvent("v1_show_ad_slot_" + slotName);

            if (_AdSlots.containsKey(slotName)) {
                logAnalyticsEvent("v1_show_ad");

                ArrayList<String> slotNetworks = _AdSlots.get(slotName);

                // Priority comes from the preferred order: with order [a, b, c] and slot [c, a], a
                // is tried first, then c; b is skipped as not in the slot, as is any name without
                // a created advertiser.
                for (String name : _PreferredOrder) {
                    if (slotNetworks.contains(name) && _Advertisers.containsKey(name)) {
                        log("Attempting to show ad slot: " + slotName + " on network: " + name);
                        logAnalyticsEvent("v1_try_show_ad_" + name);
                        if (_Advertisers.get(name).show(this)) {
                            log("Showing ad slot: " + slotName + " on network: " + name);
                            logAnalyticsEvent("v1_show_ad_success_" + name);
                            logAnalyticsEvent("v1_show_ad_success");
                            return true;
                        } else {
                            log("No ads available to show at ad slot: " + slotName + " on network: " + name);
                            logAnalyticsEvent("v1_show_ad_failed_" + name);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            log(ex);
        }

        logAnalyticsEvent("v1_show_ad_failed");
        _AdRunning = false;
        return false;
    }

    /**
     * Same walk as showAd but without its guards, so it can report true while an ad runs or ads
     * are disabled.
     */
    public boolean isAdAvailable(String slotName) {
        if (_AdSlots.containsKey(slotName)) {
            ArrayList<String> slotNetworks = _AdSlots.get(slotName);

            for (String name : _PreferredOrder) {
                if (slotNetworks.contains(name)) {
                    Advertiser adv = _Advertisers.get(name);
                    if (adv != null && adv.isAvailable(this)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean isAdRunning() {
        return _AdRunning;
    }

    /**
     * Writes only after enableDebugging, to the platform log under the "version1Ads" tag.
     */
    public static void log(String message) {
        if (_DebuggingEnabled) {
            Log.i("version1Ads", message);
        }
    }

    public static void log(Exception ex) {
        if (_DebuggingEnabled) {
            // String.valueOf turns a missing message into the text "null" rather than passing null
            // to the log.
            Log.e("version1Ads", String.valueOf(ex.getLocalizedMessage()));
        }
    }

    public static boolean isDebuggingEnabled() {
        return _DebuggingEnabled;
    }

    public static boolean isLiveTestingEnabled() {
        return _LiveTestingEnabled;
    }

    /**
     * Sets a static flag affecting every instance; applyMediation only honours a "test" entry once
     * this is set.
     */
    @Deprecated
    public static void enableLiveTesting() {
        log("*****************");
        log("*****************");
        log("!!! WARNING LIVE TESTING ENABLED !!!");
        log("!!! DISABLE BEFORE RELEASING APP !!!");
        log("*****************");
        log("*****************");
        _LiveTestingEnabled = true;
    }

    @Deprecated
    public static void enableDebugging() {
        _DebuggingEnabled = true;
    }

    private String retrieveCachedMediationData() {
        return _Preferences.getString("mediation", null);
    }

    private void cacheMediationData(String data) {
        SharedPreferences.Editor editor = _Preferences.edit();
        editor.putString("mediation", data);
        editor.apply();
    }

    /**
     * The SIM country can be empty; only a thrown exception falls back to the default locale's
     * country, so an empty result yields the key "geo-".
     */
    private String getCountryIso() {
        try {
            TelephonyManager manager = (TelephonyManager) _Activity.getSystemService(Context.TELEPHONY_SERVICE);
            return manager.getSimCountryIso();
        } catch (Exception e) {
            log(e);
            return Locale.getDefault().getCountry();
        }
    }

    /**
     * Each element is read with getString, so numbers arrive as their text.
     */
    private ArrayList<String> toStringArray(JSONArray array) throws JSONException {
        ArrayList<String> strArray = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            strArray.add(array.getString(i));
        }
        return strArray;
    }

    /**
     * Every value is read as a string, so numbers or nested objects in a network's config reach
     * the advertiser as text.
     */
    private Map<String, String> toStringMap(JSONObject object) throws JSONException {
        Iterator<String> iterator = object.keys();
        Map<String, String> map = new HashMap<>();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = object.getString(key);
            map.put(key, value);
        }
        return map;
    }

    /**
     * Factory shape used by registerAdvertiser, which builds advertisers without any
     * configuration.
     */
    private interface AdvertiserFactory {
        Advertiser create();
    }

    private interface DynamicAdvertiserFactory {
        Advertiser create(Activity activity, Map<String, String> config);
    }

    /**
     * The factory calls the class's static createWithConfiguration(Activity, Map) by reflection on
     * each creation; a class without that method, or an exception inside it, yields null after
     * logging.
     */
    private void registerDynamicAdvertiser(String name, final Class adv) {
        _DynamicAdvertisers.put(name, new DynamicAdvertiserFactory() {
            @Override
            public Advertiser create(Activity activity, Map<String, String> config) {
                try {
                    Method m = adv.getMethod("createWithConfiguration", Activity.class, Map.class);
                    return (Advertiser) m.invoke(null, activity, config);
                } catch (Exception e) {
                    log(e);
                    return null;
                }
            }
        });
    }

    /**
     * Reflection defers any failure to creation time, so each line here only stores a factory.
     */
    private void registerDynamicAdvertisers() {
        try {
            registerDynamicAdvertiser("admobDisplay", AdvertiserAdmob.class);
            registerDynamicAdvertiser("admobVideo", AdvertiserAdmob.class);
            registerDynamicAdvertiser("admobDisplayNoFloor", AdvertiserAdmob.class);
            registerDynamicAdvertiser("admobVideoNoFloor", AdvertiserAdmob.class);
            registerDynamicAdvertiser("applovin", AdvertiserApplovin.class);
            registerDynamicAdvertiser("chartboost", AdvertiserChartboost.class);
            registerDynamicAdvertiser("tremor", AdvertiserTremor.class);
            registerDynamicAdvertiser("unityads", AdvertiserUnity.class);
            registerDynamicAdvertiser("amazon", AdvertiserAmazon.class);
            registerDynamicAdvertiser("facebookAds", AdvertiserFacebook.class);
            registerDynamicAdvertiser("mopub", AdvertiserMopub.class);
            registerDynamicAdvertiser("leadbolt", AdvertiserLeadbolt.class);
            registerDynamicAdvertiser("mobvistaDisplay", AdvertiserMobvista.Display.class);
            registerDynamicAdvertiser("mobvistaVideo", AdvertiserMobvista.Video.class);
            registerDynamicAdvertiser("inmobi", AdvertiserInmobi.class);
            registerDynamicAdvertiser("inmobiVideo", AdvertiserInmobi.class);
            registerDynamicAdvertiser("ironsource", AdvertiserIronsource.Display.class);
            registerDynamicAdvertiser("mobfox", AdvertiserMobfox.class);
            registerDynamicAdvertiser("smaatoDisplay", AdvertiserSmaatoDisplay.class);
            registerDynamicAdvertiser("smaatoVideo", AdvertiserSmaatoVideo.class);
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * Returns null for names without a factory, for any name other than the test advertiser when
     * one is set, or when the factory fails.
     */
    private Advertiser createAdvertiser(String name, Map<String, String> configuration) {
        if (_DynamicAdvertisers.containsKey(name)) {
            if (_TestAdvertiser != null) {
                if (!_TestAdvertiser.equals(name)) {
                    log("Testing Advertiser: " + _TestAdvertiser + ". Ignoring: " + name);
                    return null;
                }
            }
            try {
                return _DynamicAdvertisers.get(name).create(_Activity, configuration);
            } catch (Exception e) {
                log(e);
                return null;
            }
        }
        return null;
    }

    /**
     * Each key is a network name and its value the settings map; a bad entry is logged and skipped
     * without stopping the rest, and names already created are left as they are.
     */
    private void createAdvertisers(JSONObject installedAdvertisers) {
        try {
            Iterator<String> iterator = installedAdvertisers.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (!_Advertisers.containsKey(key)) {
                    try {
                        Map<String, String> map = toStringMap(installedAdvertisers.getJSONObject(key));
                        Advertiser a = createAdvertiser(key, map);
                        if (a != null) {
                            _Advertisers.put(key, a);
                        }
                    } catch (Exception e) {
                        log(e);
                    }
                }
            }
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * Returns false on any parse error. Missing "adslots" or "disabled" give empty collections,
     * but a missing order array throws before anything changes; advertisers created before a later
     * error remain.
     */
    private boolean applyMediation(String data) {
        try {
            JSONObject object = new JSONObject(data);
            String geo = "geo-" + getCountryIso();

            ArrayList<String> disabled = new ArrayList<>();
            HashMap<String, ArrayList<String>> adSlots = new HashMap<>();
            // E.g. SIM country "us" looks up "geo-us"; when that key is absent the "order" array
            // is required.
            ArrayList<String> order = object.has(geo) ? toStringArray(object.getJSONArray(geo)) : toStringArray(object.getJSONArray("order"));

            if (object.has("adslots")) {
                JSONObject adSlotsObject = object.getJSONObject("adslots");
                Iterator<String> iterator = adSlotsObject.keys();
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    adSlots.put(name, toStringArray(adSlotsObject.getJSONArray(name)));
                }
            }

            if (object.has("disabled")) {
                disabled = toStringArray(object.getJSONArray("disabled"));
            }

            // Advertisers are created here, before the new order is committed; the disabled list
            // is not consulted for them, it is only read in registerAdvertiser.
            if (object.has("config")) {
                createAdvertisers(object.getJSONObject("config"));
            }

            // The "test" entry is honoured only after enableLiveTesting.
            if (isLiveTestingEnabled() && object.has("test")) {
                setTestAdvertiser(object.getString("test"));
            }

            // The three fields are replaced together only after every step above succeeded, so a
            // failure keeps the previous mediation.
            _PreferredOrder = order;
            _AdSlots = adSlots;
            _DisabledNetworks = disabled;

            return true;
        } catch (Exception ex) {
            log(ex);
        }

        return false;
    }

    public static void enablePersonalizedAdConsentDebugging() {
        _PersonalizedAdConsentDebugging = true;
    }

    /**
     * Skipped once consent is stored as accepted; otherwise downloads a JSON answer in the
     * background and, on the UI thread, either accepts automatically or shows the dialog.
     */
    private void refreshPersonalizedAdConsent() {
        if (_PersonalizedAdConsentStatus == PERSONALIZED_AD_CONSENT_STATUS_ACCEPTED)
            return;

        class Downloader extends AsyncTask<String, Integer, String> {
            @Override
            protected String doInBackground(String... strings) {
                try {
                    URL url = new URL(PERSONALIZED_AD_CONSENT_URL);
                    URLConnection connection = url.openConnection();
    
                    // getContentLength is -1 when unknown, so Math.max keeps both buffers at least
                    // 1024 bytes; a 5000-byte body gets 5000-byte buffers.
                    int fileLength = connection.getContentLength();
    
                    InputStream input = new BufferedInputStream(connection.getInputStream(), Math.max(1024, fileLength));
                    ByteArrayOutputStream output = new ByteArrayOutputStream(Math.max(1024, fileLength));
    
                    byte data[] = new byte[2048];
    
                    int len;
                    while ((len = input.read(data)) != -1) {
                        output.write(data, 0, len);
                    }
    
                    output.flush();
                    output.close();
                    input.close();
    
                    // toString decodes the bytes with the platform default charset.
                    return output.toString();
                } catch (Exception e) {
                    log(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String response) {
                int status = PERSONALIZED_AD_CONSENT_STATUS_UNKNOWN;
                try {
                    if (response != null) {
                        JSONObject json = new JSONObject(response);
                        // Only an explicit false for this flag accepts automatically; a missing
                        // key or null response leaves UNKNOWN and leads to the dialog.
                        if (json.has("is_request_in_eea_or_unknown") && !json.getBoolean("is_request_in_eea_or_unknown"))
                            status = PERSONALIZED_AD_CONSENT_STATUS_ACCEPTED;
                    }
                } catch (Exception ex) {
                    // Ignored, status not applied to default to a dialog request.
                }

                // Forces the dialog even when the response would have accepted.
                if (_PersonalizedAdConsentDebugging)
                    status = PERSONALIZED_AD_CONSENT_STATUS_UNKNOWN;

                if (status == PERSONALIZED_AD_CONSENT_STATUS_ACCEPTED)
                    applyPersonalizedAdConsentStatus(PERSONALIZED_AD_CONSENT_STATUS_ACCEPTED);
                else
                    showPersonalizedAdConsentDialog();
            }
        }

        new Downloader().execute();
    }

    /**
     * Not cancelable, so Accept is the only way out; buttons get null listeners here and are
     * rewired in onShow because the standard handler would dismiss the dialog, which must stay
     * open after the privacy policy button.
     */
    private void showPersonalizedAdConsentDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(_Activity);
        builder.setTitle("Personalized Ad Consent");
        builder.setMessage("Our partners collect data to show you personalized ad content. More information can be found in our privacy policy. You must agree to our privacy policy to use this app.");
        builder.setCancelable(false);
        builder.setNeutralButton("Privacy Policy", null);
        builder.setPositiveButton("Accept", null);

        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Buttons exist only once the dialog is shown, which is why they are wired in the
                // show listener.
                Button privacyPolicyButton = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
                privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-publisher.example/privacy-policy"));
                        _Activity.startActivity(intent);
                    }
                });

                Button acceptButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alert.dismiss();
                        applyPersonalizedAdConsentStatus(PERSONALIZED_AD_CONSENT_STATUS_ACCEPTED);
                    }
                });
            }
        });

        alert.show();
    }

    public boolean hasPersonalizedAdConsent() {
        return _PersonalizedAdConsentStatus == PERSONALIZED_AD_CONSENT_STATUS_ACCEPTED;
    }

    public int getPersonalizedAdConsentStatus() {
        return _PersonalizedAdConsentStatus;
    }

    /**
     * Runs on the UI thread so the change is ordered with other UI work; repeating the current
     * status does nothing, so deferred calls replay at most once per change.
     */
    private void applyPersonalizedAdConsentStatus(final int status) {
        _Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_PersonalizedAdConsentStatus == status)
                    return;

                _PersonalizedAdConsentStatus = status;
                _Preferences.edit().putInt(PERSONALIZED_AD_CONSENT_STATUS_KEY, _PersonalizedAdConsentStatus).apply();

                if (_PersonalizedAdConsentStatus == PERSONALIZED_AD_CONSENT_STATUS_ACCEPTED) {
                    // Replays come after the status is set, so each method now passes its consent
                    // check instead of deferring again; the parked entries stay in the map.
                    if (_DeferredApiCalls.containsKey("setMediationUrl.url") && _DeferredApiCalls.containsKey("setMediationUrl.appName"))
                        setMediationUrl(_DeferredApiCalls.get("setMediationUrl.url"), _DeferredApiCalls.get("setMediationUrl.appName"));
                    if (_DeferredApiCalls.containsKey("initializeFlurry.appId"))
                        initializeFlurry(_DeferredApiCalls.get("initializeFlurry.appId"));
                    if (_DeferredApiCalls.containsKey("initializeAdMobBanners.adUnitId"))
                        initializeAdMobBanners(_DeferredApiCalls.get("initializeAdMobBanners.adUnitId"));
                }
            }
        });
    }

    /**
     * Only data that applies cleanly is cached, so a malformed download never replaces a good
     * cache.
     */
    private void applyMediationAndCache(String data) {
        if (applyMediation(data)) {
            cacheMediationData(data);
        }
    }

    /**
     * Called by setMediationUrl and each onStart; while _URL is still null, the URL constructor
     * throws in the background and the download yields nothing.
     */
    private void loadMediationData() {
        if (_MediationDataIsLoading) {
            log("Mediation data is already loading.");
            return;
        }

        _MediationDataIsLoading = true;

        class Downloader extends AsyncTask<String, Integer, String> {
            @Override
            protected String doInBackground(String... strings) {
                try {
                    URL url = new URL(_URL);
                    URLConnection connection = url.openConnection();

                    int fileLength = connection.getContentLength();

                    InputStream input = new BufferedInputStream(connection.getInputStream(), Math.max(1024, fileLength));
                    ByteArrayOutputStream output = new ByteArrayOutputStream(Math.max(1024, fileLength));

                    byte data[] = new byte[2048];

                    int len;
                    while ((len = input.read(data)) != -1) {
                        output.write(data, 0, len);
                    }

                    output.flush();
                    output.close();
                    input.close();

                    return output.toString();
                } catch (Exception e) {
                    log(e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(String data) {
                // A failed download returns null and leaves the current mediation in place.
                if (data != null)
                    applyMediationAndCache(data);
                _MediationDataIsLoading = false;
            }
        }

        new Downloader().execute();

    }

    /**
     * Does nothing when ads are disabled. Each call schedules creation on its own Timer after the
     * current delay plus 1 ms and then adds the increment, staggering registrations; the disabled
     * list is checked when the timer fires, and creation runs on the UI thread only if the name is
     * still absent.
     */
    private void registerAdvertiser(final String name, final AdvertiserFactory factory) {
        if (_AdsDisabled) {
            return;
        }

        TimerTask task = new TimerTask() {
            public void run() {
                if (!_DisabledNetworks.contains(name)) {
                    _Activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!_Advertisers.containsKey(name)) {
                                _Advertisers.put(name, factory.create());
                            }
                        }
                    });
                }
            }
        };

        Timer timer = new Timer();
        timer.schedule(task, _InitializationDelay + 1);

        _InitializationDelay += _InitializationDelayIncrement;
    }

    /**
     * Forwards to every created advertiser, then refetches mediation so each start of the Activity
     * picks up the latest config.
     */
    public void onStart() {
        for (Advertiser advertiser : _Advertisers.values()) {
            advertiser.onStart(_Activity);
        }
        loadMediationData();
    }

    public void onStop() {
        for (Advertiser advertiser : _Advertisers.values()) {
            advertiser.onStop(_Activity);
        }
    }

    /**
     * Clearing the click-out flag here lets showAd work again once the user returns from an ad's
     * click-through.
     */
    public void onResume() {
        for (Advertiser advertiser : _Advertisers.values()) {
            advertiser.onResume(_Activity);
        }

        if (_Banner != null)
            _Banner.resume();

        _ClickedOut = false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (Advertiser advertiser : _Advertisers.values()) {
            advertiser.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Kept in a nested bundle under "version1Ads" so keys cannot collide with the host's own
     * state; onRestoreInstanceState reads the same keys.
     */
    public void onSaveInstanceState(Bundle outState) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("adsDisabled", _AdsDisabled);
        bundle.putBoolean("bannerShowing", _BannerShowing);
        bundle.putBoolean("clickedOut", _ClickedOut);
        bundle.putInt("bannerLocation", _BannerLocation);
        bundle.putInt("bannerY", _BannerY);
        outState.putBundle("version1Ads", bundle);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Bundle bundle = savedInstanceState.getBundle("version1Ads");
            if (bundle != null) {
                _AdsDisabled = bundle.getBoolean("adsDisabled");
                _BannerShowing = bundle.getBoolean("bannerShowing");
                _ClickedOut = bundle.getBoolean("clickedOut");
                _BannerLocation = bundle.getInt("bannerLocation");
                _BannerY = bundle.getInt("bannerY");
            }
        }
    }

    public void onPause() {
        for (Advertiser advertiser : _Advertisers.values()) {
            advertiser.onPause(_Activity);
        }

        if (_Banner != null)
            _Banner.pause();
    }

    public void onDestroy() {
        for (Advertiser advertiser : _Advertisers.values()) {
            advertiser.onDestroy(_Activity);
        }

        if (_Banner != null)
            _Banner.destroy();
    }

    /**
     * Every advertiser is offered the event, even after one has handled it; returns true if any
     * did.
     */
    public boolean onBackPressed() {
        boolean handled = false;

        for (Advertiser advertiser : _Advertisers.values()) {
            if (advertiser.onBackPressed()) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Called when an advertiser's ad closes; clears the running flag, starts the cooldown checked
     * by showAd, then notifies the listener.
     */
    public void adComplete() {
        _AdRunning = false;
        _LastAdCompleteTime = System.currentTimeMillis();

        if (_Listener != null) {
            _Listener.adComplete();
        }
    }

    /**
     * Stays set until onResume.
     */
    public void adClickedOut() {
        _ClickedOut = true;
    }

    public Activity getActivty() {
        return _Activity;
    }

    /**
     * Ignored when ads are disabled, without parking the id; without consent the id is parked for
     * replay. Creates and loads a smart banner on the UI thread but does not attach it, which
     * showBannerAd does.
     */
    public void initializeAdMobBanners(String adUnitId) {
        if (_AdsDisabled)
            return;

        if (!hasPersonalizedAdConsent()) {
            _DeferredApiCalls.put("initializeAdMobBanners.adUnitId", adUnitId);
            return;
        }

        final String id = adUnitId;
        _Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _Banner = new AdView(_Activity);
                _Banner.setAdSize(AdSize.SMART_BANNER);
                _Banner.setAdUnitId(id);

                AdRequest adRequest = new AdRequest.Builder().build();
                _Banner.loadAd(adRequest);
            }
        });
    }

    /**
     * Ignored until the banner exists, and when it is already showing at the same position; a
     * different position moves it.
     */
    public void showBannerAd(final int bannerAdPosition, final boolean animated) {
        if (_Banner == null)
            return;

        if (_BannerShowing && bannerAdPosition == _BannerLocation)
            return;

        _BannerShowing = true;
        _BannerLocation = bannerAdPosition;
        _Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first show wraps the banner in a full-screen LinearLayout added as an extra
                // content view; later calls reuse that parent and only change its gravity.
                LinearLayout view = (LinearLayout) _Banner.getParent();
                if (view == null) {
                    view = new LinearLayout(_Activity);
                    view.addView(_Banner);
                    _Activity.addContentView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }

                int x = 0;
                int y = 0;

                float rotation = 0;

                // Start offsets put the banner one banner height beyond its edge, e.g. a
                // 50-pixel-high bottom banner starts 50 px down and slides to 0; side banners are
                // rotated 90 degrees, so their height is their horizontal extent.
                if (bannerAdPosition == BANNER_AD_LOCATION_TOP) {
                    view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                    y = -_Banner.getHeight();
                } else if (bannerAdPosition == BANNER_AD_LOCATION_BOTTOM) {
                    view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                    y = _Banner.getHeight();
                } else if (bannerAdPosition == BANNER_AD_LOCATION_LEFT) {
                    view.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    x = -_Banner.getHeight();
                    rotation = 90;
                } else if (bannerAdPosition == BANNER_AD_LOCATION_RIGHT) {
                    view.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    x = _Banner.getHeight();
                    rotation = -90;
                }

                _Banner.setBackgroundColor(Color.BLACK);
                _Banner.setBackgroundColor(Color.TRANSPARENT);
                _Banner.setVisibility(View.VISIBLE);
                _Banner.setRotation(rotation);

                if (bannerAdPosition == BANNER_AD_LOCATION_LEFT || bannerAdPosition == BANNER_AD_LOCATION_RIGHT)
                    _Banner.setVisibility(View.INVISIBLE);

                TranslateAnimation a = new TranslateAnimation(x, 0, y, 0);
                // The whole wrapper layout is animated; a zero duration jumps straight to the end
                // position.
                a.setDuration(animated ? 500 : 0);

                if (view == null) {
                    logAnalyticsEvent("Banner Layout Null Show");
                } else if (a == null) {
                    logAnalyticsEvent("Banner Animation Null Show");
                } else {
                    view.startAnimation(a);
                }
            }
        });
    }

    /**
     * The flag is cleared before the UI work so isBannerAdShowing reports the hide at once.
     */
    public void hideBannerAd(final boolean animated) {
        if (_Banner == null)
            return;

        if (!_BannerShowing)
            return;

        _BannerShowing = false;
        _Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearLayout view = (LinearLayout) _Banner.getParent();

                int x = 0;
                int y = 0;

                if (_BannerLocation == BANNER_AD_LOCATION_TOP) {
                    y = -_Banner.getHeight();
                } else if (_BannerLocation == BANNER_AD_LOCATION_BOTTOM) {
                    y = _Banner.getHeight();
                } else if (_BannerLocation == BANNER_AD_LOCATION_LEFT) {
                    x = -_Banner.getWidth();
                } else if (_BannerLocation == BANNER_AD_LOCATION_RIGHT) {
                    x = _Banner.getWidth();
                }

                // Slides from place to one height past a top or bottom edge, or one width past a
                // side; fillAfter holds the end position.
                TranslateAnimation a = new TranslateAnimation(0, x, 0, y);
                a.setDuration(animated ? 500 : 0);
                a.setFillAfter(true);

                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Rechecked at the end because showBannerAd may have run meanwhile, in
                        // which case the banner is left visible.
                        if (!_BannerShowing) {
                            _Banner.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                if (view == null) {
                    logAnalyticsEvent("Banner Layout Null Hide");
                } else if (a == null) {
                    logAnalyticsEvent("Banner Animation Null Hide");
                } else {
                    view.startAnimation(a);
                }
            }
        });
    }

    public boolean isBannerAdShowing() {
        return _BannerShowing;
    }

    /**
     * Returns {x, y, width, height}, all zero without a banner. CONSTANT gives only y, and only
     * for a bottom banner, measured once on screen and cached in _BannerY; other types use the
     * view's x and y in its parent. Side positions swap width and height to match the rotation.
     */
    public int[] getBannerAdBounds(int type) {
        int x = 0, y = 0, width = 0, height = 0;

        if (_Banner != null) {
            if (type == BANNER_AD_BOUNDS_TYPE_CONSTANT) {
                if (_BannerLocation == BANNER_AD_LOCATION_BOTTOM) {
                    if (_BannerY == 0) {
                        int location[] = new int[2];
                        _Banner.getLocationOnScreen(location);
                        _BannerY = location[1];
                    }
                    y = _BannerY;
                }
            } else {
                x = Math.round(_Banner.getX());
                y = Math.round(_Banner.getY());
            }

            if (_BannerLocation == BANNER_AD_LOCATION_LEFT || _BannerLocation == BANNER_AD_LOCATION_RIGHT) {
                width = Math.round(_Banner.getHeight());
                height = Math.round(_Banner.getWidth());
            } else {
                width = Math.round(_Banner.getWidth());
                height = Math.round(_Banner.getHeight());
            }
        }

        return new int[]{x, y, width, height};
    }

    /**
     * Without consent the app id is parked for replay; once built, logAnalyticsEvent starts
     * sending events.
     */
    public void initializeFlurry(String appId) {
        if (!hasPersonalizedAdConsent()) {
            _DeferredApiCalls.put("initializeFlurry.appId", appId);
            return;
        }

        _FlurryInitialized = true;
        new FlurryAgent.Builder()
            .withLogEnabled(false)
            .build(_Activity, appId);
    }

    public void logAnalyticsEvent(String event) {
        if (!_FlurryInitialized)
            return;

        FlurryAgent.logEvent(event);
    }

    /**
     * Falls back to the plain event when there are no keys or the counts differ, e.g. 2 keys and 3
     * values logs without parameters. Keys and values pair by index, and a repeated key keeps its
     * last value.
     */
    public void logAnalyticsEvent(String event, String[] keys, String[] values) {
        if (!_FlurryInitialized)
            return;

        if(keys.length == 0 || keys.length != values.length) {
            logAnalyticsEvent(event);
            return;
        }

        Map<String, String> params = new HashMap<>();
        for(int i = 0; i < keys.length; i++) {
            params.put(keys[i], values[i]);
        }

        FlurryAgent.logEvent(event, params);
    }

    @Override
    public int getRequestCode() {
        return 429;
    }
}
