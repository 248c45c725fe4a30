/*
 * Hosts a transparent banner page in a web view and exposes itself, a blocker view and a
 * close-button view to the page's script as Border, Close and Banner. The page reads banner and
 * screen geometry from getInfo as JSON in density-independent units, then drives size and position
 * through the inherited bridge methods.
 */
package com.cyratro.sdk.banner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.cyratro.sdk.core.banner.AdViewController;
import com.cyratro.sdk.core.BannerTypes.BannerType;
import com.cyratro.sdk.util.AdConfig;

import org.json.JSONException;
import org.json.JSONObject;

public final class BannerBorderView extends BannerWebView {
	private final BannerType bannerType;
	private final float bannerWidth;
	private final float bannerHeight;

	@SuppressLint("SetJavaScriptEnabled")
	public BannerBorderView(Context context, View blocker, View closeButton, AdViewController.Listener controller, int width, int height, BannerType type) {
		super(context, width, height);
		this.controller = controller;
		this.bannerWidth = width;
		this.bannerHeight = height;
		this.bannerType = type;
		setBackgroundColor(Color.TRANSPARENT);
		addJavascriptInterface(this, "Border");
		addJavascriptInterface(blocker, "Close");
		addJavascriptInterface(closeButton, "Banner");
	}

	@JavascriptInterface
	public final void setAnimationId(int id) {
	}

	private final AdViewController.Listener controller;

	@JavascriptInterface
	public final String getInfo() throws JSONException {
		DisplayMetrics metrics = AdConfig.getDisplayMetrics(getContext());
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		float ratio = getContext().getResources().getDisplayMetrics().density;
		float screenLeft = (screenWidth - this.bannerWidth) / 2f / this.density;
		float screenTop = (screenHeight - this.bannerHeight) / 2f / this.density;
		JSONObject obj = new JSONObject();
		obj.put("bannerType", this.bannerType);
		obj.put("bannerWidth", this.bannerWidth/this.density);
		obj.put("bannerHeight", this.bannerHeight/this.density);
		obj.put("screenWidth", screenWidth / this.density);
		obj.put("screenHeight", screenHeight / this.density);
		obj.put("top", screenTop);
		obj.put("left", screenLeft);
		obj.put("ratio", ratio);
		return obj.toString();
	}

	@JavascriptInterface
	public final float getRatio() {
		return getContext().getResources().getDisplayMetrics().density;
	}

	/**
	 * Returns false without calling the superclass, so scroll requests made through overScrollBy
	 * never move the page inside the banner.
	 */
	@Override
	protected final boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		return false;
	}
}
