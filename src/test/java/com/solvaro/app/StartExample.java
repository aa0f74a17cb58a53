package com.solvaro.app;

import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start in its host, Robolectric (kept out of the default test run): starts MainActivity,
 * plays the page with the calls in the file named by -Dcalls (one JSON line each: method and
 * args) and prints every resolve and emit that the page receives, in order. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

  @Test public void run() throws Exception {
    Page page = new Page();
    // The device's part that Robolectric leaves out: the text-to-speech engine reports ready.
    shadowOf(page.bridge.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    int shown = 0;
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      if (line.isBlank()) continue;
      JSONObject c = new JSONObject(line);
      System.out.println("> " + c.getString("method") + " " + c.optString("args", "{}"));
      page.answer(page.send(c.getString("method"), c.optJSONObject("args")));
      for (; shown < page.seen.size(); shown++) {
        Object[] s = page.seen.get(shown);
        System.out.println("  " + s[0] + " " + s[1] + " " + s[2]);
      }
    }
  }
}
