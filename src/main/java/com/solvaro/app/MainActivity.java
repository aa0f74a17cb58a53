package com.solvaro.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

/** The start: shows the web UI from the assets with the Bridge registered on it, and keeps the
 * speech Listener. */
public class MainActivity extends Activity {

  WebView web;
  Bridge bridge;
  Listener listener;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    bridge = new Bridge(this, web);
    listener = new Listener(this, bridge);
    web.addJavascriptInterface(bridge, "SolvaroBridge");
    setContentView(web);
    web.loadUrl("file:///android_asset/index.html");
  }

  /** Called from pool threads; the window flag is switched on the UI thread. */
  void keepScreenOn(boolean on) {
    runOnUiThread(() -> {
      if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    });
  }

  @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
    if (code == Listener.PERM_REQ)
      listener.onPermission(res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED);
  }

  @Override protected void onDestroy() {
    bridge.shutdown();
    super.onDestroy();
  }
}
