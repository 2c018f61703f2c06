/*
 * Robolectric tests for MainActivity's url_launcher channel, called through the Dart helper with
 * the fixed launchUrl arguments that launch() builds. The headers choose the opener. No headers,
 * or only Accept, Accept-Language, Content-Language and Content-Type in any letter case, give a
 * custom tab view intent; any other header gives the plugin's WebViewActivity. The tests also
 * cover the error without an activity and how supportsCustomTabs depends on the browser's package
 * exporting the tabs service.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import app.plugin.MultiPlugin;
import io.flutter.plugins.urllauncher.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class UrlLauncherTest {
    /**
     * Extra key under which both openers must receive the headers as a Bundle.
     */
    private static final String HEADERS = "com.android.browser.headers";
    private Dart dart;

    @Before
    public void start() {
        dart = Dart.start();
    }

    @Test
    public void carriedHeadersOpenACustomTab() {
        // The names are in mixed case. They still count as carried, and the sent bundle must hold
        // each name exactly as given.
        Map<String, Object> carried = Map.of("Accept", "text/html", "Content-Language", "ru",
                "content-type", "text/plain", "ACCEPT-LANGUAGE", "ru-RU");
        // With null headers the bundle must still be sent, and empty, since its key set is
        // compared.
        for (Map<String, Object> headers : new Map[]{null, carried}) {
            assertEquals(true, launch(headers));
            Intent intent = next();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse("https://example.org/a"), intent.getData());
            assertNull(intent.getComponent());
            // No component plus a session extra mark a custom tab rather than the web view.
            assertTrue(intent.hasExtra("android.support.customtabs.extra.SESSION"));
            Bundle sent = intent.getBundleExtra(HEADERS);
            Map<String, Object> expected = headers == null ? Map.of() : headers;
            assertEquals(expected.keySet(), sent.keySet());
            for (String key : expected.keySet()) {
                assertEquals(expected.get(key), sent.getString(key));
            }
        }
    }

    @Test
    public void anyOtherHeaderOpensTheWebView() {
        // Authorization is not one of the carried names, so both headers go to the web view
        // instead.
        assertEquals(true, launch(Map.of("Accept", "text/html", "Authorization", "Bearer t")));
        Intent intent = next();
        assertEquals(new ComponentName(dart.activity, WebViewActivity.class), intent.getComponent());
        assertEquals("https://example.org/a", intent.getStringExtra("url"));
        // The defaults are the opposite of the sent flags, so these checks prove the flags were
        // passed on.
        assertTrue(intent.getBooleanExtra("enableJavaScript", false));
        assertFalse(intent.getBooleanExtra("enableDomStorage", true));
        Bundle sent = intent.getBundleExtra(HEADERS);
        assertEquals("Bearer t", sent.getString("Authorization"));
        assertEquals("text/html", sent.getString("Accept"));
    }

    @Test
    public void withoutAnActivityTheCallAnswersAnError() {
        // Swaps in a plugin built from the application context and nulls. Launching through it
        // must fail with NO_ACTIVITY and start nothing.
        dart.activity.linkOpener = new MultiPlugin(dart.activity.getApplicationContext(), null, null, 14);
        try {
            launch(null);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("NO_ACTIVITY:"));
        }
        assertNull(shadowOf(dart.activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void customTabsOnlyWhenTheDefaultBrowserExportsTheService() {
        ShadowPackageManager pm = shadowOf(dart.activity.getPackageManager());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "com.browser.Main";
        // Makes com.browser the activity that resolves a plain http view intent.
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), browser);
        // A tabs service in another package must not count. The same service in the browser's
        // package then gives true.
        addTabsService(pm, new ComponentName("com.other", "com.other.Tabs"));
        assertEquals(false, dart.call(MainActivity.URL_LAUNCHER, "supportsCustomTabs", null));
        addTabsService(pm, new ComponentName("com.browser", "com.browser.Tabs"));
        assertEquals(true, dart.call(MainActivity.URL_LAUNCHER, "supportsCustomTabs", null));
    }

    private static void addTabsService(ShadowPackageManager pm, ComponentName service) {
        // The service must be exported and must declare the CustomTabsService action.
        pm.addServiceIfNotPresent(service).exported = true;
        pm.addIntentFilterForService(service, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
    }

    private Object launch(Map<String, Object> headers) {
        return dart.call(MainActivity.URL_LAUNCHER, "launchUrl", Dart.args("url", "https://example.org/a",
                "headers", headers, "useWebView", false, "enableJavaScript", true, "enableDomStorage", false,
                "showTitle", true));
    }

    private Intent next() {
        return shadowOf(dart.activity.getApplication()).getNextStartedActivity();
    }
}
