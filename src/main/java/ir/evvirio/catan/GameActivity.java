/*
 * Runs a Catan web game in a full-screen WebView and serves its pages from bundled assets under a
 * made-up HTTPS host. In online mode, API calls pass through to the network. A request interceptor
 * blocks anything outside the current host. The navigation handler turns three special URLs into
 * actions: open sign-in in a browser, exit, or switch between the online and local hosts. Drawing
 * is held back until the start page finishes loading or three seconds pass. When the activity
 * starts, a background thread checks a remote version number at most once a minute and offers a
 * download prompt at most once.
 */
package ir.evvirio.catan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public final class GameActivity extends Activity {
    /**
     * LOCAL uses the reserved .invalid domain, which never resolves, so in local mode every
     * request is answered by the interceptor below.
     */
    private static final String ONLINE = "game-portal.example", LOCAL = "catan.invalid";
    /**
     * Current mode, flipped by the switch-mode URL; all three client callbacks read it, so
     * changing it changes which requests are allowed.
     */
    private String host = ONLINE;
    private WebView game;
    /**
     * Checked by the update callback so no dialog is shown while the activity is in the
     * background.
     */
    private boolean isStopped;
    /**
     * The elapsedRealtime value of the last check start; 0 means no check yet.
     */
    private long checkedAt;
    /**
     * checking prevents overlapping check threads, prompted ends all further checks once a dialog
     * has been shown, and firstPageReady opens the pre-draw gate.
     */
    private boolean checking, prompted, firstPageReady;
    public void onCreate(Bundle state) {
        super.onCreate(state);
        game = new WebView(this);
        game.setBackgroundColor(0xff0967a7);
        setContentView(game);
        // Hold back drawing until the start page is ready (or the timeout below fires)
        game.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                // Returning false skips each frame until the page is ready; after that the
                // listener removes itself, so later frames are never held back.
                if (!firstPageReady) return false;
                game.getViewTreeObserver().removeOnPreDrawListener(this);
                getWindow().setStatusBarColor(0xff115c9d);
                getWindow().setNavigationBarColor(0xff1677bd);
                return true;
            }
        });
        // Fallback in case the start page never reports it has finished; showFirstPage ignores
        // whichever call comes second.
        game.postDelayed(this::showFirstPage, 3000);
        game.getSettings().setJavaScriptEnabled(true);
        game.getSettings().setDomStorageEnabled(true);
        game.getSettings().setAllowFileAccess(false);
        game.getSettings().setAllowContentAccess(false);
        game.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // Only the current host's start page releases drawing.
                if (("https://"+host+"/index.html").equals(url)) showFirstPage();
            }
            // Returns true for every URL, so the WebView never navigates on its own; only the
            // switch-mode branch loads a page, and it does so explicitly.
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The sign-in link must be a top-level, user-tapped navigation with exactly 64 hex
                // characters after the hash; it opens outside the app.
                if (request.isForMainFrame() && request.hasGesture()
                        && request.getUrl().toString().matches("https://game-portal[.]example/assets/catan/signin[.]html#[0-9a-f]{64}"))
                    try { startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())); }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(GameActivity.this, "مرورگر در دسترس نیست", Toast.LENGTH_SHORT).show();
                    }
                else if (request.isForMainFrame() && ("https://"+host+"/exit-app").equals(request.getUrl().toString()))
                    finishAndRemoveTask();
                else if (request.isForMainFrame() && ("https://"+host+"/switch-mode").equals(request.getUrl().toString())) {
                    host = host.equals(ONLINE) ? LOCAL : ONLINE;
                    view.loadUrl("https://" + host + "/index.html");
                }
                return true;
            }
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest r) {
                String path = r.getUrl().getPath();
                // Non-HTTPS requests, other hosts and pathless URLs get an empty 403 response.
                if (!"https".equals(r.getUrl().getScheme()) || !host.equals(r.getUrl().getHost()) || path == null)
                    return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", null, new ByteArrayInputStream(new byte[0]));
                // API calls go to the network only in online mode
                if (ONLINE.equals(host) && path.startsWith("/games/catan/api/")) return null;
                // If the asset cannot be opened, the request falls through to the 404 at the end.
                if ("/makan.webp".equals(path)) try {
                    return new WebResourceResponse("image/webp", null, getAssets().open("makan.webp"));
                } catch (IOException ignored) {}
                if ("/gulf-logo.png".equals(path)) return new WebResourceResponse("image/webp", null,
                        getResources().openRawResource(R.drawable.gulf_logo));
                // Only these four top-level names are served; for example, /app.js becomes asset
                // app.js with type application/javascript. Any other path gets a 404.
                if (path.matches("/(index.html|style.css|app.js|offline.js)")) {
                    String type = path.endsWith(".js") ? "application/javascript" :
                            path.endsWith(".css") ? "text/css" : "text/html";
                    try { return new WebResourceResponse(type, "UTF-8", getAssets().open(path.substring(1))); }
                    catch (IOException ignored) {}
                }
                return new WebResourceResponse("text/plain", "UTF-8", 404, "Missing asset", null, new ByteArrayInputStream(new byte[0]));
            }
        });
        game.loadUrl("https://" + host + "/index.html");
    }
    private void showFirstPage() {
        // Guards against the double call from onPageFinished and the delayed fallback, and against
        // calls after the activity has closed.
        if (firstPageReady || isFinishing() || isDestroyed()) return;
        firstPageReady = true;
        // Forces a new draw pass so the pre-draw listener sees the flag.
        game.invalidate();
    }
    protected void onStart() {
        super.onStart();
        isStopped = false;
        long now = SystemClock.elapsedRealtime();
        // Example: a check starts at 10,000 ms; a restart at 50,000 is skipped, and one at 70,000
        // checks again.
        if (!checking && !prompted && (checkedAt == 0 || now - checkedAt >= 60000)) {
            checkedAt = now;
            checking = true;
            new Thread(() -> {
                HttpsURLConnection c = null; boolean update = false;
                try {
                    c = (HttpsURLConnection) new URL("https://game-portal.example/assets/catan/version.txt").openConnection();
                    c.setConnectTimeout(4000); c.setReadTimeout(4000);
                    // Caching is off so the latest number is read; redirects are not followed, so
                    // only a direct 200 counts.
                    c.setUseCaches(false); c.setInstanceFollowRedirects(false);
                    if (c.getResponseCode() == 200) try (BufferedReader in =
                            new BufferedReader(new InputStreamReader(c.getInputStream()))) {
                        // The first line is parsed as an integer and compared with the installed
                        // versionCode, so "42" against 41 means an update. A missing line, bad
                        // number or network error is caught below and leaves update false.
                        update = Integer.parseInt(in.readLine().trim())
                                > getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    }
                } catch (Exception e) {
                } finally { if (c != null) c.disconnect(); }
                boolean found = update;
                runOnUiThread(() -> {
                    // Cleared even when no dialog appears, so a later start can check again.
                    checking = false;
                    if (!found || isFinishing() || isDestroyed() || isStopped) return;
                    prompted = true;
                    new AlertDialog.Builder(this)
                            .setTitle("نسخه جدید کاتان آماده است")
                            .setMessage("نسخه جدید را از سایت نمونه دانلود و نصب کنید.")
                            .setNegativeButton("بعداً", null)
                            .setPositiveButton("به‌روزرسانی", (d, w) -> {
                                try { startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://game-portal.example/assets/catan/Catan.apk"))); }
                                catch (ActivityNotFoundException e) {
                                    Toast.makeText(this, "برای دانلود به game-portal.example بروید", Toast.LENGTH_LONG).show();
                                }
                            }).show();
                });
            }).start();
        }
    }
    protected void onStop() {
        isStopped = true;
        super.onStop();
    }
    /**
     * The script closes an open dialog element or the shortcut panel and returns "true". Any other
     * result moves the task to the back instead of finishing the activity.
     */
    public void onBackPressed() {
        // Let the page close an open dialog or panel first; otherwise send the app to the background
        game.evaluateJavascript("(function(){var d=document.querySelector('dialog[open]');if(d){d.close();return true}if(document.querySelector('#shortcut-panel')){closeShortcut();return true}return false})()",
                s -> { if (!"true".equals(s)) moveTaskToBack(true); });
    }
}
