/*
 * Turns a web view into a movable, resizable banner whose page script sets its geometry through a
 * JavaScript bridge. The setters scale the page's dp values into pixels and post one shared
 * Runnable to the main thread, which writes them into the layout params and the view's X and Y.
 */
package com.cyratro.sdk.banner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class BannerWebView extends WebView {
	private final Handler handler;

	@JavascriptInterface
	public void repaint() {
		// Bridge calls arrive off the main thread, so view changes are posted to a main-looper
		// handler rather than applied here.
		handler.post(layoutUpdater);
	}

	@JavascriptInterface
	public void setLog(String data) {
	}

	@SuppressLint("SetJavaScriptEnabled")
	public BannerWebView(Context context, int width, int height) {
		super(context);
		this.width = width;
		this.height = height;

		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();

		density = metrics.density;
		handler = new Handler(Looper.getMainLooper());


		setPadding(0, 0, 0, 0);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);

		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		setLayerType(LAYER_TYPE_HARDWARE, null);

		setWebChromeClient(new WebChromeClient());
	}

	protected final float density;

	private float width;
	private float height;
	private float posX;
	private float posY;

	@JavascriptInterface
	public void setPosition(float x, float y) {
			posY = y * density;
			posX = x * density;
			repaint();
	}

	@JavascriptInterface
	public void setSize(float width, float height) {
			// For example, setSize(320, 50) at density 2 stores 640 by 100 pixels.
			this.height = height * density;
			this.width = width * density;
			repaint();
	}

	// Applies the current size and position on the main thread
	protected Runnable layoutUpdater = new Runnable() {
		@Override
		public void run() {
			ViewGroup.LayoutParams prms = getLayoutParams();
			// Size only takes effect once the view has layout params, such as after it is added to
			// a parent. Position is applied either way, and the int cast truncates the float
			// sizes.
			if (prms != null) {
				prms.width = (int) width;
				prms.height = (int) height;
				setLayoutParams(prms);
			}
			setX(posX);
			setY(posY);
			invalidate();
		}
	};
}
