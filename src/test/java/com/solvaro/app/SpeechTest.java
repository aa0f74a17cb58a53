/*
 * Drives the speech features through the page bridge and checks what comes back: listenStatus
 * reports, the listen answer and its streamed events, the microphone request, recognizer error
 * answers, stop and cancel, the app-settings link and text-to-speech. Each test first sets the
 * shadowed device (a recognizer service, the microphone grant, the rationale flag), then sends
 * calls with Page and fires recognizer callbacks by hand through the latest shadow recognizer.
 * Page.call and Page.answer pump the main looper until the answer comes; plain send does not wait.
 */
package com.solvaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Robolectric's shadows play the device: the microphone permission, the recognizer and its
 * service, the text-to-speech engine. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
  /**
   * JUnit makes a new instance for each test method, so each test starts its own MainActivity and
   * bridge with an empty record of what the page saw.
   */
  final Page page = new Page();

  /**
   * Registers a component that answers the recognition service intent, so the shadow package
   * manager reports a speech recognizer on the device.
   */
  void recognizerService() {
    ComponentName c = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
    shadowOf(page.act.getPackageManager()).addServiceIfNotPresent(c);
    shadowOf(page.act.getPackageManager()).addIntentFilterForService(c, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
  }

  /**
   * Only grants; false leaves the permission as it is, so a denial needs denyPermissions, as in
   * listenAsksForTheMicrophone.
   */
  void mic(boolean granted) {
    if (granted) shadowOf(page.act.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
  }

  void rationale(boolean show) {
    shadowOf(page.act.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, show);
  }

  /**
   * Shadow of the most recently created recognizer, so after each new listen it points at that
   * call's recognizer; read it after the send.
   */
  ShadowSpeechRecognizer rec() { return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()); }

  /**
   * One transcript packed as the recognizer hands results and partial results: a one-item list
   * under RESULTS_RECOGNITION.
   */
  static Bundle results(String text) {
    Bundle b = new Bundle();
    b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
    return b;
  }

  JSONObject status() { return page.call("listenStatus", null); }

  /**
   * Each status() is a separate listenStatus call with its own id; before any listen, with no
   * rationale set, permission reads "ask".
   */
  @Test public void listenStatusTellsAvailabilityAndPermission() throws Exception {
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
    assertFalse(status().getBoolean("available"));
    assertTrue(status().has("reason"));
    assertEquals("ask", status().getString("permission"));
    recognizerService();
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
    assertTrue(status().getBoolean("onDevice") && status().getBoolean("available"));
    // Sent without waiting; after this request, a rationale of false reads "denied" while true
    // still reads "ask".
    page.send("listen", null);
    rationale(true);
    assertEquals("ask", status().getString("permission"));
    rationale(false);
    assertEquals("denied", status().getString("permission"));
    mic(true);
    assertEquals("granted", status().getString("permission"));
  }

  @Test public void listenStreamsEventsAndAnswersTheText() throws Exception {
    recognizerService();
    mic(true);
    String id = page.send("listen", Page.args("lang", "hi-IN"));
    // Read right after send with no pumping, so the test expects the recognizer to be started
    // inside the call itself.
    Intent it = rec().getLastRecognizerIntent();
    assertEquals("hi-IN", it.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    assertTrue(it.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false));
    // A second listen while the first is open answers at once with an error.
    assertEquals("already listening", page.call("listen", null).getString("__error"));
    rec().triggerOnReadyForSpeech(new Bundle());
    // An RMS of 4 must reach the page as a listen-level event with level 0.5.
    rec().triggerOnRmsChanged(4f);
    rec().triggerOnPartialResults(results("hel"));
    rec().triggerOnResults(results("hello there"));
    // The final results answer the listen; the events sent before it stay in page.seen in order,
    // so index 0 of each list is the first of its kind.
    JSONObject r = (JSONObject) page.answer(id);
    assertEquals("hello there", r.getString("text"));
    assertTrue(r.getBoolean("onDevice"));
    assertEquals("listening", page.events("listen-state").get(0).getString("text"));
    assertEquals(0.5, page.events("listen-level").get(0).getDouble("level"), 1e-6);
    assertEquals("hel", page.events("listen-partial").get(0).getString("text"));
  }

  @Test public void listenOnDeviceOnlyWhenOfflineIsPreferredAndAvailable() throws Exception {
    recognizerService();
    mic(true);
    String id = page.send("listen", Page.args("preferOffline", false));
    // With preferOffline false the extra is left off and onDevice is false; below, offline is
    // preferred but on-device recognition is unavailable, and onDevice is still false, so it needs
    // both.
    assertFalse(rec().getLastRecognizerIntent().hasExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE));
    rec().triggerOnResults(results("hi"));
    assertFalse(((JSONObject) page.answer(id)).getBoolean("onDevice"));
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
    // The first listen has already answered, so this one does not hit "already listening".
    id = page.send("listen", null);
    assertTrue(rec().getLastRecognizerIntent().getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false));
    rec().triggerOnResults(results("hi"));
    assertFalse(((JSONObject) page.answer(id)).getBoolean("onDevice"));
  }

  @Test public void listenAsksForTheMicrophone() throws Exception {
    recognizerService();
    String id = page.send("listen", null);
    // No dialog appears, so the test reads the requested permission and delivers the result by
    // hand with Listener.PERM_REQ as the request code.
    assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(page.act).getLastRequestedPermission().requestedPermissions[0]);
    // The grant comes first so the shadowed permission state matches the granted result passed
    // next.
    mic(true);
    page.act.onRequestPermissionsResult(Listener.PERM_REQ, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
    rec().triggerOnResults(results("yes"));
    assertEquals("yes", ((JSONObject) page.answer(id)).getString("text"));

    // Each round revokes the microphone; a denial answers MIC_DENIED when the rationale would show
    // and MIC_BLOCKED when it would not.
    for (boolean show : new boolean[]{true, false}) {
      shadowOf(page.act.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
      rationale(show);
      id = page.send("listen", null);
      page.act.onRequestPermissionsResult(Listener.PERM_REQ, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
      assertTrue(((JSONObject) page.answer(id)).getString("__error").startsWith(show ? "MIC_DENIED" : "MIC_BLOCKED"));
    }
  }

  @Test public void recognizerErrorsAnswerAsTheCodeSays() throws Exception {
    recognizerService();
    mic(true);
    int[] codes = {SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, SpeechRecognizer.ERROR_CLIENT};
    // ERROR_NO_MATCH answers as a normal result, so its empty prefix lets any text pass and only a
    // text field is needed; ERROR_NETWORK names the offline speech pack, and ERROR_CLIENT gets the
    // generic message with its code, 5.
    String[] want = {"", "OFFLINE_PACK: the offline speech pack", "MIC_BLOCKED", "speech recognizer error 5"};
    for (int i = 0; i < codes.length; i++) {
      String id = page.send("listen", null);
      rec().triggerOnError(codes[i]);
      JSONObject r = (JSONObject) page.answer(id);
      assertTrue(r.toString(), (i == 0 ? r.getString("text") : r.getString("__error")).startsWith(want[i]));
    }
  }

  @Test public void listenStopFinishesAndListenCancelAbandons() throws Exception {
    recognizerService();
    mic(true);
    String id = page.send("listen", null);
    assertTrue(page.call("listenStop", null).getBoolean("ok"));
    // Runs any tasks still queued after the stop's answer before the results are fired.
    page.pump();
    // After a stop, results still arrive and answer the listen with their text.
    rec().triggerOnResults(results("kept"));
    assertEquals("kept", ((JSONObject) page.answer(id)).getString("text"));
    id = page.send("listen", null);
    // Held before the cancel so the destroyed check looks at the recognizer this listen created.
    ShadowSpeechRecognizer r = rec();
    assertTrue(page.call("listenCancel", null).getBoolean("ok"));
    // Cancel answers the listen with empty text, not an error.
    assertEquals("", ((JSONObject) page.answer(id)).getString("text"));
    assertTrue(r.isDestroyed());
  }

  @Test public void openAppSettingsShowsTheAppsDetails() throws Exception {
    page.call("openAppSettings", null);
    Intent it = shadowOf(page.act).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.getAction());
    assertEquals("package:com.solvaro.app", it.getDataString());
  }

  @Test public void speakOnceTheEngineIsReadyAndStop() throws Exception {
    // Before the engine reports ready, speak still answers but nothing is spoken.
    page.call("speak", Page.args("text", "too early"));
    assertNull(shadowOf(page.bridge.tts).getLastSpokenText());
    // The test fires the engine's init listener itself with SUCCESS.
    shadowOf(page.bridge.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    page.call("speak", Page.args("text", "hello"));
    assertEquals("hello", shadowOf(page.bridge.tts).getLastSpokenText());
    page.call("stopSpeak", null);
    assertTrue(shadowOf(page.bridge.tts).isStopped());
  }
}
