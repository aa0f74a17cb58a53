/*
 * Drives the bridge's file, state, log, code-check and tool calls through a Robolectric-hosted
 * Page and checks both the JSON answers and the files left under the bridge's work folder.
 * Relative paths in these calls resolve against that work folder, as the expected absolute paths
 * show. Failures come back in the answer, as an "__error" string or ok:false with an output
 * message, rather than as thrown exceptions. JUnit builds a new instance for each test, so every
 * test gets its own Page from the field initializer.
 */
package com.solvaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
  final Page page = new Page();
  /**
   * Read once, when the instance is built, so it is the folder of this test's Page.
   */
  final File work = page.bridge.workDir;

  /**
   * Uses NO_WRAP so a long value is not split by line breaks, since the test compares it as one
   * string with the bridge's own b64 values.
   */
  String b64(String s) { return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP); }

  /**
   * Sends the tool name and the tool's own arguments as a nested object; arguments are given as
   * alternating keys and values, so tool("read_file", "path", "x") passes {"path":"x"}.
   */
  JSONObject tool(String name, Object... args) throws Exception {
    return page.call("tool", Page.args("name", name, "args", Page.args(args)));
  }

  @Test public void filesAreWrittenReadAndStated() throws Exception {
    // size counts the decoded bytes, which is five for "hello"; the sub folder does not exist
    // beforehand, yet the write succeeds.
    assertEquals(5, page.call("writeBytes", Page.args("path", "sub/a.txt", "b64", b64("hello"))).getInt("size"));
    assertEquals(b64("hello"), page.call("readBytes", Page.args("path", "sub/a.txt")).getString("b64"));
    // maxBytes 4 is below the file's 5 bytes, so the read is refused; the message still names the
    // fixed 40 MB limit rather than the maxBytes that was passed.
    assertEquals("File too large (5 bytes; Android limit 40 MB)", page.call("readBytes", Page.args("path", "sub/a.txt", "maxBytes", 4)).getString("__error"));
    JSONObject st = page.call("statPath", Page.args("path", "sub/a.txt"));
    assertEquals(new File(work, "sub/a.txt").getPath(), st.getString("path"));
    assertFalse(st.getBoolean("isDir"));
    assertFalse(page.call("statPath", Page.args("path", "nope")).getBoolean("exists"));
    // base takes the place of the work folder as the root for a relative path, so a.txt is found
    // inside sub.
    assertEquals("hello", page.call("readText", Page.args("path", "a.txt", "base", new File(work, "sub").getPath())).getString("text"));
    assertFalse(page.call("readText", Page.args("path", "nope")).getBoolean("exists"));
    assertTrue(page.call("readText", Page.args("path", "sub")).getBoolean("dir"));
    // A file holding a zero byte is answered with binary true instead of its text.
    Files.write(new File(work, "bin").toPath(), new byte[]{1, 0, 2});
    assertTrue(page.call("readText", Page.args("path", "bin")).getBoolean("binary"));
    // One byte past three million is enough for readText to answer tooLarge.
    Files.write(new File(work, "big").toPath(), new byte[3_000_001]);
    assertTrue(page.call("readText", Page.args("path", "big")).getBoolean("tooLarge"));
    // Both d and e are missing beforehand, so the parent is created along with the target.
    page.call("mkdir", Page.args("path", "d/e"));
    assertTrue(new File(work, "d/e").isDirectory());
  }

  /**
   * deleteFile removes a file under the memory folder, but refuses a path outside it and leaves
   * that file in place.
   */
  @Test public void deleteFileOnlyInTheMemoryFolder() throws Exception {
    File mem = new File(page.bridge.memoryDir(), "docs/n.md");
    Files.write(mem.toPath(), "note".getBytes());
    assertTrue(page.call("deleteFile", Page.args("path", mem.getPath())).getBoolean("ok"));
    assertFalse(mem.exists());
    Files.write(new File(work, "keep").toPath(), "x".getBytes());
    assertEquals("Only Solvaro memory files can be deleted this way", page.call("deleteFile", Page.args("path", "keep")).getString("__error"));
    assertTrue(new File(work, "keep").exists());
  }

  @Test public void stateBlobsAndTheActionLogAreKept() throws Exception {
    // Before any save, loadState sets state to JSON null rather than leaving the key out.
    assertTrue(page.call("loadState", null).isNull("state"));
    page.call("saveState", Page.args("state", "{\"chats\":[]}"));
    assertEquals("{\"chats\":[]}", page.call("loadState", null).getString("state"));
    // Blob keys may contain a slash; after blobDel, a get answers text as JSON null.
    page.call("blobPut", Page.args("key", "doc/1", "text", "body"));
    assertEquals("body", page.call("blobGet", Page.args("key", "doc/1")).getString("text"));
    page.call("blobDel", Page.args("key", "doc/1"));
    assertTrue(page.call("blobGet", Page.args("key", "doc/1")).isNull("text"));

    // Logs three entries, n = 1, 2 and 3; each is also sent to the page as an action-log event
    // stamped with ts.
    for (int i = 1; i <= 3; i++) page.call("logAction", Page.args("entry", Page.args("n", i)));
    assertTrue(page.events("action-log").get(0).has("ts"));
    // limit 2 returns the two newest entries, newest first, so the first one has n = 3.
    JSONArray log = page.call("readLog", Page.args("limit", 2)).getJSONArray("entries");
    assertEquals(2, log.length());
    assertEquals(3, log.getJSONObject(0).getInt("n"));
    page.call("clearLog", null);
    assertEquals(0, page.call("readLog", null).getJSONArray("entries").length());
  }

  /**
   * Carries a 500,000-character value through state, the action log and a file edit, and checks
   * that each comes back whole.
   */
  @Test public void largeStateLogAndEditedFilesAreReadWhole() throws Exception {
    String big = "x".repeat(500_000);
    page.call("saveState", Page.args("state", "{\"s\":\"" + big + "\"}"));
    assertEquals(big, new JSONObject(page.call("loadState", null).getString("state")).getString("s"));
    page.call("logAction", Page.args("entry", Page.args("n", 1, "text", big)));
    page.call("logAction", Page.args("entry", Page.args("n", 2)));
    // With limit 1, the newest entry (n = 2) is returned even though the entry before it holds the
    // large text.
    assertEquals(2, page.call("readLog", Page.args("limit", 1)).getJSONArray("entries").getJSONObject(0).getInt("n"));
    tool("write_file", "path", "big.txt", "content", "head\n" + big);
    tool("edit_file", "path", "big.txt", "old_text", "head", "new_text", "top");
    assertEquals("top\n" + big, new String(Files.readAllBytes(new File(work, "big.txt").toPath())));
  }

  @Test public void verifyCodeChecksJsonOnly() throws Exception {
    // lang is matched without regard to case, since both "JSON" and "json" are checked; the
    // truncated object yields ok false together with an error.
    JSONObject bad = page.call("verifyCode", Page.args("lang", "JSON", "code", "{\"a\":"));
    assertFalse(bad.getBoolean("ok"));
    assertTrue(bad.has("error"));
    assertTrue(page.call("verifyCode", Page.args("lang", "json", "code", "[1]")).getBoolean("ok"));
    // Other languages are not checked and answer skipped true, even for code that would not parse.
    assertTrue(page.call("verifyCode", Page.args("lang", "python", "code", "x(")).getBoolean("skipped"));
  }

  @Test public void fileToolsReadWriteEditListSearchAndDelete() throws Exception {
    assertTrue(tool("write_file", "path", "t/a.txt", "content", "one\ntwo\nthree\n").getBoolean("ok"));
    // The output begins with the absolute path and a "(lines a-b of n)" header, then each line as
    // its number right-aligned in five columns, two spaces and the text; start_line 2 with
    // max_lines 1 shows only "two".
    assertEquals(new File(work, "t/a.txt") + " (lines 2-2 of 3)\n    2  two\n",
        tool("read_file", "path", "t/a.txt", "start_line", 2, "max_lines", 1).getString("output"));
    tool("edit_file", "path", "t/a.txt", "old_text", "two", "new_text", "2");
    assertEquals("one\n2\nthree\n", new String(Files.readAllBytes(new File(work, "t/a.txt").toPath())));
    // "two" was already replaced, so repeating the edit fails; the message comes back in output
    // and names the file.
    assertEquals("old_text not found in " + new File(work, "t/a.txt"), tool("edit_file", "path", "t/a.txt", "old_text", "two").getString("output"));
    // "e" occurs in both "one" and "three", so an ambiguous old_text is refused rather than
    // replacing the first match.
    assertTrue(tool("edit_file", "path", "t/a.txt", "old_text", "e").getString("output").startsWith("old_text occurs more than once"));
    tool("write_file", "path", "t/b.md", "content", "three");
    // Entries are tab-separated as name, kind and size; a.txt now holds "one\n2\nthree\n", which
    // is 12 bytes.
    assertTrue(tool("list_dir", "path", "t").getString("output").contains("a.txt\tfile\t12 B"));
    // name_contains matches without regard to case, so ".MD" finds b.md, and output is its
    // absolute path.
    assertEquals(new File(work, "t/b.md").getPath(), tool("search_files", "path", "t", "name_contains", ".MD").getString("output"));
    // "three" occurs in both a.txt and b.md, giving two output lines.
    assertEquals(2, tool("search_files", "path", "t", "text_contains", "three").getString("output").split("\n").length);
    tool("delete_path", "path", "t/b.md");
    assertFalse(new File(work, "t/b.md").exists());
    // t still holds a.txt, so delete_path answers ok false.
    assertFalse(tool("delete_path", "path", "t").getBoolean("ok"));       // not empty
  }

  @Test public void runCommandReportsExitOutputAndTimeout() throws Exception {
    new File(work, "here").mkdirs();
    // cwd resolves against the work folder, so basename prints "here"; the exit code 3 is reported
    // first, followed by stdout and stderr under their own headers.
    assertEquals("exit code: 3\n--- stdout ---\nhere\n--- stderr ---\noops",
        tool("run_command", "command", "basename $(pwd); echo oops >&2; exit 3", "cwd", "here").getString("output"));
    // After timeout_sec 1 the five-second sleep is stopped and reported as exit code -1 with a
    // killed note.
    assertTrue(tool("run_command", "command", "exec sleep 5", "timeout_sec", 1).getString("output")
        .startsWith("exit code: -1 (killed after timeout)"));
  }

  /**
   * With shared storage present but all-files access refused, a failing file tool answers
   * "Permission denied" and opens the all-files access settings once; a second failure starts no
   * activity.
   */
  @Test public void aFailedFileToolAsksForAllFilesAccessOnce() throws Exception {
    ShadowEnvironment.addExternalDir("storage");      // the device's shared storage, not yet granted
    // MODE_ERRORED on the manage-external-storage op makes the app read as not holding all-files
    // access.
    shadowOf(page.act.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
        page.act.getApplicationInfo().uid, page.act.getPackageName(), AppOpsManager.MODE_ERRORED);
    Files.write(new File(work, "f").toPath(), "x".getBytes());
    // Listing a plain file fails, and the tool reports that failure as a permission problem here.
    JSONObject r = tool("list_dir", "path", "f");
    assertFalse(r.getBoolean("ok"));
    assertTrue(r.getString("output").startsWith("Permission denied: "));
    page.pump();
    assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(page.act).getNextStartedActivity().getAction());
    tool("list_dir", "path", "f");
    page.pump();
    // The second failure does not open the settings screen again.
    assertNull(shadowOf(page.act).getNextStartedActivity());
  }
}
