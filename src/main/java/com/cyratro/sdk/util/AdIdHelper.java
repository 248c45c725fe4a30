/*
 * Obtains the device advertising ID and limit-ad-tracking flag from Google Play services on a
 * background thread, keeps them in static fields and mirrors them into a private preferences file.
 * loadAdvertisingId must run first, since it sets prefs. Until then the getters return only the
 * in-memory values, null and false; afterwards they fall back to the persisted ones.
 */
package com.cyratro.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.cyratro.sdk.Ads;

public abstract class AdIdHelper {

    private static final String PREFS_NAME = "play_services";
    private static final String KEY_ID = "play_services_id";
    private static final String KEY_LIMITS = "play_services_limits";
    /**
     * Null until loadAdvertisingId passes the availability check; every static method here shares
     * it.
     */
    private static SharedPreferences prefs;

    private static String advertisingId = null;

    private static boolean limitAdTracking = false;

    public static synchronized String getAdvertisingId() {
        if (prefs != null && advertisingId == null) {
            advertisingId = prefs.getString(KEY_ID, null);
        }
        return advertisingId;
    }

    public static synchronized void loadAdvertisingId(final Context context, final Ads.InitCallback callback) {
        if (!isPlayServicesAvailable()) {
            callback.onInitFailed();
            return;
        }
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Only the in-memory value is checked, so a cold start refetches even when an earlier run
        // stored an ID that getAdvertisingId has not yet read.
        if (AdIdHelper.advertisingId == null) {
            // getAdvertisingIdInfo blocks and may not run on the main thread, so it runs in
            // doInBackground, while onPostExecute saves the result and calls back on the main
            // thread.
            new AsyncTask<Void, Void, AdvertisingIdClient.Info>() {

                @Override
                protected AdvertisingIdClient.Info doInBackground(Void[] params) {
                    return fetchAdvertisingInfo();
                }

                @Override
                protected void onPostExecute(AdvertisingIdClient.Info info) {
                    saveInfo(info);
                }

                // Every failure is swallowed and yields null.
                protected AdvertisingIdClient.Info fetchAdvertisingInfo() {
                    AdvertisingIdClient.Info adInfo = null;
                    try {
                        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                    } catch (GooglePlayServicesNotAvailableException e) {
                    } catch (GooglePlayServicesRepairableException e) {
                    } catch (Exception e) {
                    }
                    return adInfo;
                }

                protected void saveInfo(AdvertisingIdClient.Info info) {
                    // A null info from a failed fetch throws inside this try and is reported
                    // through onInitFailed. apply writes the preferences asynchronously, so the
                    // in-memory copy is set right after for immediate reads.
                    try {
                        prefs.edit().putString(KEY_ID, info.getId())
                                .putBoolean(KEY_LIMITS, info.isLimitAdTrackingEnabled()).apply();

                        storeAdvertisingId(info.getId(), info.isLimitAdTrackingEnabled());
                        callback.onInitialized();
                    } catch (Exception e) {
                        callback.onInitFailed();
                    }
                }
            }.execute();
        } else {
            callback.onInitialized();
        }
    }

    private static synchronized void storeAdvertisingId(String id, boolean limitAds) {
        advertisingId = id;
        limitAdTracking = limitAds;
    }

    public static synchronized boolean isLimitAdTrackingEnabled() {
        // Only a false value triggers the preference read, so once true is seen it is kept until
        // storeAdvertisingId overwrites it.
        if (prefs != null && !limitAdTracking) {
            limitAdTracking = prefs.getBoolean(KEY_LIMITS, false);
        }
        return limitAdTracking;
    }

    private synchronized static boolean isPlayServicesAvailable() {
        String className = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
        return NetUtils.isClassPresent(className);
    }
}
