/*
 * Turns a JSON banner response into an array of BannerData and hands it to the subclass through
 * onBannersParsed. onJson, driven by the JsonResponseHandler base, first reads the required
 * banners array. Only when the response carries a nonzero configVersion does it replace the public
 * config fields and store that version in the default shared preferences. It then maps each array
 * entry field by field, with defaults for missing values, and runs the callback once with the
 * finished array.
 */
package com.cyratro.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.cyratro.sdk.network.JsonResponseHandler;
import com.cyratro.sdk.util.IntentLauncher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply only onBannersParsed; onJson and onError are final, so the parsing steps here
 * can't be overridden.
 */
public abstract class BannerConfigLoader extends JsonResponseHandler {

    /**
     * configVersion, domains, configUpdates and decorators keep their previous values unless a
     * response has a nonzero configVersion, in which case all four are overwritten together,
     * possibly with null.
     */
    public long configVersion = 0;
    public JSONArray domains = null;
    public JSONObject configUpdates = null;
    public JSONArray decorators = null;
    private final Context context;
    public BannerData[] banners;
    public BannerConfigLoader(Context context){
        this.context = context;
    }

    public abstract void onBannersParsed(BannerData[] banners);

    @Override
    public final void onJson(JSONObject response) throws JSONException {
        // getJSONArray throws JSONException when banners is missing or not an array, so such a
        // response stops here before any field or preference changes.
        JSONArray banners = response.getJSONArray("banners");
        // A missing configVersion reads as 0, the same as an explicit 0, and both mean no config
        // update.
        long newConfigVersion = response.optLong("configVersion", 0);
        if(newConfigVersion != 0){
            configUpdates = response.optJSONObject("configUpdates");
            domains = response.optJSONArray("domains");
            decorators = response.optJSONArray("decorators");
            configVersion = newConfigVersion;
            if(context != null){
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("configVersion", newConfigVersion);
                // commit writes the version synchronously on the calling thread.
                editor.commit();
            }
        }
        // The array has one slot per JSON entry; entries that are not objects leave their slot
        // null, so for [{...}, 5] the callback sees a two-element array whose second element is
        // null.
        this.banners = new BannerData[banners.length()];
        for(int i = 0; i < banners.length(); i++){
            JSONObject bannerData = banners.optJSONObject(i);
            if(bannerData != null){
				BannerData loadedBanner = new BannerData();
                String bannerType = bannerData.optString("bannerType");
                // An unrecognized type string leaves bannerType null, which the openType fallback
                // below treats like any non-LINK type.
                if(bannerType != null && bannerType.length() > 0){
                    loadedBanner.bannerType = BannerTypes.parseBannerType(bannerType);
                }
                String openType = bannerData.optString("openType");
                // An absent, empty or literal "null" openType falls back on the banner type: LINK
                // banners open externally, and every other type, including a null type, opens
                // internally.
                if(openType != null && openType.length() != 0 && (!openType.equalsIgnoreCase("null"))){
                    loadedBanner.openType = IntentLauncher.parseOpenType(openType);
                }
                else
                {
                    if(loadedBanner.bannerType == BannerTypes.BannerType.LINK)
                    {
                        loadedBanner.openType = IntentLauncher.OpenType.External;
                    }
                    else
                    {
                        loadedBanner.openType = IntentLauncher.OpenType.Internal;
                    }
                }
                // optInt and optString return 0 and an empty string for missing keys; only a value
                // that reads as the text "null" is turned into a Java null in the checks that
                // follow.
                loadedBanner.id = bannerData.optInt("id");
                loadedBanner.status = bannerData.optString("status");
                loadedBanner.campaignId = bannerData.optInt("campaignId");
                loadedBanner.guid = bannerData.optString("guid");
                loadedBanner.imageWidth = bannerData.optInt("imageWidth");
                loadedBanner.imageHeight = bannerData.optInt("imageHeight");
                loadedBanner.image = bannerData.optString("image");
                if(loadedBanner.image != null && loadedBanner.image.equalsIgnoreCase("null"))
                    loadedBanner.image = null;
                loadedBanner.title = bannerData.optString("title");
                if(loadedBanner.title != null && loadedBanner.title.equalsIgnoreCase("null"))
                    loadedBanner.title = null;
				loadedBanner.url = bannerData.optString("url");
                if(loadedBanner.url != null && loadedBanner.url.equalsIgnoreCase("null"))
                    loadedBanner.url = null;
				JSONArray trackingUrls = bannerData.optJSONArray("trackingPixelUrl");
				if(trackingUrls != null)
				{
					for(int j = 0; j < trackingUrls.length(); j++){
						String u = trackingUrls.optString(j);
						loadedBanner.trackingPixelUrls.add(u);
					}
				}
				JSONArray clicksUrls = bannerData.optJSONArray("clicksUrls");
				if(clicksUrls != null)
				{
					for(int j = 0; j < clicksUrls.length(); j++){
						String u = clicksUrls.optString(j);
						// Click URLs from "clicksUrls" come before those from "clickUrl" below.
						loadedBanner.clickUrls.add(u);
					}
				}
				loadedBanner.decoratorId = bannerData.optInt("decoratorId");
				loadedBanner.html = bannerData.optString("html");
                if(loadedBanner.html != null && loadedBanner.html.equalsIgnoreCase("null"))
                    loadedBanner.html = null;
				loadedBanner.openUrlsFromHtml = bannerData.optBoolean("openUrlsFromHtml", false);
				JSONArray urls = bannerData.optJSONArray("externalUrls");
				if(urls != null)
				{
					for(int j = 0; j < urls.length(); j++){
						String u = urls.optString(j);
						loadedBanner.externalUrls.add(u);
					}
				}
				// This fixed entry is appended after any server-supplied externalUrls, so every
				// parsed banner's list ends with it even when the response has none.
				loadedBanner.externalUrls.add("googleads.g.doubleclick.net/aclk");
				loadedBanner.contentWidth = bannerData.optInt("contentWidth");
				loadedBanner.contentHeight = bannerData.optInt("contentHeight");
				loadedBanner.description = bannerData.optString("description");
                if(loadedBanner.description != null && loadedBanner.description.equalsIgnoreCase("null"))
                    loadedBanner.description = null;
				loadedBanner.buttonOkText = bannerData.optString("buttonOkText");
                if(loadedBanner.buttonOkText != null && loadedBanner.buttonOkText.equalsIgnoreCase("null"))
                    loadedBanner.buttonOkText = null;
				loadedBanner.buttonCancelText = bannerData.optString("buttonCancelText");
                if(loadedBanner.buttonCancelText != null && loadedBanner.buttonCancelText.equalsIgnoreCase("null"))
                    loadedBanner.buttonCancelText = null;
				// bundle falls back to the host app's package name when missing, empty or "null";
				// for "bundle": "" the isEmpty check restores the package name that the optString
				// default didn't apply.
				loadedBanner.bundle = bannerData.optString("bundle", context.getPackageName());
                if(TextUtils.isEmpty(loadedBanner.bundle) || loadedBanner.bundle.equalsIgnoreCase("null"))
                    loadedBanner.bundle = context.getPackageName();
				loadedBanner.sdk = bannerData.optString("sdk");
                if(loadedBanner.sdk != null && loadedBanner.sdk.equalsIgnoreCase("null"))
                    loadedBanner.sdk = null;
				loadedBanner.vast = bannerData.optString("vast");
                if(loadedBanner.vast != null && loadedBanner.vast.equalsIgnoreCase("null"))
                    loadedBanner.vast = null;
				JSONArray clickUrls = bannerData.optJSONArray("clickUrl");
				if(clickUrls != null)
				{
					for(int j = 0; j < clickUrls.length(); j++){
						String u = clickUrls.optString(j);
						loadedBanner.clickUrls.add(u);
					}
				}
				// Each banner is stored at the same index as its JSON entry, keeping slot order
				// aligned with the response.
				this.banners[i] = loadedBanner;
			}
        }
        // The callback receives the same array held in the banners field, so later changes made
        // through either reference are visible to both.
        this.onBannersParsed(this.banners);
	}

    @Override
    public final void onError() {
    }
}
