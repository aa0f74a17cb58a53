/*
 * Tests role-based model loading, streamed completion, abort, embedding and deleting a model that
 * is still in use, all through the bridge's model calls. Model files are small fakes: those headed
 * "GGUF" load, and one headed "ZZZZ" fails as a load error. Results are checked through call
 * answers, the model-state, load and token events, and the bridge's handles, handleFiles and
 * embedHandle fields.
 */
package com.solvaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
  final Page page = new Page();

  void model(String name, String head) throws Exception {
    // Only the head word changes between a loadable file and a failing one.
    Files.write(new File(page.bridge.modelDir, name).toPath(), (head + " weights").getBytes());
  }

  JSONObject load(String role, String file, Object... more) throws Exception {
    // role and file are put after the extra options, so they override any role or file in more.
    JSONObject a = Page.args(more).put("role", role).put("file", file);
    return page.call("ensureModel", a);
  }

  List<String> states(String role) throws Exception {
    List<String> out = new ArrayList<>();
    for (JSONObject e : page.events("model-state")) if (e.getString("role").equals(role)) out.add(e.getString("state"));
    return out;
  }

  String tokens(String reqId) throws Exception {
    StringBuilder sb = new StringBuilder();
    for (JSONObject e : page.events("token")) if (e.getString("reqId").equals(reqId)) sb.append(e.getString("text"));
    return sb.toString();
  }

  @Test public void ensureModelLoadsARoleOnce() throws Exception {
    model("chat.gguf", "GGUF");
    JSONObject r = load("chat", "chat.gguf");
    // With no ctx given the context is 8192, and at least two threads are used.
    assertEquals(8192, r.getInt("ctx"));
    assertTrue(r.getInt("threads") >= 2);
    assertEquals(List.of("loading", "ready"), states("chat"));
    assertEquals("ready", page.events("load").get(1).getString("state"));
    // A repeat load of the same role and file answers only ok true.
    assertEquals("{\"ok\":true}", load("chat", "chat.gguf").toString());
  }

  @Test public void ensureModelSwapsRolesAndReportsFailures() throws Exception {
    model("chat.gguf", "GGUF");
    model("tool.gguf", "GGUF");
    model("small.gguf", "GGUF");
    model("bad.gguf", "ZZZZ");
    load("chat", "chat.gguf");
    // keepBoth leaves chat loaded next to tool, so two handles exist.
    load("tool", "tool.gguf", "keepBoth", true);
    assertEquals(2, page.bridge.handles.size());
    // Without keepBoth, loading another file into tool makes chat idle and replaces tool's handle,
    // leaving one; the requested ctx 2048 is used.
    assertEquals(2048, load("tool", "small.gguf", "ctx", 2048).getInt("ctx"));
    assertEquals(List.of("loading", "ready", "idle"), states("chat"));
    assertEquals("small.gguf", page.bridge.handleFiles.get("tool"));
    assertEquals(1, page.bridge.handles.size());
    assertTrue(load("chat", "none.gguf").getString("__error").startsWith("Model file not found: "));
    // The bad file gives this __error, and the last load event has state error.
    assertEquals("Could not load bad.gguf (not enough memory?)", load("chat", "bad.gguf").getString("__error"));
    List<JSONObject> loads = page.events("load");
    assertEquals("error", loads.get(loads.size() - 1).getString("state"));
  }

  @Test public void unloadFreesTheRole() throws Exception {
    model("chat.gguf", "GGUF");
    load("chat", "chat.gguf");
    assertTrue(page.call("unload", Page.args("role", "chat")).getBoolean("ok"));
    assertTrue(page.bridge.handles.isEmpty());
    assertEquals(List.of("loading", "ready", "idle"), states("chat"));
  }

  @Test public void completeStreamsTokensAndHonoursLimits() throws Exception {
    model("chat.gguf", "GGUF");
    load("chat", "chat.gguf");
    // The fake model answers with the prompt's words, so five words give five chunks, and the
    // token events concatenate to the same text.
    JSONObject r = page.call("complete", Page.args("role", "chat", "reqId", "r1", "prompt", "one two three four five"));
    assertEquals("one two three four five", r.getString("text"));
    assertEquals("one two three four five", tokens("r1"));
    assertEquals(5, r.getInt("chunks"));
    assertTrue(r.has("ms") && r.getLong("ttft") >= 0);
    // maxTokens 2 keeps two words, a stop string ends the text before it, and silent sends no
    // token events while still returning the text.
    assertEquals("one two", page.call("complete", Page.args("role", "chat", "reqId", "r2",
        "prompt", "one two three", "maxTokens", 2)).getString("text"));
    assertEquals("one two", page.call("complete", Page.args("role", "chat", "reqId", "r3",
        "prompt", "one two three four", "stop", new JSONArray().put("three"))).getString("text"));
    assertEquals("one", page.call("complete", Page.args("role", "chat", "reqId", "r4",
        "prompt", "one", "silent", true)).getString("text"));
    assertEquals("", tokens("r4"));
    assertEquals("Model not loaded: tool", page.call("complete", Page.args("role", "tool", "reqId", "r5",
        "prompt", "x")).getString("__error"));
  }

  @Test public void abortStopsARunningCompletion() throws Exception {
    model("chat.gguf", "GGUF");
    load("chat", "chat.gguf");
    // send starts the request without waiting; waiting for the first token makes sure the run has
    // begun before abort.
    String id = page.send("complete", Page.args("role", "chat", "reqId", "r1", "prompt", "word ".repeat(2000)));
    page.await("token", e -> true);
    assertTrue(page.call("abort", null).getBoolean("ok"));
    // Fewer than 2000 chunks shows that the run ended early.
    assertTrue(((JSONObject) page.answer(id)).getInt("chunks") < 2000);
  }

  @Test public void embedGivesOneVectorPerTextAndKeepsItsModel() throws Exception {
    // When the embedding file is missing, the error names it.
    assertEquals("Embedding model not downloaded (e.gguf)",
        page.call("embed", Page.args("file", "e.gguf", "texts", new JSONArray().put("a"))).getString("__error"));
    model("e.gguf", "GGUF");
    JSONObject r = page.call("embed", Page.args("file", "e.gguf", "texts", new JSONArray().put("a cat").put("a dog").put("a cat")));
    JSONArray v = r.getJSONArray("vectors");
    assertEquals(3, v.length());
    assertEquals(v.getJSONArray(0).length(), r.getInt("dim"));
    // Equal texts get equal vectors and different texts get different ones.
    assertEquals(v.getJSONArray(0).toString(), v.getJSONArray(2).toString());
    assertNotEquals(v.getJSONArray(0).toString(), v.getJSONArray(1).toString());
    long h = page.bridge.embedHandle;
    page.call("embed", Page.args("file", "e.gguf", "texts", new JSONArray().put("more")));
    // embedHandle is unchanged, so the embedding model stays loaded between calls.
    assertEquals(h, page.bridge.embedHandle);
  }

  /**
   * A delete issued while a model is working waits for that work: the large embedding batch still
   * returns all 1000 vectors, and the completion has been answered by the time the delete returns.
   */
  @Test public void aModelInUseIsFreedOnlyWhenItsWorkEnds() throws Exception {
    model("chat.gguf", "GGUF");
    model("e.gguf", "GGUF");
    load("chat", "chat.gguf");
    page.call("embed", Page.args("file", "e.gguf", "texts", new JSONArray().put("a")));
    JSONArray texts = new JSONArray();
    // 1000 texts of about 5000 characters each keep the embedding busy long enough for the delete
    // to overlap it.
    for (int i = 0; i < 1000; i++) texts.put(i + "x".repeat(5000));
    String vectors = page.send("embed", Page.args("file", "e.gguf", "texts", texts));
    page.call("deleteModelFile", Page.args("file", "e.gguf"));
    assertEquals(1000, ((JSONObject) page.answer(vectors)).getJSONArray("vectors").length());
    String done = page.send("complete", Page.args("role", "chat", "reqId", "r1", "prompt", "word ".repeat(100)));
    page.call("deleteModelFile", Page.args("file", "chat.gguf"));
    // answered is checked straight after the delete returns, so a non-null result means the
    // completion had already been answered.
    assertNotNull(page.answered(done));     // answered before the delete
  }
}
