/*
 * Runs one speech-to-text listen at a time for a caller-supplied id. It answers that id through
 * Bridge by resolving or rejecting it, and emits state, level and partial-text events while the
 * listen runs. Without microphone permission, the request waits in pendingId and pendingArgs until
 * onPermission receives the outcome. start builds a recognizer and a RecognitionListener whose
 * callbacks end the listen through finish, which clears activeId and destroys the recognizer.
 * activeId blocks a second listen and marks that the current one has not yet been answered.
 */
package com.solvaro.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

import org.json.JSONObject;

/** Speech in, via the phone's own recognizer (Android's SpeechRecognizer).
 * When an on-device recognizer is available and offline is preferred, dictation
 * runs on-device and the result is labeled onDevice. */
public class Listener {

  /**
   * Request code sent with the microphone permission request, so its result can be told apart from
   * other permission requests.
   */
  static final int PERM_REQ = 7707;

  final MainActivity act;
  final Bridge br;
  SpeechRecognizer rec;
  String activeId;
  String pendingId;
  JSONObject pendingArgs;
  /**
   * Time of the last level event, used to send at most one listen-level event per 120 ms.
   */
  long lastLevel = 0;
  boolean onDevice = false;

  Listener(MainActivity a, Bridge b) { act = a; br = b; }

  boolean hasPerm() {
    return act.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED;
  }

  boolean onDeviceAvailable() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        && SpeechRecognizer.isOnDeviceRecognitionAvailable(act);
  }

  /**
   * permission reads "denied" only when micAsked shows the app asked before and no rationale is
   * offered now. Before the first ask the rationale is also false, which is why the flag is
   * needed.
   */
  JSONObject status() throws Exception {
    boolean any = SpeechRecognizer.isRecognitionAvailable(act) || onDeviceAvailable();
    JSONObject o = new JSONObject()
        .put("available", any)
        .put("onDevice", onDeviceAvailable())
        .put("permission", hasPerm() ? "granted" :
            act.getSharedPreferences("solvaro", MainActivity.MODE_PRIVATE)
                .getBoolean("micAsked", false)
                && !act.shouldShowRequestPermissionRationale(
                    Manifest.permission.RECORD_AUDIO) ? "denied" : "ask");
    if (!any) o.put("reason", "this phone has no speech recognizer "
        + "(install or enable Google's speech services)");
    return o;
  }

  void listen(String id, JSONObject args) {
    // A running listen and one waiting on permission both block new calls, and the second caller
    // is rejected rather than queued.
    if (activeId != null || pendingId != null) { br.reject(id, "already listening"); return; }
    if (!hasPerm()) {
      pendingId = id; pendingArgs = args;
      // Stored before the request so status can tell "never asked" from "refused for good".
      act.getSharedPreferences("solvaro", MainActivity.MODE_PRIVATE)
          .edit().putBoolean("micAsked", true).apply();
      act.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERM_REQ);
      return;
    }
    start(id, args);
  }

  void onPermission(boolean granted) {
    // Pending state is cleared before acting, so a repeated callback finds nothing and returns.
    String id = pendingId; JSONObject a = pendingArgs;
    pendingId = null; pendingArgs = null;
    if (id == null) return;
    if (granted) start(id, a);
    else br.reject(id, act.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
        ? "MIC_DENIED: microphone permission was not given"
        : "MIC_BLOCKED: microphone permission is off — allow it in Settings → Apps → Solvaro → Permissions");
  }

  void openSettings() {
    Intent it = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", act.getPackageName(), null));
    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    act.startActivity(it);
  }

  void start(String id, JSONObject args) {
    try {
      // Null args, or args without preferOffline, both count as preferring offline.
      boolean preferOffline = args == null || args.optBoolean("preferOffline", true);
      onDevice = preferOffline && onDeviceAvailable();
      try {
        rec = onDevice
            ? SpeechRecognizer.createOnDeviceSpeechRecognizer(act)
            : SpeechRecognizer.createSpeechRecognizer(act);
      } catch (Throwable t) {
        // Fall back to the default recognizer if the on-device one can't be created.
        onDevice = false;
        rec = SpeechRecognizer.createSpeechRecognizer(act);
      }
      String lang = args != null ? args.optString("lang", "en-IN") : "en-IN";
      Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
          RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      it.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
      it.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
      it.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
      // The offline hint is sent even when the default recognizer was chosen or used as the
      // fallback.
      if (preferOffline) it.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
      it.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS,
          args != null ? args.optInt("silenceMs", 1200) : 1200);

      // Set only once the recognizer and intent are built. If anything before this throws, the
      // catch still calls finish to destroy a recognizer that was already created.
      activeId = id;
      final long t0 = System.currentTimeMillis();
      rec.setRecognitionListener(new RecognitionListener() {
        public void onReadyForSpeech(Bundle p) { emit("listen-state", "listening"); }
        public void onBeginningOfSpeech() { emit("listen-state", "hearing"); }
        public void onRmsChanged(float db) {
          long now = System.currentTimeMillis();
          if (now - lastLevel > 120) {
            lastLevel = now;
            // Maps decibels to 0..1, where -2 dB gives 0 and 10 dB gives 1. For example, 4 dB
            // gives (4+2)/12 = 0.5, and values outside that range are clamped.
            try { br.emit("listen-level", new JSONObject()
                .put("level", Math.max(0.0, Math.min(1.0, (db + 2f) / 12.0)))); }
            catch (Exception ignored) {}
          }
        }
        public void onBufferReceived(byte[] b) {}
        public void onEndOfSpeech() { emit("listen-state", "thinking"); }
        public void onEvent(int t, Bundle p) {}
        public void onError(int code) {
          // The id is read before finish clears it. A null id means the listen already ended (for
          // example through cancel), so no second answer is sent.
          String aid = activeId; finish();
          if (aid == null) return;
          // No match / no speech is a normal "I didn't catch that", not an error.
          if (code == SpeechRecognizer.ERROR_NO_MATCH
              || code == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
            done(aid, "", t0); return;
          }
          // The MIC_BLOCKED and OFFLINE_PACK prefixes let the caller pick out setup problems.
          // Network errors are reported as a missing offline pack, and the language codes are
          // checked only on API levels that define them.
          String msg =
              code == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ? "MIC_BLOCKED: microphone permission is off"
            : (code == SpeechRecognizer.ERROR_NETWORK || code == SpeechRecognizer.ERROR_NETWORK_TIMEOUT) ? "OFFLINE_PACK: the offline speech pack for this language isn't installed (Settings → System → Languages → On-device speech recognition)"
            : code == SpeechRecognizer.ERROR_RECOGNIZER_BUSY ? "the speech recognizer is busy"
            : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (code == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
                || code == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED))
                ? "OFFLINE_PACK: this language isn't available offline on this phone"
            : "speech recognizer error " + code;
          br.reject(aid, msg);
        }
        public void onResults(Bundle res) {
          String aid = activeId;
          // Only the first hypothesis is used. A missing or empty list resolves with empty text,
          // the same as a no-match.
          ArrayList<String> list = res.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
          finish();
          if (aid != null) done(aid, list != null && !list.isEmpty() ? list.get(0) : "", t0);
        }
        public void onPartialResults(Bundle res) {
          ArrayList<String> list = res.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
          if (list != null && !list.isEmpty()) emit("listen-partial", list.get(0));
        }
      });
      rec.startListening(it);
    } catch (Throwable e) {
      finish();
      br.reject(id, "could not start listening: " + e.getMessage());
    }
  }

  void emit(String ev, String text) {
    try { br.emit(ev, new JSONObject().put("text", text)); } catch (Exception ignored) {}
  }
  /**
   * ms counts from the start call. onDevice shows the recognizer actually used after any fallback.
   */
  void done(String id, String text, long t0) {
    try { br.resolve(id, new JSONObject().put("text", text)
        .put("ms", System.currentTimeMillis() - t0)
        .put("onDevice", onDevice)); } catch (Exception ignored) {}
  }

  /** Ask the recognizer to finalize what it has. */
  void stop() { if (rec != null) { try { rec.stopListening(); } catch (Exception ignored) {} } }
  /** Abandon the listen quietly. */
  void cancel() {
    String aid = activeId; finish();
    // Resolves with empty text rather than rejecting, and t0 is now, so ms comes out near 0.
    if (aid != null) done(aid, "", System.currentTimeMillis());
  }

  void finish() {
    // finish can run more than once per listen. Because rec is nulled, a repeat call only clears
    // activeId.
    activeId = null;
    if (rec != null) { try { rec.destroy(); } catch (Exception ignored) {} rec = null; }
  }
}
