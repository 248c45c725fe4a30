/*
 * Checks how IntentLauncher turns links into started activities. Robolectric shadows register fake
 * handlers with the package manager and read back the next activity started on the application
 * context. Also covers how OpenType values are parsed from names and printed back.
 */
package com.cyratro.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.cyratro.sdk.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentLauncherTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Builds a ResolveInfo that names one activity by package and class, the form the shadow
     * package manager returns for an intent it resolves.
     */
    private static ResolveInfo handler(String packageName, String className) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = className;
        return info;
    }

    @Test
    public void anIntentLinkWithoutAHandlerOpensTheStorePageWithTheReferrer() {
        TestSupport.installBrowser(context, "org.example.browser", "org.example.browser.Main");

        // An intent: URI whose target package has no handler. The expected start is the store's
        // details page for org.example.game, with the URI's query passed as referrer. Here
        // utm_source=ad&x=1 is percent-encoded by Uri.encode to utm_source%3Dad%26x%3D1. That page
        // is expected to open in the browser's component.
        IntentLauncher.openLink(context, "intent://open?utm_source=ad&x=1#Intent;scheme=game;package=org.example.game;end");

        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=org.example.game&referrer="
                + Uri.encode("utm_source=ad&x=1"), started.getDataString());
        assertEquals("org.example.browser.Main", started.getComponent().getClassName());
    }

    @Test
    public void aStoreLinkPrefersTheStoreAppOverTheChooser() {
        String url = "https://play.google.com/store/apps/details?id=org.example.game";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Three handlers resolve the same view intent: the system resolver activity first, then a
        // browser, then the store app. The expected start is the store app, so neither the chooser
        // nor the earlier browser entry is picked.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(view,
                handler("android", "com.android.internal.app.ResolverActivity"));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(view, handler("org.example.browser", "org.example.browser.Main"));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(view, handler("com.android.vending", "com.google.android.finsky.Main"));

        IntentLauncher.openLink(context, url);

        assertEquals("com.google.android.finsky.Main", shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openTypesParseAndInternalOpensOnlyMarketLinks() {
        // Parsing ignores case, and an unknown name gives null. A null type prints as "EXTERNAL",
        // so an unset type is named as external.
        assertEquals(IntentLauncher.OpenType.Internal, IntentLauncher.parseOpenType("INTERNAL"));
        assertEquals(IntentLauncher.OpenType.External, IntentLauncher.parseOpenType("external"));
        assertNull(IntentLauncher.parseOpenType("popup"));
        assertEquals("EXTERNAL", IntentLauncher.openTypeName(null));
        assertEquals("INTERNAL", IntentLauncher.openTypeName(IntentLauncher.OpenType.Internal));
        TestSupport.installBrowser(context, "org.example.browser", "org.example.browser.Main");

        // With Internal, a plain web link that is not a store link starts no activity. With
        // External, the same link starts an activity whose data is the URL.
        IntentLauncher.openWithType(context, IntentLauncher.OpenType.Internal, "https://ad.example/a");
        assertNull(shadowOf(context).getNextStartedActivity());
        IntentLauncher.openWithType(context, IntentLauncher.OpenType.External, "https://ad.example/a");
        assertEquals("https://ad.example/a", shadowOf(context).getNextStartedActivity().getDataString());
    }
}
