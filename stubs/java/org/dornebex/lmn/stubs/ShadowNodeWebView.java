/*
 * Stand-in for Android System WebView under Robolectric, whose own WebView shadow runs no script.
 * It hands a page's scripts to the machine's Node.js (stubs/webview-host.js), one child process per
 * WebView: loadUrl fetches the page and each <script src> through the app's WebViewClient, runs the
 * scripts in order and then posts onPageFinished; evaluateJavascript posts the JSON-encoded value to
 * the main looper; destroy ends the process. localStorage lives in a JSON file in the app's data
 * folder (app_webview/localStorage.json). Only the members that MathEngine calls.
 */
package org.dornebex.lmn.stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowNodeWebView extends ShadowWebView {
  private static final Pattern SCRIPT = Pattern.compile("<script\\b[^>]*\\bsrc=\"([^\"]+)\"[^>]*>", Pattern.CASE_INSENSITIVE);
  @RealObject private WebView real;
  private final Handler main = new Handler(Looper.getMainLooper());
  private Process node;
  private Writer in;
  private BufferedReader out;

  @Implementation @Override protected void loadUrl(String url) {
    super.loadUrl(url);
    String page = fetch(Uri.parse(url));
    if (page == null) return;
    List<String> sources = new ArrayList<>();
    Matcher m = SCRIPT.matcher(page);
    while (m.find()) sources.add(m.group(1));
    for (String src : sources) {
      Uri resolved = Uri.parse(java.net.URI.create(url).resolve(src).toString());
      String code = fetch(resolved);
      if (code != null) run(code, resolved.toString());
    }
    main.post(() -> getWebViewClient().onPageFinished(real, url));
  }

  @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    String value = run(script, "evaluateJavascript");
    if (callback != null) main.post(() -> callback.onReceiveValue(value));
  }

  @Implementation @Override protected void destroy() {
    super.destroy();
    if (node != null) node.destroy();
    node = null;
  }

  /** Asks the page's own client for a GET of url; anything but a 200 counts as not loaded. */
  private String fetch(Uri url) {
    WebResourceRequest request = new WebResourceRequest() {
      @Override public Uri getUrl() { return url; }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
    WebResourceResponse response = getWebViewClient() == null ? null : getWebViewClient().shouldInterceptRequest(real, request);
    if (response == null || response.getStatusCode() != 200 || response.getData() == null) return null;
    try (InputStream data = response.getData()) {
      return new String(data.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      return null;
    }
  }

  private String run(String code, String name) {
    try {
      if (node == null) start();
      in.write(new JSONObject().put("code", code).put("name", name) + "\n");
      in.flush();
      String line = out.readLine();
      return line == null ? "null" : new JSONObject(line).getString("value");
    } catch (Exception e) {
      throw new IllegalStateException("Node.js WebView stand-in failed", e);
    }
  }

  private void start() throws IOException {
    String host;
    try (InputStream source = ShadowNodeWebView.class.getResourceAsStream("/webview-host.js")) {
      host = new String(source.readAllBytes(), StandardCharsets.UTF_8);
    }
    File storage = new File(real.getContext().getDataDir(), "app_webview/localStorage.json");
    node = new ProcessBuilder("node", "-e", host, storage.getAbsolutePath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    in = new OutputStreamWriter(node.getOutputStream(), StandardCharsets.UTF_8);
    out = new BufferedReader(new InputStreamReader(node.getInputStream(), StandardCharsets.UTF_8));
  }
}
