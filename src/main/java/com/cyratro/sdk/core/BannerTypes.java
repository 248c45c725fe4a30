/*
 * Names the banner layouts the server sends and maps their wire strings to enum constants.
 */
package com.cyratro.sdk.core;

import android.text.TextUtils;

public final class BannerTypes {
    /**
     * Each constant carries its wire string, which toString returns in place of the constant name,
     * so TOP_SCREEN prints as "ANDROID_STANDARD".
     */
    public enum BannerType {
        FULLSCREEN("ANDROID_FULLSCREEN"),
        SQUARE("ANDROID_SQUARE"),
        TOP_SCREEN("ANDROID_STANDARD"),
        BOTTOM_SCREEN("BOTTOM_SCREEN"),
        LINK("ANDROID_LINK"),
        NOTIFICATION("ANDROID_NOTIFICATION"),
        OFFER("ANDROID_OFFER"),
        ANDROID_VIDEO("ANDROID_VIDEO"),
        ANY("ANDROID_ANY");
        
        private final String typeName;

        private BannerType(String typeName) {
            this.typeName = typeName;
        }
        
        @Override
        public final String toString() {
            return typeName;
        }
    }
    
    /**
     * Compares case-insensitively against the wire strings of seven constants, so
     * "android_standard" yields TOP_SCREEN. A null, empty or unmatched string yields null, and so
     * do the wire strings of BOTTOM_SCREEN and ANY.
     */
    public static BannerType parseBannerType(String bannerType)
    {
    	BannerType outType = null;
    	if (TextUtils.isEmpty(bannerType)) { ;
        }
        else if (bannerType.equalsIgnoreCase(BannerType.TOP_SCREEN.toString())) {
        	outType = BannerType.TOP_SCREEN;
        } 
        else if (bannerType.equalsIgnoreCase(BannerType.FULLSCREEN.toString())) {
        	outType = BannerType.FULLSCREEN;
        }
        else if (bannerType.equalsIgnoreCase(BannerType.SQUARE.toString())) {
        	outType = BannerType.SQUARE;
        }
        else if (bannerType.equalsIgnoreCase(BannerType.LINK.toString())) {
        	outType = BannerType.LINK;
        }
        else if (bannerType.equalsIgnoreCase(BannerType.NOTIFICATION.toString())) {
        	outType = BannerType.NOTIFICATION;
        }
        else if (bannerType.equalsIgnoreCase(BannerType.ANDROID_VIDEO.toString())) {
        	outType = BannerType.ANDROID_VIDEO;
        }
        else if (bannerType.equalsIgnoreCase(BannerType.OFFER.toString())) {
        	outType = BannerType.OFFER;
        }
    	
        return outType;
    }
}
