/*
 * Holds booking settings that come from Firebase Remote Config and answers questions about them,
 * using a JSON string saved under the BUS_CONFIG preference. fetchRemoteConfig downloads the
 * remote values, updates the two static day limits, and writes the booking dates and the raw
 * config JSON to preferences. isAppVersionSupported and getSupportedBusTypes parse that saved JSON
 * again with parseBusConfig on each call. getInstance must be called with an Activity before
 * fetchRemoteConfig, because the stored context is cast to Activity to scope the completion
 * listener.
 */
package com.jj.twbus.Firebase;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.booking.model.BusBrand;
import app.util.StringUtils;
import prefs.AppPreferences;

public class BusConfigManager {
    /**
     * Created eagerly; getInstance only replaces the shared context and returns this same object.
     */
    private static BusConfigManager instance = new BusConfigManager();
    /**
     * Static, so the last caller of getInstance wins, and that context is kept until it is
     * replaced.
     */
    private static Context appContext = null;
    private FirebaseRemoteConfig remoteConfig;

    /**
     * These values apply until a successful fetch, and they match the fallbacks used when the
     * remote keys are empty.
     */
    public static int kbusBookingDateLimitDays = 15;
    public static int ubusBookingDateLimitDays = 17;

    public static BusConfigManager getInstance(Context context) {
        appContext = context;
        return instance;
    }

    private BusConfigManager() {}

    //-1 for older version; 0 for the same version; 1 for newer version
    public static int compareVersions(String version1, String version2) {
        // Parts are compared as numbers from left to right, stopping at the first difference:
        // "2.5.9" vs "1.5.0" gives 1 at the first part, and "1.10" vs "1.9" gives 1 because 10 >
        // 9.
        int comparisonResult = 0;
        try {
            String[] version1Components = version1.split("\\.");
            String[] version2Components = version2.split("\\.");

            int minLength = Math.min(version1Components.length, version2Components.length);

            for (int i = 0; i < minLength; i++) {
                int version1Value = Integer.valueOf(version1Components[i]);
                int version2Value = Integer.valueOf(version2Components[i]);

                if (version1Value < version2Value) {
                    comparisonResult = -1;
                    break;
                } else if (version1Value > version2Value) {
                    comparisonResult = 1;
                    break;
                }
            }

            // If both versions have the same components up to minLength,
            // the shorter version is considered older.
            if (comparisonResult == 0 && version1Components.length != version2Components.length) {
                // Example: "1.5" vs "1.5.0" matches on both shared parts, then the shorter first
                // argument gives -1.
                comparisonResult = (version1Components.length > version2Components.length) ? 1 : -1;
            }

            return comparisonResult;
        }catch (Exception e){
            // A null argument or a non-numeric part such as "5b" ends here, and returning 1 makes
            // isAppVersionSupported treat the app as supported.
            FirebaseCrashlytics.getInstance().recordException(e);
            return 1;
        }
    }

    /**
     * Returns false only when the saved config has a non-empty supportMinVersion and the installed
     * versionName compares below it; a missing config, key or value leaves the app supported.
     * supportMinVersion must be a JSON string for the cast to succeed.
     */
    public static boolean isAppVersionSupported(Context context) throws PackageManager.NameNotFoundException {
        String busConfigStr = AppPreferences.getPreferences(context).getString("BUS_CONFIG", "");
        Boolean isSupported = true;
        if(busConfigStr != null && busConfigStr.length() > 0){
            Map<String, Object> busConfig = parseBusConfig(busConfigStr);
            if(busConfig.containsKey("supportMinVersion")){
                String minVersion = (String)busConfig.get("supportMinVersion");
                if(minVersion != null && minVersion.length() > 0) {
                    PackageManager packageManager = context.getPackageManager();
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),0);
                    String currentVersion = packageInfo.versionName;
                    // Example: installed "1.4.9" against minimum "1.5.0" gives -1, so the app is
                    // unsupported.
                    int result = compareVersions(currentVersion, minVersion);
                    // supportMinVersion itself is still supported.
                    if(result < 0) {
                        isSupported = false;
                    }
                }
            }
        }

        return isSupported;
    }

    /**
     * Gson's untyped handling turns JSON objects into maps, arrays into ArrayList and numbers into
     * Double; invalid JSON throws JsonSyntaxException.
     */
    public static Map<String, Object> parseBusConfig(String busConfig){
        Gson gson = new GsonBuilder().create();
        Type type = new TypeToken<Map<String, Object>>() {}.getType();
        return gson.fromJson(busConfig, type);
    }

    /**
     * Turns saved supportBusList entries into brands in list order. Only the exact strings "kbus"
     * and "ubus" are recognised, other entries are skipped, and a repeated entry is added twice.
     * With no config or no key the result is an empty list, which HomeActivity treats as no brand
     * supported.
     */
    public static ArrayList<BusBrand> getSupportedBusTypes(Context context){
        String busConfigStr = AppPreferences.getPreferences(context).getString("BUS_CONFIG", "");
        ArrayList<BusBrand> busList = new ArrayList<>();
        if(busConfigStr != null && busConfigStr.length() > 0){
            Map<String, Object> busConfig = parseBusConfig(busConfigStr);
            if(busConfig.containsKey("supportBusList")){
                // The cast works because Gson builds JSON arrays as ArrayList; a non-string item
                // would fail when the loop reads it as String.
                ArrayList<String> busTypes = (ArrayList<String>)busConfig.get("supportBusList");
                if(busTypes != null){
                    for(String busItem : busTypes){
                        if(busItem.equals("kbus")){
                            busList.add(BusBrand.BusTypeKingBus);
                        }
                        if(busItem.equals("ubus")){
                            busList.add(BusBrand.BusTypeUBus);
                        }
                    }
                }
            }
        }
        return busList;
    }

    /**
     * Fetching and applying run asynchronously, so callers see new values only after the listener
     * runs. A failed fetch leaves the static limits and the saved preferences unchanged.
     */
    public void fetchRemoteConfig(){
        remoteConfig = FirebaseRemoteConfig.getInstance();

        // minimum fetch interval of one hour
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        // Fetches made within that hour are served from cached values instead of the server.
        remoteConfig.setConfigSettingsAsync(configSettings);
        final Map<String, Object> remoteConfigDefaults = new HashMap<>();

        // With no defaults, getString returns an empty string for a missing key, and the day-limit
        // fallbacks below handle that case.
        remoteConfig.setDefaultsAsync(remoteConfigDefaults);

        // A listener scoped to an Activity is removed when that Activity stops. The cast throws if
        // getInstance last received a context that is not an Activity.
        remoteConfig.fetch().addOnCompleteListener((Activity)appContext, new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful()) {
                    try {
                        if (remoteConfig != null) {
                            remoteConfig.activate();
                            String kBusMaximumBookingDate = remoteConfig.getString("KBusMaximumBookingDate");
                            String ubusMaximumBookingDate = remoteConfig.getString("UBusMaximumBookingDate");

                            String kBusBookingDateLimitDays = remoteConfig.getString("KBusBookingDateLimitDays");
                            String ubusBookingDateLimitDays = remoteConfig.getString("UBusBookingDateLimitDays");
                            String busConfigProperties = remoteConfig.getString("AndroidBusConfig");
                            // parsing validates the config; invalid JSON skips saving below
                            if(busConfigProperties != null && busConfigProperties.length() > 0){
                                Map<String, Object> busConfig = parseBusConfig(busConfigProperties);
                            }

                            // Empty values fall back to 15 and 17. A non-numeric value makes
                            // Integer.valueOf throw, so the catch runs before the preferences are
                            // written.
                            kBusBookingDateLimitDays = (StringUtils.isNullOrEmpty(kBusBookingDateLimitDays) ? "15" : kBusBookingDateLimitDays);
                            ubusBookingDateLimitDays = (StringUtils.isNullOrEmpty(ubusBookingDateLimitDays) ? "17" : ubusBookingDateLimitDays);

                            BusConfigManager.kbusBookingDateLimitDays = Integer.valueOf(kBusBookingDateLimitDays);
                            BusConfigManager.ubusBookingDateLimitDays = Integer.valueOf(ubusBookingDateLimitDays);

                            // commit writes synchronously. An empty AndroidBusConfig is saved as
                            // is, after which isAppVersionSupported sets no minimum and
                            // getSupportedBusTypes returns an empty list.
                            AppPreferences.getPreferences(appContext).edit().putString("KBUS_AVAILABLE_BOOKING_DATE", kBusMaximumBookingDate)
                                    .putString("UBUS_AVAILABLE_BOOKING_DATE", ubusMaximumBookingDate)
                                    .putString("BUS_CONFIG", busConfigProperties)
                                    .commit();
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        });
    }
}
