/*
 * Drives GameActivity under Robolectric through the WebViewClient it installs. The tests call the
 * client's callbacks directly with hand-built requests instead of loading real pages. They check
 * which asset URLs are served, blocked or left to the network, which link navigations the activity
 * handles itself, and when drawing is allowed. They also check how the back key is handed to the
 * page first. Every test starts from a freshly set-up activity, so mode switches or finishes in
 * one test do not carry into the next.
 */
package ir.evvirio.catan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private GameActivity activity;
    private WebView web;
    private WebViewClient client;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The WebView must be the first child of android.R.id.content, or this cast throws a
        // ClassCastException before any test runs.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        client = shadowOf(web).getWebViewClient();
    }

    /**
     * Only the URL and gesture flag vary; every request is a main-frame GET with no headers and no
     * redirect.
     */
    private static WebResourceRequest request(String url, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * A null result means the client lets the WebView fetch the URL itself.
     */
    private WebResourceResponse get(String url) {
        return client.shouldInterceptRequest(web, request(url, false));
    }

    /**
     * True means the client handled the URL and the WebView must not load it.
     */
    private boolean navigate(String url, boolean gesture) {
        return client.shouldOverrideUrlLoading(web, request(url, gesture));
    }

    /**
     * Status and reason are joined into one string, such as "404Missing asset", so a single
     * assertion reports both when either differs.
     */
    private static void assertEmpty(WebResourceResponse response, int code, String reason) throws Exception {
        assertEquals(code + reason, response.getStatusCode() + response.getReasonPhrase());
        assertEquals(0, response.getData().readAllBytes().length);
    }

    @Test
    public void startLoadsThePortalAndHoldsDrawingUntilItsStartPageFinishes() {
        assertEquals("https://game-portal.example/index.html", shadowOf(web).getLastLoadedUrl());
        // dispatchOnPreDraw returns true while a listener cancels the draw, so true here means
        // drawing is still held.
        assertTrue("drawing held back", web.getViewTreeObserver().dispatchOnPreDraw());
        // A finished page on another host does not release the hold; only the portal's start page
        // does.
        client.onPageFinished(web, "https://catan.invalid/index.html");
        assertTrue(web.getViewTreeObserver().dispatchOnPreDraw());
        client.onPageFinished(web, "https://game-portal.example/index.html");
        assertFalse(web.getViewTreeObserver().dispatchOnPreDraw());
        assertEquals(0xff115c9d, activity.getWindow().getStatusBarColor());
        assertEquals(0xff1677bd, activity.getWindow().getNavigationBarColor());
    }

    @Test
    public void drawingStartsAfterThreeSecondsWithoutAFinishedPage() {
        // With 2900 ms idled the hold remains, and 100 ms more releases it, so the timeout is
        // exactly 3000 ms on the looper clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(web.getViewTreeObserver().dispatchOnPreDraw());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(web.getViewTreeObserver().dispatchOnPreDraw());
    }

    @Test
    public void servesTheBundledPagesAndImages() throws Exception {
        // These are parallel arrays pairing each bundled file with its expected MIME type. The
        // path is relative, so the test must run from the module root.
        String[] names = {"index.html", "style.css", "app.js", "offline.js", "makan.webp"};
        String[] types = {"text/html", "text/css", "application/javascript", "application/javascript", "image/webp"};
        for (int i = 0; i < names.length; i++) {
            WebResourceResponse response = get("https://game-portal.example/" + names[i]);
            assertEquals(types[i], response.getMimeType());
            assertArrayEquals(Files.readAllBytes(Path.of("src/main/assets", names[i])), response.getData().readAllBytes());
        }
        assertEquals("image/webp", get("https://game-portal.example/gulf-logo.png").getMimeType());
        // index.html exists only at the root, so the path is not flattened and the lookup ends in
        // 404 rather than 403.
        assertEmpty(get("https://game-portal.example/assets/index.html"), 404, "Missing asset");
    }

    @Test
    public void blocksOtherSchemesHostsAndPathlessUrls() throws Exception {
        assertEmpty(get("http://game-portal.example/index.html"), 403, "Blocked");
        assertEmpty(get("https://catan.invalid/index.html"), 403, "Blocked");
        // Without a slash this parses as an opaque URI with no host or path.
        assertEmpty(get("https:game-portal.example"), 403, "Blocked");
    }

    @Test
    public void apiGoesToTheNetworkOnlyOnline() throws Exception {
        assertNull(get("https://game-portal.example/games/catan/api/state"));
        // No gesture is passed, yet the mode still switches, as the next line's use of the other
        // host shows.
        navigate("https://game-portal.example/switch-mode", false);
        assertEmpty(get("https://catan.invalid/games/catan/api/state"), 404, "Missing asset");
    }

    @Test
    public void tappedSignInLinkOpensInABrowser() {
        // The fragment is 16 × 4 = 64 characters, and the truncated variant below has 63.
        String url = "https://game-portal.example/assets/catan/signin.html#" + "0123456789abcdef".repeat(4);
        assertTrue(navigate(url, true));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + url, view.getAction() + view.getDataString());
        navigate(url, false);
        navigate(url.substring(0, url.length() - 1), true);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With activity checking on, startActivity throws ActivityNotFoundException when nothing
        // resolves, which the activity answers with a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        navigate(url, true);
        assertEquals("مرورگر در دسترس نیست", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitLinkOfTheCurrentHostFinishes() {
        // An exit link on the host that is not current is ignored.
        navigate("https://catan.invalid/exit-app", true);
        assertFalse(activity.isFinishing());
        navigate("https://game-portal.example/exit-app", true);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchModeFlipsBetweenHosts() throws Exception {
        assertTrue(navigate("https://game-portal.example/switch-mode", true));
        assertEquals("https://catan.invalid/index.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("text/html", get("https://catan.invalid/index.html").getMimeType());
        // After the switch, the portal host is blocked the way catan.invalid was before.
        assertEmpty(get("https://game-portal.example/index.html"), 403, "Blocked");
        navigate("https://catan.invalid/switch-mode", true);
        assertEquals("https://game-portal.example/index.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backLetsThePageCloseItsDialogOrPanelFirst() {
        activity.onBackPressed();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("closeShortcut()"));
        // Robolectric runs no JavaScript, so the page's answer is fed to the callback by hand.
        // "true" means the page closed something itself.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        // The answer "false" moves the task to the back rather than finishing the activity.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }
}
