/*
 * Runs a bundled JavaScript math engine in a hidden WebView and lets callers send it commands. The
 * page is served from packaged assets through a virtual https host, and once it loads the code
 * polls until the page defines nativeMath. Requests made before then wait in a queue and run
 * together when the engine becomes ready or fails; a failure answers each with an error message.
 * After close, no further reply is delivered.
 */
package org.dornebex.lmn.math;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

final class MathEngine implements AutoCloseable {
    private static final String HOST = "appassets.androidplatform.net";
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Runnable> pending = new ArrayList<>();
    private final WebView runtime;
    private boolean ready, closed; private String failed;

    MathEngine(Context context) {
        runtime = new WebView(context); runtime.getSettings().setJavaScriptEnabled(true); runtime.getSettings().setDomStorageEnabled(true); runtime.getSettings().setAllowFileAccess(false); runtime.getSettings().setAllowContentAccess(false);
        runtime.setWebViewClient(new WebViewClient() {
            // Serves only bundled assets from the virtual host; everything else gets a 404.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Only GET over https to the exact host, for one file name under /engine/ or
                // /theory-assets/, is served; the .. test matters because the pattern allows dots.
                // /engine/index.html maps to the asset site/engine/index.html.
                Uri url=request.getUrl(); String path=url.getPath(); if(!"GET".equals(request.getMethod())||!"https".equals(url.getScheme())||!HOST.equals(url.getEncodedAuthority())||path==null||path.contains("..")||!path.matches("/(?:engine|theory-assets)/[a-zA-Z0-9_.-]+")) return missing();
                // Anything not ending in .html is labelled JavaScript; a missing asset becomes a
                // 404.
                try { String mime = path.endsWith(".html") ? "text/html" : "text/javascript"; Map<String,String> headers=new HashMap<>(); headers.put("Content-Security-Policy","default-src 'none'; script-src 'self'; connect-src 'none'; base-uri 'none'; form-action 'none'"); headers.put("X-Content-Type-Options","nosniff"); return new WebResourceResponse(mime,"UTF-8",200,"OK",headers,context.getAssets().open("site"+path)); } catch (IOException e) { return missing(); }
            }
            // Blocks every navigation away from the loaded page.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
            @Override public void onPageFinished(WebView view, String url) { if(!ready&&!closed) awaitRuntime(0); }
        });
        runtime.loadUrl("https://" + HOST + "/engine/index.html");
    }
    private static WebResourceResponse missing(){ return new WebResourceResponse("text/plain","UTF-8",404,"Not Found",Collections.emptyMap(),new ByteArrayInputStream(new byte[0])); }
    // Polls every 200 ms until the page defines nativeMath, giving up after 35 retries.
    private void awaitRuntime(int tries) {
        if(closed || ready || failed!=null) return;
        // With 35 retries 200 ms apart, the page gets about 7 seconds plus evaluation time to
        // start.
        runtime.evaluateJavascript("typeof globalThis.nativeMath === 'function'", value -> {
            if(closed || ready || failed!=null) return;
            // Failure also flushes, so queued requests get the error instead of waiting.
            if("true".equals(value)) { ready=true; flush(); }
            else if(tries>=35) { failed="数学引擎未能启动，请更新 Android System WebView 后重试。"; flush(); }
            else main.postDelayed(() -> awaitRuntime(tries+1), 200);
        });
    }
    /**
     * Copies and clears the queue before running it, so no request runs twice.
     */
    private void flush(){ List<Runnable> work=new ArrayList<>(pending); pending.clear(); for(Runnable r:work) r.run(); }

    void request(String command, JSONObject payload, Reply reply) {
        Runnable run = () -> {
            if(closed) return; if(failed!=null) { reply.receive(null, failed); return; }
            // Command and payload reach the script only as quoted string literals, and the payload
            // is rebuilt by JSON.parse inside the page.
            String script = "globalThis.nativeMath(" + JSONObject.quote(command) + ",JSON.parse(" + JSONObject.quote(payload.toString()) + "))";
            runtime.evaluateJavascript(script, result -> {
                if(closed) return; Object data=null; String error="无法读取数学引擎的结果。";
                // evaluateJavascript hands back the script's value JSON-encoded, so the engine
                // must return a JSON string such as {"ok":true,"data":5}, decoded twice; anything
                // else keeps the generic error. error is null only when ok is true.
                try { Object value=new JSONTokener(result).nextValue(); if(!(value instanceof String)) throw new IllegalStateException(); JSONObject response=new JSONObject((String)value); if(response.optBoolean("ok")) { data=response.opt("data"); error=null; } else error=response.optString("error","数学运行失败。"); } catch(Exception ignored) {}
                reply.receive(data, error);
            });
        };
        if(ready || failed!=null) run.run(); else pending.add(run);
    }
    /**
     * Late poll or script callbacks return early because each checks closed first.
     */
    @Override public void close(){ closed=true; pending.clear(); main.removeCallbacksAndMessages(null); runtime.destroy(); }
    interface Reply { void receive(Object data, String error); }
}
