/*
 * Runs the bridge's httpRequest, httpGetJson and httpPostJson calls against a plain HTTP server
 * and an HTTPS server, both started before each test and sharing one path-driven handler. By
 * default the handler echoes the method, the X-Test header and the body, so each assertion shows
 * what actually reached the server after any redirects. Setup creates a fresh key pair with
 * keytool and loads it into a single SSLContext, which serves both as the HTTPS server's
 * configuration and as the JVM's default client socket factory, so the bridge's connections accept
 * that certificate.
 */
package com.solvaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Against the tests' own servers on 127.0.0.1; app-site.example points there through the test
 * JVM's hosts file, and HTTPS uses a certificate made here that only these tests trust. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
  final Page page = new Page();
  HttpServer http;
  HttpsServer https;
  String posted;

  /**
   * The default answer is text/plain with status 200 and the text "METHOD header body"; a missing
   * X-Test header prints as null, so a bodyless GET echoes "GET null ".
   */
  void handle(HttpExchange ex) throws java.io.IOException {
    String path = ex.getRequestURI().getPath(), q = ex.getRequestURI().getQuery(), body = new String(ex.getRequestBody().readAllBytes());
    String type = "text/plain";
    int status = 200;
    byte[] out = (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Test") + " " + body).getBytes();
    switch (path) {
      // The query, when present, becomes the redirect target, so /302?/data.json redirects to
      // /data.json; the status, 302 or 303, is parsed from the path itself.
      case "/303": case "/302": ex.getResponseHeaders().set("Location", q == null ? "/echo" : q); status = Integer.parseInt(path.substring(1)); break;
      case "/big": out = new byte[100_000]; break;
      case "/bin": type = "application/octet-stream"; out = new byte[]{1, 2, 3}; break;
      case "/missing": status = 404; out = "gone".getBytes(); break;
      case "/data.json": type = "application/json"; out = "{\"a\":1}".getBytes(); break;
      case "/fail": status = 500; break;
      // Stores the posted body so the test can compare it, and answers 201.
      case "/api": posted = body; status = 201; break;
    }
    ex.getResponseHeaders().set("Content-Type", type);
    // For 3xx replies the length is -1, which tells HttpServer there is no body, and the write
    // below is skipped to match.
    ex.sendResponseHeaders(status, status / 100 == 3 ? -1 : out.length);
    try (OutputStream o = ex.getResponseBody()) { if (status / 100 != 3) o.write(out); }
  }

  @Before public void serve() throws Exception {
    File ks = new File(page.act.getCacheDir(), "test.p12");
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "t",
        "-keyalg", "RSA", "-dname", "CN=app-site.example", "-ext", "SAN=dns:app-site.example,ip:127.0.0.1",
        "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret").inheritIO().start();
    // keytool must exit with 0, otherwise setup fails before any server starts.
    assertEquals(0, p.waitFor());
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(ks)) { store.load(in, "secret".toCharArray()); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(store, "secret".toCharArray());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
    // The trust store is the same key store, so the only certificate trusted is the one just
    // created.
    tmf.init(store);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    // A JVM-wide default that also applies to the HttpsURLConnection instances the bridge opens.
    HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    // Port 0 takes a free port; url and secure read the actual port back from getAddress.
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    for (HttpServer s : new HttpServer[]{http, https}) { s.createContext("/", this::handle); s.start(); }
  }

  @After public void stop() { http.stop(0); https.stop(0); }

  String url(String path) { return "http://127.0.0.1:" + http.getAddress().getPort() + path; }

  String secure(String host, String path) { return "https://" + host + ":" + https.getAddress().getPort() + path; }

  JSONObject request(Object... args) throws Exception { return page.call("httpRequest", Page.args(args)); }

  @Test public void httpRequestSendsAndAnswers() throws Exception {
    JSONObject r = request("url", url("/echo"), "method", "PUT", "headers", Page.args("X-Test", "yes"), "body", "hi");
    assertEquals("PUT yes hi", r.getString("text"));
    assertTrue(r.getBoolean("ok"));
    // A 303 turns the PUT into a GET without a body, so the echo shows no body.
    assertEquals("GET null ", request("url", url("/303"), "method", "PUT", "body", "hi").getString("text"));
    // A 302 after a POST also becomes a GET, while the next line shows that a PUT keeps its method
    // and body across a 302.
    assertEquals("GET null ", request("url", url("/302"), "method", "POST", "body", "hi").getString("text"));
    assertEquals("PUT null hi", request("url", url("/302"), "method", "PUT", "body", "hi").getString("text"));
    // maxBytes 1000 against a 100,000-byte reply gives truncated true.
    JSONObject big = request("url", url("/big"), "maxBytes", 1000);
    assertTrue(big.getBoolean("truncated"));
    // A non-text content type comes back base64-encoded in b64, and binary true forces b64 for the
    // text echo as well.
    assertEquals("AQID", request("url", url("/bin")).getString("b64"));
    assertEquals("R0VUIG51bGwg", request("url", url("/echo"), "binary", true).getString("b64"));
    // A 404 still returns its body, with ok false.
    JSONObject missing = request("url", url("/missing"));
    assertFalse(missing.getBoolean("ok"));
    assertEquals("gone", missing.getString("text"));
    // Schemes other than http and https are refused.
    assertEquals("Only http(s) URLs are allowed", request("url", "ftp://127.0.0.1/x").getString("__error"));
  }

  @Test public void httpGetJsonFollowsRedirectsAndReadsLocalFiles() throws Exception {
    // The HTTPS redirect is followed and the JSON at its target is parsed into json.
    assertEquals("{\"a\":1}", page.call("httpGetJson", Page.args("url", secure("app-site.example", "/302?/data.json"))).get("json").toString());
    // A 500 status becomes an __error that names the status and the URL.
    assertEquals("HTTP 500 for " + secure("127.0.0.1", "/fail"), page.call("httpGetJson", Page.args("url", secure("127.0.0.1", "/fail"))).getString("__error"));
    File f = new File(page.act.getFilesDir(), "local.json");
    Files.write(f.toPath(), "[1,2]".getBytes());
    assertEquals("[1,2]", page.call("httpGetJson", Page.args("url", f.getPath())).get("json").toString());
    assertEquals("[1,2]", page.call("httpGetJson", Page.args("url", "file://" + f.getPath())).get("json").toString());
  }

  /**
   * POST is accepted only to app-site.example over HTTPS; the same server reached by IP, or by
   * that host over plain http, is refused, and a body of over 70,000 characters is refused as too
   * large.
   */
  @Test public void httpPostJsonOnlyToTheAppsSite() throws Exception {
    JSONObject r = page.call("httpPostJson", Page.args("url", secure("app-site.example", "/api"), "body", Page.args("q", 1)));
    assertEquals(201, r.getInt("status"));
    assertEquals("{\"q\":1}", posted);
    String refused = "posting is only allowed to app-site.example";
    assertEquals(refused, page.call("httpPostJson", Page.args("url", secure("127.0.0.1", "/api"))).getString("__error"));
    // Only the scheme differs from the accepted URL, since the IP is swapped for the host name.
    assertEquals(refused, page.call("httpPostJson", Page.args("url", url("/api").replace("127.0.0.1", "app-site.example"))).getString("__error"));
    assertEquals("payload too large", page.call("httpPostJson", Page.args("url", secure("app-site.example", "/api"),
        "body", Page.args("q", "x".repeat(70_000)))).getString("__error"));
  }
}
