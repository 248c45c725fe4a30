/*
 * Captures what the ad server is told about one banner request, at construction time. The
 * constructor reads the app id from Ads, the advertising id and limit-tracking flag from
 * AdIdHelper, the package name, the given source, the stored config version and the activation
 * count. toJson writes these under fixed keys. Because the fields are final, a request built
 * earlier and posted later by ApiClient.postAsync still carries the values read when it was made.
 */
package com.cyratro.sdk.core;

import android.content.Context;

import com.cyratro.sdk.Ads;
import com.cyratro.sdk.network.InstallInfo;
import com.cyratro.sdk.util.AdIdHelper;
import com.cyratro.sdk.util.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a banner request tells the ad server, read from the SDK's state when it is made.
 */
public class BannerRequest {
    private final String appId;
    private final String advertisingId;
    private final boolean limitAdTracking;
    private final String packageName;
    private final RequestSource.Source source;
    private final long configVersion;
    private final int activationStatus;

    public BannerRequest(Context context, RequestSource.Source source) {
        this.appId = Ads.getAppId();
        this.advertisingId = AdIdHelper.getAdvertisingId();
        this.limitAdTracking = AdIdHelper.isLimitAdTrackingEnabled();
        this.packageName = context.getPackageName();
        this.source = source;
        // Stored by BannerConfigLoader from the last reply that carried a version.
        this.configVersion = PreferenceStore.getLong(context, "configVersion", 0);
        // The count is stored as a long and cut to int by InstallInfo.
        this.activationStatus = InstallInfo.getActivationStatus(context);
    }

    /**
     * org.json's put drops a key whose value is null, so a missing app id or advertising id leaves
     * its key out of the JSON.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("appId", appId);
        json.put("advertisingId", advertisingId);
        json.put("limitAdTracking", limitAdTracking);
        json.put("packageName", packageName);
        // The enum constant's name, for example "APPOPEN".
        json.put("source", source.name());
        json.put("configVersion", configVersion);
        json.put("activationStatus", activationStatus);
        return json;
    }
}
