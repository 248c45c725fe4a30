package com.cyratro.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.net.URISyntaxException;
import java.util.List;

public final class IntentLauncher {
    
    /**
     * null maps to "EXTERNAL" just as External does.
     */
    public static String openTypeName(OpenType openType) {
        if (openType == null) {
            return "EXTERNAL";
        }
        switch (openType) {
            case Internal:
                return "INTERNAL";
            default:
            	return "EXTERNAL";
        }
    }
    
    public static enum OpenType {
        Internal,
        External
    }
    
    private static void openUrlInBrowser(Context paramContext, String url) {
		PackageManager localPackageManager = paramContext.getPackageManager();
		Intent localIntent = new Intent("android.intent.action.VIEW", toUri(url));
		ResolveInfo localResolveInfo = localPackageManager.resolveActivity(localIntent, PackageManager.MATCH_DEFAULT_ONLY);

		// When no default handler is set, resolveActivity returns the system resolver. An activity
		// name containing "resolveractivity" is taken as that case, and a handler is then picked
		// from the full match list instead of showing a chooser.
		if ((localResolveInfo != null) && (!localResolveInfo.activityInfo.name.toLowerCase().contains("resolveractivity"))) {
			startResolvedActivity(paramContext, localIntent, localResolveInfo);
		} else {
            List<ResolveInfo> localList = localPackageManager.queryIntentActivities(localIntent, PackageManager.MATCH_DEFAULT_ONLY);
			if (localList.size() > 0) {
				boolean opened = false;
				// Prefer the Play Store app for Play Store links
				if (url.startsWith("https://play.google.com")){
                    for (int i = 0; i < localList.size(); i++) {
						ResolveInfo localResolveInfo2 = localList.get(i);
						if (localResolveInfo2.activityInfo.name.contains(".finsky.")) {
                            startResolvedActivity(paramContext, localIntent, localResolveInfo2);
                            opened = true;
                            break;
						}
					}
				}
				if (!opened) {
					// Without a preferred store match, the first match in the order the package
					// manager returned is used.
					startResolvedActivity(paramContext, localIntent, localList.get(0));	
				}
			} else {
				// With no matches at all, the resolve result from above is passed on; if it is
				// null, startResolvedActivity does nothing.
				startResolvedActivity(paramContext, localIntent, localResolveInfo);
			}
		}
	}
    
    public static Uri toUri(String url){
        return Uri.parse(url);
    }
    
    private static Intent parseIntent(String intentString) throws URISyntaxException{
        return Intent.parseUri(intentString, 0);
    }
    
    /**
     * Pins the intent to the chosen activity; FLAG_ACTIVITY_NEW_TASK is needed because the context
     * need not be an Activity.
     */
    private static void startResolvedActivity(Context paramContext, Intent paramIntent, ResolveInfo paramResolveInfo) {
		if (paramResolveInfo != null) {
			paramIntent.setClassName(paramResolveInfo.activityInfo.packageName, paramResolveInfo.activityInfo.name);
			paramIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			paramContext.startActivity(paramIntent);
		}
	}
    
    private static void openIntentLink(Context context, String url) {
    	try {
            Intent intent = parseIntent(url);
            // Adding BROWSABLE and clearing component and selector keep the URI from naming an
            // exact target, so only activities that accept browsable links for this data can
            // resolve.
            intent.addCategory("android.intent.category.BROWSABLE");
            intent.setComponent(null);
            intent.setSelector(null);
            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
	            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            context.startActivity(intent);
            } else {
                // No handler installed: open the target app's Play Store page instead
                String link = "https://play.google.com/store/apps/details?id=" + intent.getPackage();
                // The data URI's encoded query becomes the referrer, encoded once more, so a query
                // a=1&b=2 appends &referrer=a%3D1%26b%3D2. If getData returns null, this line
                // throws and lands in the catch below.
                String referText = intent.getData().getEncodedQuery();
                if (referText != null) {
                    link += "&referrer=" + Uri.encode(referText);
                }
                openUrlInBrowser(context, link);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
    	} catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void openLink(Context context, String url) {
    	if (url.startsWith("intent://")) {
    		openIntentLink(context, url);
        } else {
            openUrlInBrowser(context, url);
        }
	}
    
    public static void openMarketLink(Context context, String url) {
    	// Only URLs starting with "market", in any case, are opened; any other URL is ignored.
    	if(url.toLowerCase().startsWith("market"))
    	{
    		openLink(context, url);
    	}
    }
    
    public static void openWithType(Context context, OpenType openType, String url) {
        // Internal restricts opening to market links, while External opens any link.
        switch (openType) {
            case External:
                openLink(context, url);
                break;
            case Internal:
                openMarketLink(context, url);
                break;
            default:
                break;
        }
    }
    
    public static boolean isBlank(String text) {
        return text == null || text.length() == 0;
    }
    
    /**
     * Matching is case-insensitive; empty, null or unknown text returns null.
     */
    public static OpenType parseOpenType(String sType)
    {
    	OpenType openType = null;
    	if (TextUtils.isEmpty(sType)) { ;
        }
        else if (sType.equalsIgnoreCase("internal")) {
        	openType = OpenType.Internal;
        } 
        else if (sType.equalsIgnoreCase("external")) {
        	openType = OpenType.External;
        }
    	
        return openType;
    }
}
