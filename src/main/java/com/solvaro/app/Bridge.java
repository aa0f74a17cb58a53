/*
 * Serves a WebView page as its native backend. The page calls call() with an id, a method name and
 * JSON arguments. call() picks a thread: the single-thread inference pool, the single-thread
 * embedding pool, the cached I/O pool, or the UI thread for speech-listener calls. dispatch() then
 * runs the method, and resolve() or reject() posts the JSON answer back through
 * window.__solvaroNative. Long work pushes events through emit() while it runs, such as token
 * batches, model load state and download progress. Downloads write a .part file that is checked
 * and renamed into modelDir.
 */
package com.solvaro.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JavaScript bridge for the Solvaro web UI. Requests arrive through {@link #call}, run on one of
 * three pools (inference, embedding, generic I/O) and are answered through
 * window.__solvaroNative; progress events are pushed back the same way.
 *
 * Covers device facts, model files and resumable downloads, in-process inference and
 * embeddings through Llama, file access, the agent's tools, HTTP and text-to-speech.
 */
public class Bridge {

  final MainActivity act;
  final WebView web;
  final Context ctx;
  /**
   * The cached pool grows a thread per concurrent task, so each download, each I/O call and the
   * two stream readers of run_command get their own thread. The two single-thread pools serialize
   * their work, so a free queued on one waits until the task running there ends.
   */
  final ExecutorService ioPool = Executors.newCachedThreadPool();
  final ExecutorService inferPool = Executors.newSingleThreadExecutor();
  final ExecutorService embedPool = Executors.newSingleThreadExecutor();

  File modelDir;            // external app files dir /models (or a user-chosen folder)
  File workDir;             // scratch/work folder, base for relative paths
  TextToSpeech tts;
  /**
   * Set from the TextToSpeech init callback, which can arrive after the constructor returns; until
   * then speak does nothing but still reports ok.
   */
  boolean ttsReady = false;

  /**
   * Role name to native model handle. ensureModel throws before storing a zero handle, so entries
   * here are non-zero; shutdown and unload free them through Llama.nativeFree.
   */
  final Map<String, Long> handles = new ConcurrentHashMap<>();
  final Map<String, String> handleFiles = new ConcurrentHashMap<>(); // role → file name we loaded (reload on switch)
  volatile long embedHandle = 0;          // a dedicated embedding context, separate from the chat model
  volatile String embedFile = null;       // which file the embed handle holds
  /**
   * Download id to its cancel flag; an entry exists while a download task runs, which lets
   * startDownload refuse a duplicate id and lets the task's finally switch keep-screen-on off once
   * the map is empty.
   */
  final Map<String, Download> downloads = new ConcurrentHashMap<>();
  /**
   * One-shot flag so the all-files settings screen opens at most once per Bridge instance.
   */
  boolean askedAllFiles = false;

  Bridge(MainActivity act, WebView web) {
    this.act = act;
    this.web = web;
    // ctx is assigned first because prefs(), used a few lines below, reads it.
    this.ctx = act.getApplicationContext();

    File ext = ctx.getExternalFilesDir(null);
    // getExternalFilesDir returns null when shared storage is unavailable, so models and work
    // files fall back to internal storage.
    if (ext == null) ext = ctx.getFilesDir();
    // Models live under the app's external files dir unless a model folder override was saved.
    String modelOverride = prefs().getString("modelDir", null);
    modelDir = modelOverride != null ? new File(modelOverride) : new File(ext, "models");
    workDir = new File(ext, "work");
    modelDir.mkdirs();
    workDir.mkdirs();

    // Called once before any model or embedder load in this Bridge.
    Llama.nativeInit();
    // TextToSpeech initializes asynchronously; the lambda only records whether init succeeded.
    tts = new TextToSpeech(ctx, st -> { ttsReady = (st == TextToSpeech.SUCCESS); });
  }

  /**
   * Private preferences file; its only key in this class is modelDir, written by setModelDir and
   * read back by the constructor on the next start.
   */
  SharedPreferences prefs() { return ctx.getSharedPreferences("solvaro", Context.MODE_PRIVATE); }

  void shutdown() {
    // The frees are submitted as tasks instead of run here, so shutdown returns at once and each
    // free waits behind whatever completion or embedding batch is using the handle.
    inferPool.submit(() -> { for (long h : handles.values()) Llama.nativeFree(h); handles.clear(); }); // after a running completion
    embedPool.submit(this::freeEmbedder);
    if (tts != null) tts.shutdown();
  }

  // ── plumbing ────────────────────────────────────────────────────────────

  /** Resolve a pending call in the page. */
  void resolve(String id, Object resultOrError) {
    // Both the id and the result are JSON-quoted as string literals, so the page receives the
    // result as JSON text. For example, resolve("7", ok()) evaluates
    // window.__solvaroNative.resolve("7","{\"ok\":true}"); String.valueOf turns a JSONObject or
    // JSONArray into its JSON text.
    final String s = "window.__solvaroNative.resolve("
        + JSONObject.quote(id) + "," + JSONObject.quote(String.valueOf(resultOrError)) + ")";
    // evaluateJavascript has to run on the WebView's thread, and resolve is called from pool
    // threads, so the script is posted instead of evaluated directly.
    web.post(() -> web.evaluateJavascript(s, null));
  }

  void reject(String id, String message) {
    // Failures travel through the same resolve path; the only thing that marks them as errors is
    // the __error key, which gets "error" when the message is null.
    try { resolve(id, new JSONObject().put("__error", message == null ? "error" : message)); }
    catch (Exception ignored) {}
  }

  /** Push a backend event into the page. */
  void emit(String event, JSONObject data) {
    // Events carry no call id; the event name and the serialized data are quoted the same way as
    // in resolve and posted to the WebView thread.
    final String s = "window.__solvaroNative.emit("
        + JSONObject.quote(event) + "," + JSONObject.quote(data.toString()) + ")";
    web.post(() -> web.evaluateJavascript(s, null));
  }

  // ── JS bridge entry point ───────────────────────────────────────────────

  @JavascriptInterface
  public void call(String id, String method, String argsJson) {
    ExecutorService pool = ioPool;
    // These methods load, free, rename or delete model files, so they share the one inferPool
    // thread and never overlap each other or a running completion; embed gets its own single
    // thread so embedding can run beside a generation, and everything else lands on the cached
    // pool.
    if ("complete".equals(method) || "ensureModel".equals(method) || "unload".equals(method)
        || "deleteModelFile".equals(method) || "promoteUpdate".equals(method) || "rollbackFile".equals(method)
        || "setModelDir".equals(method)) {
      pool = inferPool;          // one generation / model swap / freeing of a model at a time
    } else if ("embed".equals(method)) {
      pool = embedPool;
    }
    // abort is handled right here on the calling thread rather than queued, because inferPool is
    // busy with the very completion it has to stop; the page gets ok at once, before the
    // generation has actually ended.
    if ("abort".equals(method)) {
      Llama.nativeAbort();
      resolve(id, "{\"ok\":true}");
      return;
    }
    // speech-listener calls run on the UI thread
    if ("listen".equals(method) || "listenStop".equals(method) || "listenCancel".equals(method)
        || "openAppSettings".equals(method)) {
      // Speech-listener calls are posted to the UI thread; they are handled here and never reach
      // dispatch().
      act.runOnUiThread(() -> {
        try {
          JSONObject args = new JSONObject(argsJson == null ? "{}" : argsJson);
          // listen hands the call id to the listener instead of resolving here, while the other
          // three resolve with ok immediately.
          if ("listen".equals(method)) act.listener.listen(id, args);
          else if ("listenStop".equals(method)) { act.listener.stop(); resolve(id, "{\"ok\":true}"); }
          else if ("listenCancel".equals(method)) { act.listener.cancel(); resolve(id, "{\"ok\":true}"); }
          else { act.listener.openSettings(); resolve(id, "{\"ok\":true}"); }
        } catch (Throwable e) { reject(id, e.getMessage()); }
      });
      return;
    }
    // Any Throwable, including JSONException from a missing required key, is caught and turned
    // into a rejection.
    pool.submit(() -> {
      try {
        JSONObject args = new JSONObject(argsJson == null ? "{}" : argsJson);
        Object result = dispatch(method, args);
        // A method that returns null is answered with an empty JSON object.
        resolve(id, result == null ? "{}" : result);
      } catch (Throwable e) {
        // Exceptions without a message, such as a bare NullPointerException, fall back to toString
        // so the page still gets the exception class name.
        reject(id, e.getMessage() != null ? e.getMessage() : e.toString());
      }
    });
  }

  /** Runs one bridge method and returns its result. */
  Object dispatch(String method, JSONObject a) throws Exception {
    // Runs on whichever thread call() chose for the method. Names are matched exactly, and an
    // unknown name throws, which call() reports as a rejection.
    switch (method) {
      // ── context ──
      case "info": return info();
      case "setModelDir": return setModelDir(a.getString("dir"));
      case "modelStatus": return modelStatus(a.getJSONArray("models"));
      case "openExternal":
        act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(a.getString("url"))));
        return ok();
      // Fixed answer: image generation is reported as unsupported on this platform.
      case "imageStatus": return new JSONObject().put("supported", false).put("runtime", false);
      case "listenStatus": return act.listener.status();
      case "unload": unload(a.getString("role")); return ok();
      // ── models ──
      case "ensureModel": return ensureModel(a);
      // Delete a model file and its partial/update downloads, unloading it from memory first.
      case "deleteModelFile": {
        String f = a.getString("file");
        releaseFile(f);
        // These four names cover the live file, its resumable part and the staged update with its
        // part; a .prev backup from promoteUpdate is left in place.
        for (String p : new String[]{f, f + ".part", f + ".update", f + ".update.part"}) {
          new File(modelDir, p).delete();
        }
        return ok();
      }
      // ── generation (runs on inferPool) ──
      case "complete": return complete(a);
      case "embed": return embed(a);
      // ── capability ──
      case "verifyCode": {
        // only JSON can be checked here; anything else is reported as skipped
        String lang = a.optString("lang", "").toLowerCase();
        if (lang.contains("json")) {
          try { new JSONTokener(a.optString("code", "")).nextValue(); return ok(); }
          catch (Exception e) { return new JSONObject().put("ok", false).put("error", e.getMessage()); }
        }
        return new JSONObject().put("ok", true).put("skipped", true).put("reason", "no checker on Android");
      }
      // ── downloads ──
      case "download": startDownload(a); return ok();
      case "cancelDownload": {
        // Setting the flag stops the download loop and httpGet at their next check, and
        // disconnecting the current connection breaks a blocked read so that check comes sooner;
        // an unknown id still returns ok.
        Download d = downloads.get(a.getString("id"));
        if (d != null) { d.cancelled = true; try { if (d.conn != null) d.conn.disconnect(); } catch (Exception ignored) {} }
        return ok();
      }
      case "promoteUpdate": {
        String f = a.getString("file");
        File live = new File(modelDir, f);
        File upd = new File(modelDir, f + ".update");
        File prev = new File(modelDir, f + ".prev");
        // Checked before anything is unloaded, so a missing update leaves loaded models untouched.
        if (!upd.exists()) throw new Exception("No downloaded update for " + f);
        releaseFile(f);                                   // unload anything using the file before touching it
        // The older backup is dropped first so only one .prev is kept; if the live file cannot be
        // moved aside, the update stays as .update and nothing is installed.
        if (live.exists()) { prev.delete(); if (!live.renameTo(prev)) throw new IOException("Could not keep previous version"); }
        if (!upd.renameTo(live)) throw new IOException("Could not install update");
        // prev reports whether any .prev exists afterwards; with no live file the old .prev is not
        // deleted, so it can still be true.
        return new JSONObject().put("ok", true).put("prev", prev.exists());
      }
      case "rollbackFile": {                              // restore .prev, keeping the current file as the new .prev
        String f = a.getString("file");
        File live = new File(modelDir, f);
        File prev = new File(modelDir, f + ".prev");
        File tmp = new File(modelDir, f + ".swap");
        if (!prev.exists()) throw new Exception("No previous version kept for " + f);
        releaseFile(f);
        // Three-way swap through .swap. With live A and .prev B: A becomes .swap, B becomes live,
        // then .swap becomes .prev, ending with live B and .prev A. With no live file, .prev
        // simply becomes live and no .prev remains.
        if (live.exists()) live.renameTo(tmp);
        prev.renameTo(live);
        if (tmp.exists()) tmp.renameTo(prev);
        return ok();
      }
      case "fileStat": {
        // length() and lastModified() give 0 for a missing file, so exists is what tells a missing
        // file from an empty one.
        File f = new File(modelDir, a.getString("file"));
        return new JSONObject().put("exists", f.exists()).put("size", f.length()).put("mtime", f.lastModified());
      }
      case "deleteModel": {
        // Runs on ioPool, and unlike deleteModelFile it neither releases loaded handles nor
        // removes update files.
        new File(modelDir, a.getString("file")).delete();
        new File(modelDir, a.getString("file") + ".part").delete();
        return ok();
      }
      // ── filesystem ──
      case "deleteFile": {                       // restricted to the memory folder
        File f = abs(a.optString("path"));
        // Canonical paths resolve ".." segments and symbolic links before the prefix comparison;
        // memoryDir() also creates memory/docs as a side effect.
        if (!f.getCanonicalPath().startsWith(memoryDir().getCanonicalPath()))
          throw new IOException("Only Solvaro memory files can be deleted this way");
        f.delete();
        return ok();
      }
      case "statPath": {
        File f = abs(a.optString("path"));
        return f.exists() ? new JSONObject().put("exists", true).put("path", f.getAbsolutePath())
            .put("size", f.length()).put("mtimeMs", f.lastModified()).put("isDir", f.isDirectory())
            : new JSONObject().put("exists", false);
      }
      case "readBytes": {
        File f = abs(a.getString("path"));
        if (!f.isFile()) throw new FileNotFoundException("No such file: " + f);
        // The cap is the smaller of the caller's maxBytes and 40 MB. For example, maxBytes of 100
        // MB still caps at 40 MB, while maxBytes of 1 MB rejects a 2 MB file.
        long cap = Math.min(a.optLong("maxBytes", 40L * 1024 * 1024), 40L * 1024 * 1024);
        if (f.length() > cap) throw new IOException("File too large (" + f.length() + " bytes; Android limit 40 MB)");
        byte[] b = readBytes(f);
        return new JSONObject().put("path", f.getAbsolutePath()).put("name", f.getName())
            .put("size", b.length).put("b64", Base64.encodeToString(b, Base64.NO_WRAP));
      }
      case "writeBytes": {
        File f = abs(a.getString("path"));
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        // Base64.DEFAULT accepts input with line breaks; an absent or empty b64 writes a
        // zero-length file.
        byte[] b = Base64.decode(a.optString("b64", ""), Base64.DEFAULT);
        // The temporary sibling is written in full before the old file is removed and the temp is
        // renamed over it.
        File tmp = new File(f.getAbsolutePath() + ".solvaro-tmp");
        try (OutputStream o = new FileOutputStream(tmp)) { o.write(b); }
        if (f.exists()) f.delete();
        if (!tmp.renameTo(f)) throw new IOException("Could not write " + f);
        return new JSONObject().put("path", f.getAbsolutePath()).put("size", b.length);
      }
      case "readText": {
        String path = a.optString("path");
        String base = a.optString("base", "");
        // base applies only to relative paths; an absolute path, or an empty base, goes through
        // abs(), which handles "~" and the work dir.
        File f = (base != null && !base.isEmpty() && !new File(path).isAbsolute()) ? new File(base, path) : abs(path);
        JSONObject out = new JSONObject().put("path", f.getAbsolutePath());
        if (!f.exists()) return out.put("exists", false);
        out.put("exists", true).put("size", f.length());
        if (f.isDirectory()) return out.put("dir", true);
        // Files over 3,000,000 bytes report only their size, without being read.
        if (f.length() > 3_000_000) return out.put("tooLarge", true);
        byte[] b = readBytes(f);
        // A NUL byte in the first 8000 bytes marks the file as binary and suppresses the text.
        for (int i = 0, n = Math.min(b.length, 8000); i < n; i++)
          if (b[i] == 0) return out.put("binary", true);
        // Bytes that are not valid UTF-8 are replaced during decoding rather than failing.
        return out.put("text", new String(b, StandardCharsets.UTF_8));
      }
      case "mkdir": {
        File d = abs(a.optString("path"));
        d.mkdirs();
        return new JSONObject().put("path", d.getAbsolutePath());
      }
      // ── conversation store ──
      case "loadState": {
        File f = new File(ctx.getFilesDir(), "state.json");
        // The state is returned as the raw file string; JSONObject.NULL serializes as JSON null
        // when no state was ever saved.
        return new JSONObject().put("state", f.exists() ? readAll(f) : JSONObject.NULL);
      }
      case "saveState": {
        File f = new File(ctx.getFilesDir(), "state.json");
        File tmp = new File(ctx.getFilesDir(), "state.json.tmp");
        // Written to a temp file and renamed, so a write interrupted midway leaves the previous
        // state.json as it was.
        writeAll(tmp, a.getString("state"));
        tmp.renameTo(f);
        return ok();
      }
      // Blob values are plain text files under files/docs, named by blob(); a missing key answers
      // text: null.
      case "blobGet": { File f = blob(a.getString("key")); return new JSONObject().put("text", f.exists() ? readAll(f) : JSONObject.NULL); }
      case "blobPut": { File f = blob(a.getString("key")); File tmp = new File(f.getPath() + ".tmp"); writeAll(tmp, a.getString("text")); tmp.renameTo(f); return ok(); }
      case "blobDel": { blob(a.getString("key")).delete(); return ok(); }
      case "logAction": {
        JSONObject e = a.optJSONObject("entry");
        if (e == null) e = new JSONObject();
        // A timestamp is added only when the caller gave none, as an ISO-8601 instant in UTC.
        if (!e.has("ts")) e.put("ts", Instant.now().toString());
        File f = new File(ctx.getFilesDir(), "actions.jsonl");
        // Appends from concurrent ioPool calls are serialized so JSON lines cannot interleave.
        // This is the same monitor that embed() holds while loading its model, so a log write can
        // wait behind an embedding model load.
        synchronized (this) {
          try (OutputStream o = new FileOutputStream(f, true)) { o.write((e.toString() + "\n").getBytes(StandardCharsets.UTF_8)); }
        }
        // The event is sent after the line is on disk, carrying the same entry with its timestamp.
        emit("action-log", e);
        return ok();
      }
      case "readLog": {
        File f = new File(ctx.getFilesDir(), "actions.jsonl");
        JSONArray entries = new JSONArray();
        if (f.exists()) {
          String[] lines = readAll(f).split("\n");
          int limit = a.optInt("limit", 300);
          for (int i = lines.length - 1; i >= 0 && entries.length() < limit; i--) {
            try { if (!lines[i].trim().isEmpty()) entries.put(new JSONObject(lines[i])); } catch (Exception ignored) {}
          }
        }
        return new JSONObject().put("entries", entries);
      }
      case "clearLog": {
        new File(ctx.getFilesDir(), "actions.jsonl").delete();
        return ok();
      }
      // ── tts ──
      case "speak":
        // The language is set to English (India) on every call, and QUEUE_FLUSH drops anything
        // still being spoken; before the engine is ready the text is silently dropped.
        if (ttsReady) { tts.setLanguage(new Locale("en", "IN")); tts.speak(a.optString("text"), TextToSpeech.QUEUE_FLUSH, null, "solvaro"); }
        return ok();
      case "stopSpeak": if (tts != null) tts.stop(); return ok();
      // ── engine: the agent's tools ──
      case "tool": return tool(a.getString("name"), a.optJSONObject("args") == null ? new JSONObject() : a.getJSONObject("args"));
      case "httpGetJson": return httpGetJson(a.getString("url"));
      case "httpRequest":  return httpRequest(a);
      case "httpPostJson": return httpPostJson(a.getString("url"), a.optJSONObject("body"));
      default: throw new Exception("Unknown method " + method);
    }
  }

  static JSONObject ok() throws Exception { return new JSONObject().put("ok", true); }

  // ── ctx.* ───────────────────────────────────────────────────────────────

  JSONObject info() throws Exception {
    // totalMem and availMem come from ActivityManager in bytes; availMem is what the system
    // reports as available, not the app's own headroom.
    ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    am.getMemoryInfo(mi);
    return new JSONObject()
        .put("platform", "android")
        .put("os", "Android " + Build.VERSION.RELEASE)
        .put("device", Build.MANUFACTURER + " " + Build.MODEL)
        .put("home", Environment.getExternalStorageDirectory().getAbsolutePath())
        .put("workdir", workDir.getAbsolutePath())
        .put("modelDir", modelDir.getAbsolutePath())
        .put("totalMem", mi.totalMem)
        .put("freeMem", mi.availMem)
        .put("cpus", Runtime.getRuntime().availableProcessors())
        .put("appVersion", BuildConfig.VERSION_NAME)
        .put("memoryDir", memoryDir().getAbsolutePath())
        .put("rootDir", ctx.getFilesDir().getAbsolutePath())
        .put("browserSupported", false)
        .put("helloSupported", false)
        .put("imageSupported", false)
        .put("soc", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MODEL : Build.HARDWARE);
  }

  /** Point the app at a user-chosen model folder and remember it. */
  JSONObject setModelDir(String dir) throws Exception {
    // Runs on inferPool, so the unloads below wait until any running completion finishes.
    File d = new File(dir);
    d.mkdirs();
    // mkdirs failing is not an error by itself; the folder is rejected only when it ends up
    // missing or not writable.
    if (!d.isDirectory() || !d.canWrite())
      throw new Exception("Folder not writable: " + dir + " (on Android, use the app folder or grant all-files access)");
    // The key set is copied because unload removes entries from handles while the loop runs.
    for (String role : new ArrayList<>(handles.keySet())) unload(role); // free loaded models before switching
    modelDir = d;
    // apply() persists asynchronously; the constructor reads this key to pick the folder on the
    // next start.
    prefs().edit().putString("modelDir", d.getAbsolutePath()).apply();
    return new JSONObject().put("modelDir", d.getAbsolutePath());
  }

  // ── models.* ────────────────────────────────────────────────────────────

  JSONArray modelStatus(JSONArray models) throws Exception {
    JSONArray out = new JSONArray();
    for (int i = 0; i < models.length(); i++) {
      JSONObject m = models.getJSONObject(i);
      // Each file's siblings (.part, .prev, .update, .update.part) are reported by length, with 0
      // when absent.
      File f = new File(modelDir, m.getString("file"));
      File part = new File(modelDir, m.getString("file") + ".part");
      File prev = new File(modelDir, m.getString("file") + ".prev");
      File upd = new File(modelDir, m.getString("file") + ".update");
      File updPart = new File(modelDir, m.getString("file") + ".update.part");
      long size = m.optLong("size", 0);
      out.put(new JSONObject()
          .put("id", m.getString("id"))
          .put("file", m.getString("file"))
          .put("size", size)
          .put("present", f.exists() && (size == 0 || f.length() == size))
          .put("partial", part.exists() ? part.length() : 0)
          .put("onDisk", f.exists() ? f.length() : 0)
          .put("mtime", f.lastModified())
          .put("prev", prev.exists() ? prev.length() : 0)
          .put("update", upd.exists() ? upd.length() : 0)
          .put("updatePartial", updPart.exists() ? updPart.length() : 0));
    }
    return out;
  }

  void unload(String role) throws Exception {
    // Both maps are cleared even when no handle was stored; the idle event is sent only when
    // something was actually freed.
    Long h = handles.remove(role);
    handleFiles.remove(role);
    if (h != null) {
      Llama.nativeFree(h);
      emit("model-state", new JSONObject().put("role", role).put("state", "idle"));
    }
  }

  /** Load the in-process model serving a role (threads = cores-2, clamped to 2..6). Runs on inferPool, serialized. */
  JSONObject ensureModel(JSONObject a) throws Exception {
    final String role = a.getString("role");
    final String file = a.getString("file");
    // Already loaded for this role with this file → done; a different file is unloaded first.
    if (handles.containsKey(role) && file.equals(handleFiles.get(role))) return ok();
    if (handles.containsKey(role)) unload(role);
    if (!a.optBoolean("keepBoth", false)) {      // unless asked to keep them, other roles' models are freed
      for (String r : new ArrayList<>(handles.keySet())) if (!r.equals(role)) unload(r);
    }
    File ggufFile = new File(modelDir, file);
    if (!ggufFile.exists()) throw new Exception("Model file not found: " + ggufFile.getAbsolutePath());

    emit("model-state", new JSONObject().put("role", role).put("state", "loading"));
    emit("load", new JSONObject().put("role", role).put("state", "loading").put("progress", 0));

    // For example, 8 cores gives 6 threads, 4 cores gives 2 and 12 cores still gives 6.
    int threads = Math.max(2, Math.min(6, Runtime.getRuntime().availableProcessors() - 2));
    int nctx = a.optInt("ctx", 8192);
    long h = 0;
    // The context sizes tried are the requested one, its half, then 4096. With the default 8192
    // that is 8192, 4096, 4096; with 16384 it is 16384, 8192, 4096. A zero handle from nativeLoad
    // counts as a failed load.
    for (int ctxTry : new int[]{nctx, nctx/2, 4096}) {
      h = Llama.nativeLoad(ggufFile.getAbsolutePath(), threads, ctxTry);
      if (h != 0) break;                          // fall back to a smaller context if memory is tight
    }
    // The unloads done above have already happened, so after this error the role is left with no
    // model at all.
    if (h == 0) {
      emit("load", new JSONObject().put("role", role).put("state", "error"));
      emit("model-state", new JSONObject().put("role", role).put("state", "idle"));
      throw new Exception("Could not load " + file + " (not enough memory?)");
    }
    handles.put(role, h);
    handleFiles.put(role, file);
    emit("load", new JSONObject().put("role", role).put("state", "ready").put("progress", 1));
    emit("model-state", new JSONObject().put("role", role).put("state", "ready"));
    // ctx reports the context size the loaded handle actually has, which can be smaller than the
    // one requested after a fallback.
    return new JSONObject().put("ok", true).put("threads", threads).put("ctx", Llama.nativeCtx(h));
  }

  // ── llm.complete ────────────────────────────────────────────────────────

  JSONObject complete(JSONObject a) throws Exception {
    String role = a.getString("role");
    Long h = handles.get(role);
    // The model must already be loaded through ensureModel; complete never loads one itself.
    if (h == null) throw new Exception("Model not loaded: " + role);
    final String reqId = a.getString("reqId");
    final boolean silent = a.optBoolean("silent", false);

    JSONArray stopArr = a.optJSONArray("stop");
    String[] stop = new String[stopArr == null ? 0 : stopArr.length()];
    // A missing stop array gives an empty one, so the native call always receives an array.
    for (int i = 0; i < stop.length; i++) stop[i] = stopArr.getString(i);

    long t0 = System.currentTimeMillis();
    // One-element arrays let the callback lambda change counters that are captured locals, since
    // lambdas can only capture effectively final variables.
    final long[] ttft = {0};
    final int[] chunks = {0};

    // Stream tokens to the page, batching JS calls by wall time (at most one per 40 ms)
    // so evaluateJavascript isn't called for every token.
    final StringBuilder buf = new StringBuilder();
    final long[] lastFlush = {0};
    Llama.TokenCallback cb = piece -> {
      // An absolute time is recorded at the first piece and turned into a delay from t0 when the
      // result is built.
      if (ttft[0] == 0) ttft[0] = System.currentTimeMillis();
      chunks[0]++;
      // Silent runs still count pieces and time the first token, but send no token events.
      if (silent) return;
      buf.append(piece);
      long now = System.currentTimeMillis();
      // lastFlush starts at 0, so the first piece is sent at once. For example, pieces at 0, 10,
      // 20 and 50 ms flush at 0 ms, are held at 10 and 20 ms, and go out together with the 50 ms
      // piece, since more than 40 ms have passed by then.
      if (now - lastFlush[0] > 40) {
        flushTok(reqId, buf);
        lastFlush[0] = now;
      }
    };

    // Runs synchronously on the inferPool thread until generation ends or abort stops it. The
    // defaults are maxTokens 1024, temperature 0.7, topP 1.0, topK 0, minP 0.0, repeatPenalty 1.0
    // and presencePenalty 0.0.
    String text = Llama.nativeComplete(h, a.getString("prompt"), a.optInt("maxTokens", 1024),
        (float) a.optDouble("temperature", 0.7), (float) a.optDouble("topP", 1.0),
        a.optInt("topK", 0), (float) a.optDouble("minP", 0.0),
        (float) a.optDouble("repeatPenalty", 1.0), (float) a.optDouble("presencePenalty", 0.0),
        stop, cb);
    // Sends whatever piled up since the last timed flush, so the page receives the full text
    // before the call resolves.
    if (!silent) flushTok(reqId, buf);

    return new JSONObject()
        .put("text", text)
        .put("ms", System.currentTimeMillis() - t0)
        .put("ttft", ttft[0] == 0 ? JSONObject.NULL : ttft[0] - t0)
        .put("chunks", chunks[0]);
  }

  void flushTok(String reqId, StringBuilder buf) {
    // Empty buffers send nothing; after an emit the buffer is cleared so each piece is sent once.
    if (buf.length() == 0) return;
    try { emit("token", new JSONObject().put("reqId", reqId).put("text", buf.toString())); } catch (Exception ignored) {}
    buf.setLength(0);
  }

  // ── blob storage: one JSON file per key under filesDir/docs/ ────────────
  File blob(String key) {
    // Characters other than letters, digits, underscore, dot and dash become underscores, so "a/b
    // c" maps to a_b_c.json. Keys that differ only in replaced characters share one file, and
    // names are cut to 120 characters before ".json" is added.
    String safe = key.replaceAll("[^\\w.-]", "_");
    if (safe.length() > 120) safe = safe.substring(0, 120);
    File d = new File(ctx.getFilesDir(), "docs");
    d.mkdirs();
    return new File(d, safe + ".json");
  }

  // ── readBytes: whole file into memory ──
  static byte[] readBytes(File f) throws IOException {
    try (InputStream in = new FileInputStream(f)) {
      // The buffer is presized to the file length, with at least 32 bytes, so most files are read
      // without regrowing.
      ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(32, f.length()));
      byte[] buf = new byte[65536];
      for (int r; (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
      return out.toByteArray();
    }
  }

  /** A downloaded file is about to be touched on disk (delete / rename / overwrite): free any
   *  loaded model or embedder that uses it first. */
  void releaseFile(String file) throws Exception {
    // handleFiles is copied because unload removes entries during the loop.
    for (Map.Entry<String, String> e : new HashMap<>(handleFiles).entrySet())
      if (file.equals(e.getValue())) unload(e.getKey());
    // get() blocks the calling inferPool thread until the embed pool has freed the handle, so the
    // file is not renamed or deleted while an embedding batch still reads it.
    if (file.equals(embedFile)) embedPool.submit(this::freeEmbedder).get(); // after a running batch; the next embed reloads the new file
  }

  /**
   * Synchronized on the Bridge, the same monitor as embed's load block, so a free and a load never
   * overlap; clearing embedFile makes the next embed load the file again.
   */
  synchronized void freeEmbedder() {
    if (embedHandle != 0) { Llama.nativeFree(embedHandle); embedHandle = 0; embedFile = null; }
  }

  /** Embed texts — loads the dedicated embedding model on first use and keeps it loaded
   * (a separate context, so chat isn't interrupted). */
  JSONObject embed(JSONObject a) throws Exception {
    // When no file is given, a fixed default embedding model file name is used.
    String file = a.optString("file", "nomic-embed-text-v1.5.Q8_0.gguf");
    synchronized (this) {
      // A different file name frees the current embedder before loading the new one.
      if (embedHandle == 0 || !file.equals(embedFile)) {
        freeEmbedder();
        File f = new File(modelDir, file);
        if (!f.exists()) throw new Exception("Embedding model not downloaded (" + file + ")");
        // Embedding uses fewer threads than chat, cores-2 clamped to 2..4: 8 cores gives 4, and 4
        // cores gives 2.
        int threads = Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors() - 2));
        // The embedding context is fixed at 2048, whatever context the chat model uses.
        embedHandle = Llama.nativeLoadEmbed(f.getAbsolutePath(), threads, 2048);
        if (embedHandle == 0) throw new Exception("Could not load the embedding model");
        embedFile = file;
      }
    }
    JSONArray texts = a.getJSONArray("texts");
    JSONArray out = new JSONArray();
    int dim = 0;
    for (int i = 0; i < texts.length(); i++) {
      String t = texts.getString(i);
      // Each text is cut to its first 6000 characters before embedding.
      if (t.length() > 6000) t = t.substring(0, 6000);
      float[] v = Llama.nativeEmbed(embedHandle, t);
      if (v == null) throw new Exception("Embedding failed");
      JSONArray row = new JSONArray();
      for (float f : v) row.put(f);
      out.put(row);
      // dim comes from the last vector and stays 0 when texts is empty.
      dim = v.length;
    }
    return new JSONObject().put("vectors", out).put("dim", dim);
  }

  /** Solvaro's own memory folder, app-private. */
  File memoryDir() {
    // Creates memory/docs on every call, so callers can rely on both folders existing afterwards.
    File m = new File(ctx.getFilesDir(), "memory");
    new File(m, "docs").mkdirs();
    return m;
  }

  // ── http.* — the tools' network side ────────────────────────────────────
  /** General HTTP for the API tool: http/https only, caller-chosen method/headers/body, body capped
   * at maxBytes, timeout, redirects followed by hand (up to 8). Text responses come back as text,
   * everything else as Base64. */
  JSONObject httpRequest(JSONObject a) throws Exception {
    String url = a.getString("url");
    if (!url.matches("(?i)^https?://.*")) throw new IOException("Only http(s) URLs are allowed");
    String method = a.optString("method", "GET");
    boolean binary = a.optBoolean("binary", false);
    // The defaults are 6,000,000 bytes and 25 seconds; the connect timeout below is capped at 20
    // seconds while the read timeout uses the full value.
    long max = a.optLong("maxBytes", 6_000_000);
    int timeoutMs = a.optInt("timeoutMs", 25000);
    JSONObject hdrs = a.optJSONObject("headers");
    // An absent key and a JSON null both give a null body, and then nothing is sent.
    String body = a.isNull("body") ? null : a.optString("body", null);
    for (int i = 0; i < 8; i++) {
      // Each hop opens a new connection with automatic redirects off, so the status and Location
      // of every hop are handled by the checks below.
      HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setInstanceFollowRedirects(false);
      conn.setConnectTimeout(Math.min(timeoutMs, 20000));
      conn.setReadTimeout(timeoutMs);
      conn.setRequestMethod(method);
      // The default headers are set before the caller's headers, so a caller header with the same
      // name replaces the default.
      conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/140.0 Mobile Safari/537.36");
      conn.setRequestProperty("Accept-Language", "en-IN,en;q=0.9");
      conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,application/json;q=0.8,*/*;q=0.7");
      if (hdrs != null) {
        Iterator<String> ks = hdrs.keys();
        while (ks.hasNext()) { String k = ks.next(); conn.setRequestProperty(k, hdrs.optString(k)); }
      }
      // A body is written only for methods other than GET; for GET it is ignored.
      if (body != null && !"GET".equalsIgnoreCase(method)) {
        conn.setDoOutput(true);
        try (OutputStream o = conn.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
      }
      int status = conn.getResponseCode();
      // Only a 3xx with a Location header is followed; a 3xx without one falls through and comes
      // back as the response.
      if (status >= 300 && status < 400 && conn.getHeaderField("Location") != null) {
        String loc = conn.getHeaderField("Location"); conn.disconnect();
        // A relative Location is resolved against the URL of the current hop.
        url = new URL(new URL(url), loc).toString();
        // A 303 always switches to GET without a body, a 301 or 302 does so only after a POST, and
        // a 307 or 308 keeps the method and body.
        if (status == 303 || ((status == 301 || status == 302) && "POST".equalsIgnoreCase(method))) { method = "GET"; body = null; }
        continue;
      }
      String ctype = conn.getContentType() == null ? "" : conn.getContentType();
      InputStream in;
      boolean truncated = false;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Status 400 and above reads the error stream; getInputStream can also throw for some
      // statuses, and then the error stream is used instead.
      try { in = status >= 400 ? conn.getErrorStream() : conn.getInputStream(); } catch (IOException e) { in = conn.getErrorStream(); }
      if (in != null) {
        try (InputStream src = in) {
          byte[] buf = new byte[32768]; int n;
          // Reading stops after the chunk that pushes the size past max, so a truncated body can
          // exceed max by up to one 32 KB buffer.
          while ((n = src.read(buf)) > 0) { out.write(buf, 0, n); if (out.size() > max) { truncated = true; break; } }
        }
      }
      conn.disconnect();
      byte[] bytes = out.toByteArray();
      // An empty content type counts as text; binary=true forces Base64 regardless of the type.
      boolean text = !binary && (ctype.isEmpty() || ctype.matches("(?i).*(text|json|xml|javascript|html).*"));
      JSONObject res = new JSONObject().put("status", status).put("ok", status >= 200 && status < 300)
          .put("url", url).put("contentType", ctype).put("truncated", truncated).put("size", bytes.length);
      return text ? res.put("text", new String(bytes, StandardCharsets.UTF_8))
                  : res.put("b64", Base64.encodeToString(bytes, Base64.NO_WRAP));
    }
    // Reached only after eight hops in a row were redirects.
    throw new IOException("Too many redirects");
  }

  /** POST JSON to the app's own site only (https, host-locked, payload capped at 64 KB).
   * Returns just the status. */
  JSONObject httpPostJson(String raw, JSONObject bodyObj) throws Exception {
    URL u = new URL(raw);
    String host = u.getHost().toLowerCase();
    // Only https to the one host in this check or its subdomains is accepted; the host is compared
    // in lower case.
    if (!"https".equals(u.getProtocol()) || !(host.equals("app-site.example") || host.endsWith(".app-site.example")))
      throw new IOException("posting is only allowed to app-site.example");
    byte[] body = (bodyObj == null ? "{}" : bodyObj.toString()).getBytes("UTF-8");
    // The 64 KB cap applies to the UTF-8 bytes of the serialized body.
    if (body.length > 64 * 1024) throw new IOException("payload too large");
    HttpURLConnection c = (HttpURLConnection) u.openConnection();
    try {
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setConnectTimeout(15000);
      c.setReadTimeout(15000);
      c.setRequestProperty("User-Agent", "Solvaro-Android/" + BuildConfig.VERSION_NAME);
      c.setRequestProperty("Content-Type", "application/json");
      try (OutputStream o = c.getOutputStream()) { o.write(body); }
      int s = c.getResponseCode();
      // The response body is never read; only the status goes back to the page.
      return new JSONObject().put("status", s).put("ok", s >= 200 && s < 300);
    } finally { c.disconnect(); }
  }

  /** GET and parse JSON over https (body capped at 8 MB, redirects followed, timeouts set). */
  JSONObject httpGetJson(String url) throws Exception {
    // Anything that isn't an https URL is read as a local file path / file:// URL.
    if (!url.startsWith("https://")) {
      File f = new File(url.replaceFirst("^file://", ""));
      return new JSONObject().put("json", new JSONTokener(readAll(f)).nextValue());
    }
    String u = url;
    // Up to six requests; a 3xx moves to its Location, resolved against the current URL.
    for (int i = 0; i < 6; i++) {
      HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
      c.setInstanceFollowRedirects(false);   // redirects are followed by hand
      c.setConnectTimeout(20000);
      c.setReadTimeout(30000);
      c.setRequestProperty("User-Agent", "Solvaro-Android/" + BuildConfig.VERSION_NAME);
      c.setRequestProperty("Accept", "application/json");
      int s = c.getResponseCode();
      if (s >= 300 && s < 400) { String loc = c.getHeaderField("Location"); c.disconnect(); u = new URL(new URL(u), loc).toString(); continue; }
      // Only 200 counts as success; any other non-redirect status throws with the code and URL.
      if (s != 200) { c.disconnect(); throw new IOException("HTTP " + s + " for " + u); }
      try (InputStream in = c.getInputStream()) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[32768]; int n;
        // Unlike httpRequest, going past 8,000,000 bytes fails the call instead of truncating the
        // body.
        while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); if (out.size() > 8_000_000) throw new IOException("response too large"); }
        // nextValue accepts any top-level JSON value, so an array or a bare string comes back
        // under json as well.
        return new JSONObject().put("json", new JSONTokener(out.toString("UTF-8")).nextValue());
      } finally { c.disconnect(); }
    }
    throw new IOException("Too many redirects");
  }

  // ── dl.* — resumable downloads ──────────────────────────────────────────
  static class Download { volatile boolean cancelled; HttpURLConnection conn; }

  void startDownload(JSONObject a) throws Exception {
    final String id = a.getString("id");
    final String url = a.getString("url");
    final String sha = a.optString("sha256", "");
    final long size = a.getLong("size");
    String destArg = a.optString("destFile", "");
    // A non-empty destFile marks an update download, usually written beside the live file;
    // otherwise the plain file name is the target.
    final String destFile = destArg.isEmpty() ? a.getString("file") : destArg;
    final boolean isUpdate = !destArg.isEmpty();
    final Download dl = new Download();
    // A second request with the same id returns ok while the first download keeps running.
    if (downloads.putIfAbsent(id, dl) != null) return; // already running

    ioPool.submit(() -> {
      PowerManager.WakeLock wl = ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE))
          .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "solvaro:dl");
      WifiManager.WifiLock wfl = ((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE))
          .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "solvaro:dl");
      // The wake lock expires on its own after 12 hours; the Wi-Fi lock and keep-screen-on last
      // until the finally block.
      wl.acquire(12 * 60 * 60 * 1000L);
      wfl.acquire();
      act.keepScreenOn(true);

      // modelDir is read once here, so a later setModelDir does not move a running download.
      File dest = new File(modelDir, destFile);
      File part = new File(modelDir, destFile + ".part");
      try {
        // A destination already at the expected size counts as done without any request or
        // checksum; the finally block still runs after this return.
        if (dest.exists() && dest.length() == size) {                // already complete
          dlEmit(id, "done", size, size, 0, null, -1);
          return;
        }

        int attempt = 0;
        while (!dl.cancelled) {
          // Each pass resumes from the current .part length, which httpGet appends to.
          long have = part.exists() ? part.length() : 0;
          // A part longer than the expected size cannot be resumed, so it is dropped and the
          // download starts over from byte 0.
          if (have > size) { part.delete(); have = 0; }
          if (have == size) break; // .part already full — go verify
          try {
            httpGet(id, url, part, have, size, dl);
            if (part.length() > size) { part.delete(); dlEmit(id, "error", 0, size, 0, "The file on the server is larger than expected", -1); return; }
            // httpGet returning normally only means one response stream ended; the loop checks the
            // part length again on its next pass.
            attempt = 0; // made progress → reset backoff
          } catch (Exception e) {
            if (dl.cancelled) break;
            attempt++;
            // The backoff sleeps are 2, 4, 6 and so on up to 16 seconds, so the 30 second cap is
            // never reached. The ninth failure in a row reports an error, after 72 seconds of
            // sleeping in total.
            if (attempt > 8) { dlEmit(id, "error", part.length(), size, 0, e.getMessage(), -1); return; }
            Thread.sleep(Math.min(30000, 2000L * attempt));
          }
        }
        // A cancelled download is reported as paused and its .part is kept, so a later download
        // with the same id resumes from it.
        if (dl.cancelled) { dlEmit(id, "paused", part.length(), size, 0, null, -1); return; }

        dlEmit(id, "verifying", size, size, 0, null, 0.0);
        // The checksum is skipped when no sha256 was given; the hex comparison ignores case.
        if (!sha.isEmpty() && !sha256(part, size, id).equalsIgnoreCase(sha)) {
          // checksum mismatch: discard the download
          part.delete();
          dlEmit(id, "error", 0, size, 0, "Checksum mismatch — file removed, please download again", -1);
          return;
        }
        if (!part.renameTo(dest)) throw new IOException("rename failed");
        dlEmit(id, "done", size, size, 0, null, -1);
        // Let the UI know a model's file is now on disk.
        if (!isUpdate && !id.contains(":")) emit("model-state", new JSONObject().put("role", id).put("state", "idle"));
      } catch (Exception e) {
        dlEmit(id, "error", part.length(), size, 0, e.getMessage(), -1);
      } finally {
        // Removing the id before checking isEmpty lets the last running download turn
        // keep-screen-on off.
        downloads.remove(id);
        try { wl.release(); } catch (Exception ignored) {}
        try { wfl.release(); } catch (Exception ignored) {}
        if (downloads.isEmpty()) act.keepScreenOn(false);
      }
    });
  }

  /** One GET attempt from byte `offset`, resuming with Range. Throws on any failure (outer loop retries). */
  void httpGet(String id, String url, File part, long offset, long total, Download dl) throws Exception {
    String u = url;
    for (int hop = 0; hop < 10; hop++) {
      HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
      // Stored on every hop so a cancel disconnects the connection that is current at that moment.
      dl.conn = c;
      c.setInstanceFollowRedirects(false); // redirects are followed by hand
      c.setConnectTimeout(30000);
      c.setReadTimeout(60000);
      c.setRequestProperty("User-Agent", "Solvaro-Android/1.0");
      // Identity encoding keeps byte offsets in the part file matching the server's byte ranges.
      c.setRequestProperty("Accept-Encoding", "identity");
      if (offset > 0) c.setRequestProperty("Range", "bytes=" + offset + "-");
      int s = c.getResponseCode();
      if (s >= 300 && s < 400) {
        String loc = c.getHeaderField("Location");
        c.disconnect();
        u = new URL(new URL(u), loc).toString();
        continue;
      }
      // A 200 answer to a ranged request carries the whole file, so the part is deleted and the
      // throw makes the outer loop restart from 0.
      if (offset > 0 && s == 200) { c.disconnect(); part.delete(); throw new IOException("Server ignored resume; restarting"); }
      if (s != 200 && s != 206) { c.disconnect(); throw new IOException("HTTP " + s); }
      try (InputStream in = new BufferedInputStream(c.getInputStream(), 1 << 20);
           OutputStream out = new BufferedOutputStream(new FileOutputStream(part, offset > 0), 1 << 20)) {
        byte[] buf = new byte[256 * 1024];
        int n;
        long sinceAt = offset, tick = System.currentTimeMillis(), lastEmit = 0;
        double speed = 0;
        while ((n = in.read(buf)) > 0) {
          // The cancel flag is checked once per chunk read.
          if (dl.cancelled) throw new IOException("cancelled");
          out.write(buf, 0, n);
          offset += n;
          long now = System.currentTimeMillis();
          if (now - tick >= 1000) {
            double inst = (offset - sinceAt) * 1000.0 / (now - tick);   // bytes per second
            // For example, with a previous average of 4,000,000 bytes/s and 5,000,000 bytes in the
            // last second, the new speed is 0.7 × 4e6 + 0.3 × 5e6 = 4,300,000; the first sample is
            // taken as is.
            speed = speed == 0 ? inst : (speed * 0.7 + inst * 0.3); // exponentially weighted average
            sinceAt = offset;
            tick = now;
          }
          // Progress events go out at most about every 400 ms, each with the bytes received so far
          // and the current speed.
          if (now - lastEmit > 400) {
            dlEmit(id, "downloading", offset, total, speed, null, -1);
            lastEmit = now;
          }
        }
      } finally {
        c.disconnect();
      }
      return;
    }
    // Ten hops in a row that were all redirects end the attempt, which the outer loop counts as a
    // failure.
    throw new IOException("Too many redirects");
  }

  String sha256(File f, long size, String id) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    byte[] buf = new byte[1 << 20];
    long done = 0, lastEmit = 0;
    try (InputStream in = new FileInputStream(f)) {
      int n;
      // The file is hashed in 1 MB reads, with verify progress (bytes hashed over size) sent at
      // most every 500 ms.
      while ((n = in.read(buf)) > 0) {
        md.update(buf, 0, n);
        done += n;
        long now = System.currentTimeMillis();
        if (now - lastEmit > 500) {
          dlEmit(id, "verifying", size, size, 0, null, (double) done / size);
          lastEmit = now;
        }
      }
    }
    StringBuilder hex = new StringBuilder();
    // Each digest byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
    for (byte b : md.digest()) hex.append(String.format("%02x", b));
    return hex.toString();
  }

  void dlEmit(String id, String state, long received, long total, double speed, String error, double verify) {
    try {
      JSONObject o = new JSONObject().put("id", id).put("state", state)
          .put("received", received).put("total", total).put("speed", speed);
      if (error != null) o.put("error", error);
      // A negative verify leaves the field out; 0 to 1 is the fraction hashed so far.
      if (verify >= 0) o.put("verify", verify);
      // Failures to build the event are swallowed so that reporting progress never stops a
      // download.
      emit("download", o);
    } catch (Exception ignored) {}
  }

  // ── fs path helpers ─────────────────────────────────────────────────────

  /** Resolve a path: "~" / "~/x" → external storage, relative → work dir, else absolute. */
  File abs(String p) {
    // A blank but non-empty path such as "  " passes this check and trims to "", which resolves to
    // the work dir itself.
    if (p == null || p.isEmpty()) throw new IllegalArgumentException("path is required");
    p = p.trim();
    // For example, "~/Download/a.txt" becomes the external storage root plus "/Download/a.txt",
    // and "notes/x" resolves below to workDir/notes/x.
    if (p.startsWith("~")) p = Environment.getExternalStorageDirectory().getAbsolutePath() + p.substring(1);
    File f = new File(p);
    if (!f.isAbsolute()) f = new File(workDir, p);
    return f;
  }

  // ── tools.run ───────────────────────────────────────────────────────────

  JSONObject tool(String name, JSONObject in) throws Exception {
    // Tool failures are not rejected: they come back as ok false with the message as output, so
    // the agent can read the error.
    JSONObject r = new JSONObject();
    try {
      String out = runTool(name, in);
      r.put("ok", true).put("output", out);
    } catch (Exception e) {
      String msg = e.getMessage() == null ? e.toString() : e.getMessage();
      // Permission errors get a hint added to the message and open the all-files settings screen,
      // at most once per Bridge.
      if (e instanceof SecurityException || msg.contains("EACCES") || msg.contains("Permission denied")) {
        msg += " (Android storage permission: grant Solvaro 'All files access' in the screen that just opened, then retry)";
        requestAllFiles();
      }
      r.put("ok", false).put("output", msg);
    }
    return r;
  }

  /** Android 11+ needs the user to grant all-files access in Settings before external storage
   *  is readable. After a failed fs tool this opens that screen once. */
  void requestAllFiles() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager() && !askedAllFiles) {
      // The flag is set before posting, so repeated failures in quick succession open the screen
      // only once.
      askedAllFiles = true;
      act.runOnUiThread(() -> {
        try {
          act.startActivity(new Intent(
              android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
              Uri.parse("package:" + ctx.getPackageName())));
        } catch (Exception ignored) {}
      });
    }
  }

  String runTool(String name, JSONObject in) throws Exception {
    // A new formatter per call, since SimpleDateFormat is not thread-safe and tools run on ioPool
    // threads.
    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    switch (name) {
      case "read_file": {
        File f = abs(in.optString("path"));
        if (f.length() > 20 * 1024 * 1024) throw new IOException("File too large");
        String text = readAll(f);
        if (text.indexOf('\0') >= 0) throw new IOException("Binary file — not shown");
        // Splits on LF or CRLF; split drops trailing empty strings, so blank lines at the end of
        // the file are not counted.
        String[] lines = text.split("\r?\n");
        int start = Math.max(1, in.optInt("start_line", 1));
        int max = Math.min(2000, in.optInt("max_lines", 400));
        StringBuilder sb = new StringBuilder(f + " (lines " + start + "-" + Math.min(lines.length, start - 1 + max) + " of " + lines.length + ")\n");
        for (int i = start - 1; i < Math.min(lines.length, start - 1 + max); i++)
          sb.append(String.format(Locale.US, "%5d  ", i + 1)).append(lines[i]).append('\n');
        return sb.toString();
      }
      case "write_file": {
        File f = abs(in.optString("path"));
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        String content = in.optString("content", "");
        // Writes straight over the target with no temp file, creating it when missing.
        writeAll(f, content);
        return "Wrote " + content.getBytes(StandardCharsets.UTF_8).length + " bytes to " + f;
      }
      case "edit_file": {
        File f = abs(in.optString("path"));
        String text = readAll(f);
        String oldText = in.optString("old_text");
        String newText = in.optString("new_text");
        int at = oldText.isEmpty() ? -1 : text.indexOf(oldText);
        if (at < 0) throw new IOException("old_text not found in " + f);
        // Searching again from at+1 also catches overlapping repeats; for example, "aa" in "aaa"
        // is found at 0 and again at 1, so the edit is refused.
        if (text.indexOf(oldText, at + 1) >= 0) throw new IOException("old_text occurs more than once; add context");
        writeAll(f, text.substring(0, at) + newText + text.substring(at + oldText.length()));
        return "Edited " + f;
      }
      case "list_dir": {
        File dir = abs(in.optString("path"));
        File[] kids = dir.listFiles();
        // listFiles returns null both for a missing path and for one that cannot be read; an
        // existing but unlistable path throws SecurityException, which tool() turns into the
        // permission hint.
        if (kids == null) throw dir.exists() ? new SecurityException("Permission denied: " + dir) : new FileNotFoundException(dir + " does not exist");
        Arrays.sort(kids, (x, y) -> x.getName().compareToIgnoreCase(y.getName()));
        StringBuilder sb = new StringBuilder(dir + " (" + kids.length + " entries)\n");
        // The header counts every entry, but only the first 500 in name order are listed.
        for (int i = 0; i < Math.min(500, kids.length); i++) {
          File k = kids[i];
          sb.append(k.getName()).append(k.isDirectory() ? "/" : "").append('\t')
            .append(k.isDirectory() ? "dir" : "file\t" + k.length() + " B").append('\t')
            .append(fmt.format(new Date(k.lastModified()))).append('\n');
        }
        return sb.toString();
      }
      case "search_files": {
        File dir = abs(in.optString("path"));
        String nameContains = in.optString("name_contains", "").toLowerCase(Locale.ROOT);
        String textContains = in.optString("text_contains", "");
        List<String> hits = new ArrayList<>();
        // The results are absolute paths in the order listFiles returns them, capped at 200.
        walk(dir, nameContains, textContains, hits, 0);
        return hits.isEmpty() ? "No matches." : String.join("\n", hits);
      }
      case "delete_path": {
        File f = abs(in.optString("path"));
        // File.delete removes only files and empty folders; no recursive delete is done.
        if (!f.delete()) throw new IOException("Could not delete " + f + " (folders must be empty)");
        return "Deleted " + f;
      }
      case "run_command": {
        String cmd = in.optString("command");
        File cwd = in.has("cwd") && !in.optString("cwd").isEmpty() ? abs(in.optString("cwd")) : workDir;
        // The timeout defaults to 120 seconds and is capped at 1800.
        int timeoutSec = Math.min(1800, in.optInt("timeout_sec", 120));
        ProcessBuilder pb = new ProcessBuilder("/system/bin/sh", "-c", cmd)
            .directory(cwd)
            .redirectErrorStream(false);
        Process p = pb.start();
        // stdout and stderr are drained on separate ioPool threads while waitFor runs, so the
        // process does not stall on a full pipe.
        Future<String> outF = ioPool.submit(() -> readStream(p.getInputStream()));
        Future<String> errF = ioPool.submit(() -> readStream(p.getErrorStream()));
        boolean done = p.waitFor(timeoutSec, TimeUnit.SECONDS);
        // After a forced kill the readers get 5 seconds each to finish before get() throws a
        // timeout.
        if (!done) p.destroyForcibly();
        String out = outF.get(5, TimeUnit.SECONDS);
        String err = errF.get(5, TimeUnit.SECONDS);
        // A killed process reports exit code -1 and a note that it was killed.
        return "exit code: " + (done ? p.exitValue() : -1) + (done ? "" : " (killed after timeout)")
            + "\n--- stdout ---\n" + clip(out)
            + (err.trim().isEmpty() ? "" : "\n--- stderr ---\n" + clip(err));
      }
      default:
        throw new Exception("Unknown tool " + name);
    }
  }

  void walk(File dir, String nameContains, String textContains, List<String> hits, int depth) {
    // The walk stops at 200 hits or below depth 10; folders are searched but never reported as
    // hits.
    if (hits.size() >= 200 || depth > 10) return;
    File[] kids = dir.listFiles();
    if (kids == null) return;
    for (File k : kids) {
      if (hits.size() >= 200) return;
      if (k.isDirectory()) { walk(k, nameContains, textContains, hits, depth + 1); continue; }
      // The name filter ignores case while the text filter matches case-sensitively.
      if (!nameContains.isEmpty() && !k.getName().toLowerCase(Locale.ROOT).contains(nameContains)) continue;
      if (!textContains.isEmpty()) {
        try {
          // Files over 2 MB and files that fail to read are skipped by the text filter rather than
          // failing the search.
          if (k.length() > 2_000_000) continue;
          if (!readAll(k).contains(textContains)) continue;
        } catch (Exception e) { continue; }
      }
      hits.add(k.getAbsolutePath());
    }
  }

  /** Long output keeps its first and last 4000 chars; short output is trimmed. */
  static String clip(String s) {
    // For example, a 25,000-character output keeps characters 0 to 3999, a marker saying 17000
    // chars omitted, and the last 4000 characters; outputs up to 10,000 characters are only
    // trimmed.
    if (s.length() > 10000) return s.substring(0, 4000) + "\n…[" + (s.length() - 8000) + " chars omitted]…\n" + s.substring(s.length() - 4000);
    return s.trim();
  }

  static String readStream(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int n;
    // Reading goes on after about 400,000 bytes so the process's pipe keeps draining, but later
    // bytes are dropped; the kept size can exceed 400,000 by less than one 8 KB buffer.
    while ((n = in.read(buf)) > 0) { if (out.size() < 400_000) out.write(buf, 0, n); }
    return out.toString("UTF-8");
  }

  static String readAll(File f) throws IOException {
    // Reads the whole file into memory; bytes that are not valid UTF-8 are replaced.
    return new String(readBytes(f), StandardCharsets.UTF_8);
  }

  static void writeAll(File f, String s) throws IOException {
    // Truncates or creates the file and writes in place; callers that need an all-or-nothing write
    // use a temp file and renameTo.
    try (OutputStream o = new FileOutputStream(f)) { o.write(s.getBytes(StandardCharsets.UTF_8)); }
  }
}
