/*
 * Boots MainActivity under Robolectric with a WebView package already set, then checks that its
 * Capacitor bridge has PrasFiles registered and loads the local start page; start() is also used
 * by the plugin tests to get a live activity.
 */
package in.pelbedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** Starts the app as Android would; Capacitor needs a WebView package, which Robolectric leaves null. */
  static MainActivity start() {
    // The WebView package has to be set before buildActivity, because setup() runs the activity's
    // creation, where Capacitor needs it.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test
  public void startsTheBridgeWithPrasFilesAndLoadsTheApp() {
    Bridge bridge = start().getBridge();
    assertNotNull(bridge.getPlugin("PrasFiles"));
    assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
  }
}
