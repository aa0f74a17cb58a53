package com.solvaro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ModelFilesTest {
  static final byte[] DATA = new byte[300_000];
  static { for (int i = 0; i < DATA.length; i++) DATA[i] = (byte) (i * 31 + i / 977); }
  final Page page = new Page();
  final List<String> ranges = new ArrayList<>();
  HttpServer server;

  /** /m honours Range, /norange ignores it, /slow trickles the bytes out. */
  @Before public void serve() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      String path = ex.getRequestURI().getPath(), range = ex.getRequestHeaders().getFirst("Range");
      ranges.add(path + " " + range);
      // Takes the digits of "bytes=N-" as the start offset; /norange always answers from 0 with
      // 200, whatever was asked.
      int from = range != null && !path.equals("/norange") ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
      // 206 for a partial reply; the length is what remains, for example 200,000 when from is
      // 100,000.
      ex.sendResponseHeaders(from > 0 ? 206 : 200, DATA.length - from);
      try (OutputStream o = ex.getResponseBody()) {
        for (int at = from; at < DATA.length; at += 4096) {
          o.write(DATA, at, Math.min(4096, DATA.length - at));
          // Flushes and pauses after every 4 KB chunk so the download is still running when the
          // test cancels it: 300,000 bytes make 74 chunks, about 1.5 s.
          if (path.equals("/slow")) { o.flush(); Thread.sleep(20); }
        }
      } catch (Exception ignored) {}
    });
    server.start();
  }

  @After public void stop() { server.stop(0); }

  String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

  File file(String name) { return new File(page.bridge.modelDir, name); }

  static String sha(byte[] b) throws Exception {
    StringBuilder sb = new StringBuilder();
    for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sb.append(String.format("%02x", x));
    return sb.toString();
  }

  JSONObject download(String id, String path, String sha, Object... more) throws Exception {
    JSONObject a = Page.args(more);
    // size defaults to the full data length unless more sets it; the target file is always m.gguf.
    page.call("download", a.put("id", id).put("url", url(path)).put("size", a.optInt("size", DATA.length))
        .put("sha256", sha).put("file", "m.gguf"));
    // Waits for this id's first final event: done, error or paused.
    return page.await("download", e -> e.optString("id").equals(id)
        && Arrays.asList("done", "error", "paused").contains(e.optString("state")));
  }

  List<String> states(String id) {
    List<String> out = new ArrayList<>();
    // Keeps each state once, in first-seen order, so repeated progress events collapse into a
    // single "downloading".
    for (JSONObject e : page.events("download")) if (e.optString("id").equals(id) && !out.contains(e.optString("state"))) out.add(e.optString("state"));
    return out;
  }

  /** Gives the download's thread up to 5 s to give back its locks and the screen. */
  void settle() throws Exception {
    // Up to 1000 rounds of 5 ms, ending early once the flag is cleared and downloads is empty.
    for (int i = 0; i < 1000 && (screenKeptOn() || !page.bridge.downloads.isEmpty()); i++) { Thread.sleep(5); page.pump(); }
  }

  boolean screenKeptOn() {
    return (page.act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  @Test public void downloadVerifiesAndInstallsTheFile() throws Exception {
    assertEquals("done", download("chat", "/m", sha(DATA)).getString("state"));
    assertEquals(List.of("downloading", "verifying", "done"), states("chat"));
    assertArrayEquals(DATA, Files.readAllBytes(file("m.gguf").toPath()));
    assertFalse(file("m.gguf.part").exists());
    // Installing the chat model's file also sends a model-state idle event for that role.
    assertEquals("idle", page.await("model-state", e -> e.optString("role").equals("chat")).getString("state"));
    settle();
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertFalse(screenKeptOn());
  }

  @Test public void downloadResumesRestartsAndChecks() throws Exception {
    // A 100,000-byte part is already on disk, so the request resumes from that point with
    // bytes=100000-.
    Files.write(file("m.gguf.part").toPath(), Arrays.copyOf(DATA, 100_000));
    assertEquals("done", download("a", "/m", sha(DATA)).getString("state"));
    assertEquals(List.of("/m bytes=100000-"), ranges);
    assertArrayEquals(DATA, Files.readAllBytes(file("m.gguf").toPath()));

    // The full file is already present, so the download answers done without contacting the server
    // and ranges keeps one entry.
    assertEquals("done", download("b", "/m", "").getString("state"));   // already complete
    assertEquals(1, ranges.size());

    file("m.gguf").delete();
    Files.write(file("m.gguf.part").toPath(), Arrays.copyOf(DATA, 100_000));
    assertEquals("done", download("c", "/norange", sha(DATA)).getString("state"));
    // The server ignores the range and answers 200, so the part is discarded and the bridge
    // requests again from zero without a Range header.
    assertEquals(List.of("/norange bytes=100000-", "/norange null"), ranges.subList(1, 3));
    assertArrayEquals(DATA, Files.readAllBytes(file("m.gguf").toPath()));

    file("m.gguf").delete();
    JSONObject bad = download("d", "/m", sha(new byte[1]));
    // A wrong checksum leaves neither the part nor the final file on disk.
    assertEquals("Checksum mismatch — file removed, please download again", bad.getString("error"));
    assertFalse(file("m.gguf.part").exists() || file("m.gguf").exists());

    // size 1000 is declared but the server sends 300,000 bytes, and receiving more than declared
    // ends in error.
    assertEquals("error", download("e", "/m", "", "size", 1000).getString("state"));   // more than declared
  }

  /**
   * A running download holds the wake lock and keeps the screen on; cancelDownload ends it as
   * paused and keeps a partial .part for later.
   */
  @Test public void cancelDownloadPausesAndKeepsThePart() throws Exception {
    page.call("download", Page.args("id", "x:slow", "url", url("/slow"), "size", DATA.length, "file", "m.gguf"));
    page.await("download", e -> e.optString("state").equals("downloading"));
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertTrue(screenKeptOn());
    assertTrue(page.call("cancelDownload", Page.args("id", "x:slow")).getBoolean("ok"));
    JSONObject end = page.await("download", e -> !e.optString("state").equals("downloading"));
    assertEquals("paused", end.getString("state"));
    assertTrue(file("m.gguf.part").length() > 0 && file("m.gguf.part").length() < DATA.length);
    settle();
    assertFalse(screenKeptOn());
  }

  void write(String name, String text) throws Exception { Files.write(file(name).toPath(), text.getBytes()); }

  String read(String name) throws Exception { return new String(Files.readAllBytes(file(name).toPath())); }

  @Test public void modelStatusAndFileStatReportWhatIsOnDisk() throws Exception {
    write("a.gguf", "0123456789");
    write("a.gguf.prev", "01234");
    write("a.gguf.update", "0123456");
    write("a.gguf.update.part", "012");
    write("b.gguf.part", "0123");
    JSONArray st = (JSONArray) page.answer(page.send("modelStatus", Page.args("models", new JSONArray()
        .put(Page.args("id", "a", "file", "a.gguf", "size", 10)).put(Page.args("id", "b", "file", "b.gguf", "size", 8)))));
    // onDisk is the installed file's size, and prev, update and updatePartial are the sizes of
    // .prev, .update and .update.part; a.gguf has no .part, so partial is 0.
    assertEquals("{\"id\":\"a\",\"file\":\"a.gguf\",\"size\":10,\"present\":true,\"partial\":0,\"onDisk\":10,"
        + "\"mtime\":" + file("a.gguf").lastModified() + ",\"prev\":5,\"update\":7,\"updatePartial\":3}", st.get(0).toString());
    JSONObject b = st.getJSONObject(1);
    assertFalse(b.getBoolean("present"));
    // b has only a 4-byte b.gguf.part, so it is not present and partial is 4.
    assertEquals(4, b.getInt("partial"));
    assertEquals(10, page.call("fileStat", Page.args("file", "a.gguf")).getInt("size"));
    assertFalse(page.call("fileStat", Page.args("file", "b.gguf")).getBoolean("exists"));
  }

  @Test public void promoteAndRollBackAnUpdate() throws Exception {
    // With no .update and no .prev on disk, each call fails with an __error naming the file.
    assertEquals("No downloaded update for m.gguf", page.call("promoteUpdate", Page.args("file", "m.gguf")).getString("__error"));
    assertEquals("No previous version kept for m.gguf", page.call("rollbackFile", Page.args("file", "m.gguf")).getString("__error"));
    write("m.gguf", "GGUF old");
    // Loading m.gguf for chat means promotion must release it, which the empty handles check
    // confirms.
    page.call("ensureModel", Page.args("role", "chat", "file", "m.gguf"));
    // destFile sends the download into m.gguf.update, leaving m.gguf untouched.
    assertEquals("done", download("chat:update", "/m", "", "destFile", "m.gguf.update").getString("state"));
    // The old file becomes .prev, the update becomes current, and the answer reports prev true.
    assertTrue(page.call("promoteUpdate", Page.args("file", "m.gguf")).getBoolean("prev"));
    assertArrayEquals(DATA, Files.readAllBytes(file("m.gguf").toPath()));
    assertEquals("GGUF old", read("m.gguf.prev"));
    assertFalse(file("m.gguf.update").exists());
    assertTrue(page.bridge.handles.isEmpty());
    // Rollback swaps the current file and .prev, so the downloaded data becomes .prev.
    page.call("rollbackFile", Page.args("file", "m.gguf"));
    assertEquals("GGUF old", read("m.gguf"));
    assertArrayEquals(DATA, Files.readAllBytes(file("m.gguf.prev").toPath()));
  }

  @Test public void deleteModelFileUnloadsAndRemovesItsFiles() throws Exception {
    for (String f : new String[]{"m.gguf", "m.gguf.part", "m.gguf.update", "m.gguf.update.part", "n.gguf", "n.gguf.part"}) write(f, "GGUF");
    page.call("ensureModel", Page.args("role", "chat", "file", "m.gguf"));
    // Removes the loaded model's handle; together with deleteModel for n.gguf, this leaves the
    // folder empty, parts and updates included.
    page.call("deleteModelFile", Page.args("file", "m.gguf"));
    assertTrue(page.bridge.handles.isEmpty());
    page.call("deleteModel", Page.args("file", "n.gguf"));
    assertEquals(0, page.bridge.modelDir.list().length);
  }

  @Test public void setModelDirIsRememberedAcrossStarts() throws Exception {
    File dir = new File(page.act.getFilesDir(), "mine/models");
    assertEquals(dir.getAbsolutePath(), page.call("setModelDir", Page.args("dir", dir.getPath())).getString("modelDir"));
    // The activity is destroyed and a new Page is built, so the folder must survive a restart
    // rather than live in this page.
    page.ctl.destroy();
    Page again = new Page();
    assertEquals(dir, again.bridge.modelDir);
    write("x", "a file");
    // A path under a regular file cannot be created, so setModelDir refuses it and names the path.
    String inFile = file("x").getPath() + "/sub";
    assertEquals("Folder not writable: " + inFile + " (on Android, use the app folder or grant all-files access)",
        again.call("setModelDir", Page.args("dir", inFile)).getString("__error"));
  }
}
