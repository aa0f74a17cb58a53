package com.solvaro.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Plays the page: starts MainActivity, sends calls through the JavaScript interface that it
 * registered, and keeps every resolve and emit that the page receives, in order. */
class Page {
  final ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
  final MainActivity act = ctl.get();
  final WebView web = act.web;
  final Bridge bridge = (Bridge) shadowOf(web).getJavascriptInterface("SolvaroBridge");
  /** Each entry: [kind, id or event, parsed value]. */
  final List<Object[]> seen = new ArrayList<>();
  String lastJs;
  int next = 0;

  /** Runs the main looper's tasks one by one, reading what each hands to the page. */
  void pump() {
    ShadowLooper l = shadowOf(Looper.getMainLooper());
    while (!l.isIdle()) {
      l.runOneTask();
      String js = shadowOf(web).getLastEvaluatedJavascript();
      if (js == null || js == lastJs) continue;
      lastJs = js;
      String kind = js.substring("window.__solvaroNative.".length(), js.indexOf('('));
      try {
        JSONArray a = new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')) + "]");
        seen.add(new Object[]{kind, a.getString(0), new JSONTokener(a.getString(1)).nextValue()});
      } catch (Exception e) { throw new RuntimeException(js, e); }
    }
  }

  /** Sends a call as the page does; returns its id. */
  String send(String method, Object args) {
    String id = "c" + (++next);
    bridge.call(id, method, args == null ? null : args.toString());
    return id;
  }

  /** Plays the page until found gives a value, up to 20 s. */
  <T> T until(Supplier<T> found, String what) {
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
      pump();
      T v = found.get();
      if (v != null) return v;
      try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
    throw new AssertionError("no " + what);
  }

  /** The answer to a call if it has come, else null; an error answer comes back as its JSON. */
  Object answered(String id) {
    return seen.stream().filter(s -> s[0].equals("resolve") && s[1].equals(id)).findFirst().map(s -> s[2]).orElse(null);
  }

  Object answer(String id) { return until(() -> answered(id), "answer to " + id); }

  JSONObject call(String method, Object args) { return (JSONObject) answer(send(method, args)); }

  JSONObject await(String event, Predicate<JSONObject> p) {
    return until(() -> events(event).stream().filter(p).findFirst().orElse(null), event + " event");
  }

  List<JSONObject> events(String event) {
    List<JSONObject> out = new ArrayList<>();
    for (Object[] s : seen) if (s[0].equals("emit") && s[1].equals(event)) out.add((JSONObject) s[2]);
    return out;
  }

  static JSONObject args(Object... kv) throws Exception {
    JSONObject o = new JSONObject();
    for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
    return o;
  }
}
