/*
 * Starts MainActivity through Page and checks that the page loads the bundled index.html, that
 * info answers with the platform and the bridge's model and work directories, and that
 * openExternal opens its URL.
 */
package com.solvaro.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test public void pageGetsDeviceFactsAndOpensLinks() throws Exception {
    Page page = new Page();
    assertEquals("file:///android_asset/index.html", shadowOf(page.web).getLastLoadedUrl());
    JSONObject info = page.call("info", null);
    assertEquals("android", info.getString("platform"));
    assertEquals(page.bridge.modelDir.getAbsolutePath(), info.getString("modelDir"));
    assertEquals(page.bridge.workDir.getAbsolutePath(), info.getString("workdir"));
    // openExternal answers ok and leaves an ACTION_VIEW intent with the URL unchanged as the next
    // started activity.
    assertEquals(true, page.call("openExternal", Page.args("url", "https://app-site.example/help")).getBoolean("ok"));
    Intent it = shadowOf(page.act).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, it.getAction());
    assertEquals("https://app-site.example/help", it.getDataString());
  }
}
