/*
 * Drives WorkspaceActivity end to end against a local portal process run from stubs/Portal.java,
 * which accepts only TOKEN. The portal starts once per class on a free port, and before every test
 * mioptica.portal is pointed back at it because some tests redirect the property. open stores a
 * token and launches the screen from the launcher intent; await and settled pump the main looper
 * until the portal's answer shows on screen. root, bar, panel and web reach views by child index,
 * so they depend on the screen's layout order. Tests then call the WebViewClient, the
 * WebChromeClient and the JavaScript bridge directly, and Start reuses these static helpers.
 */
package app.valneno.mioptica;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The screen's jobs, with the portal replacement from stubs/ as its server. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceActivityTest {
    /**
     * PAGE is the URL the portal returns for the dashboard view, which the screen requests when
     * the intent carries no view.
     */
    static final String TOKEN = "token-de-prueba", PAGE = "https://portal.example/mobile?view=dashboard";
    static Process portal;
    static int port;

    @BeforeClass public static void startPortal() throws Exception {
        // Runs the single source file with the same JDK's java launcher; port 0 asks for a free
        // port and TOKEN is the only accepted token. Stderr is merged into stdout, so if the
        // portal fails, its first line is not a number and parseInt fails the whole class.
        portal = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/Portal.java", "0", TOKEN).redirectErrorStream(true).start();
        port = Integer.parseInt(new BufferedReader(new InputStreamReader(portal.getInputStream())).readLine().trim());
    }
    @AfterClass public static void stopPortal() { portal.destroy(); }
    /**
     * Reset before each test because some tests point the property elsewhere; without it a
     * redirected portal would leak into later tests.
     */
    @Before public void pointAtPortal() { System.setProperty("mioptica.portal", "http://127.0.0.1:" + port); }

    /** Starts the screen from the launcher intent, with the token that the sign-in would have stored. */
    static WorkspaceActivity open(String token, String view, boolean dark) {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the token is stored before the activity reads it during
        // setup; putString with null removes the key, which gives the screen an empty token.
        app.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("token", token).commit();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("dark", dark);
        // Without the extra the screen picks its own default view.
        if (view != null) intent.putExtra("view", view);
        // setup takes the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(WorkspaceActivity.class, intent).setup().get();
    }
    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    static boolean await(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; ) {
            // idle runs every task already queued on the main looper; between rounds the 20 ms
            // sleep lets work on other threads progress and post more.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return false;
    }
    /** Waits for the portal's answer: the page loaded, the error panel, or the screen closed. */
    static boolean settled(WorkspaceActivity a) {
        return await(() -> a.isFinishing() || loaded(a) != null || panel(a).getVisibility() == View.VISIBLE);
    }
    static WorkspaceActivity workspace(boolean dark) { WorkspaceActivity a = open(TOKEN, null, dark); assertTrue(settled(a)); return a; }
    /**
     * Child 0 of the content frame is the screen's root column; its children are, in order, the
     * bar (0), a view already visible right after open (1), the error panel (2) and the WebView
     * (3).
     */
    static LinearLayout root(Activity a) { return (LinearLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }
    static LinearLayout bar(Activity a) { return (LinearLayout) root(a).getChildAt(0); }
    static LinearLayout panel(Activity a) { return (LinearLayout) root(a).getChildAt(2); }
    static WebView web(Activity a) { return (WebView) root(a).getChildAt(3); }
    /**
     * The shadow records the last URL passed to loadUrl, null until one is loaded.
     */
    static String loaded(Activity a) { return shadowOf(web(a)).getLastLoadedUrl(); }
    static String text(View v) { return ((TextView) v).getText().toString(); }
    static WebViewClient client(Activity a) { return shadowOf(web(a)).getWebViewClient(); }
    /**
     * The bridge is looked up under the JavaScript name the screen registers, MiopticaAndroid.
     */
    static WorkspaceActivity.Bridge bridge(Activity a) { return (WorkspaceActivity.Bridge) shadowOf(web(a)).getJavascriptInterface("MiopticaAndroid"); }
    /**
     * The response carries only a status code and a reason, with no headers or body.
     */
    static WebResourceResponse status(int code) { return new WebResourceResponse("text/html", "UTF-8", code, "Error", null, null); }
    /**
     * mainFrame chooses whether the request reads as the page itself or a sub-frame; the other
     * answers are fixed.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test public void opensTheWorkspaceWithThePortalSession() {
        WorkspaceActivity a = open(TOKEN, null, false);
        // Checked before settled runs, so child 1 is already visible right after setup.
        assertEquals(View.VISIBLE, root(a).getChildAt(1).getVisibility());
        assertTrue(settled(a));
        assertEquals(PAGE, loaded(a));
        // The cookie the portal sent has been set for the page's URL.
        assertTrue(CookieManager.getInstance().getCookie(PAGE).startsWith("mioptica_session="));
        assertEquals("Mi espacio de trabajo", text(bar(a).getChildAt(1)));
        // The FileProvider authority must resolve, since shared files go out under it.
        assertEquals("androidx.core.content.FileProvider",
                a.getPackageManager().resolveContentProvider("app.valneno.mioptica.files", 0).name);
    }

    @Test public void sessionEndClearsTokenNotificationsAndCookies() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // A notification and a cookie placed beforehand let the test show that ending the session
        // removes both.
        notifications.notify(1, new Notification.Builder(app, "avisos").build());
        CookieManager.getInstance().setCookie("https://portal.example", "anterior=1");
        // "caducado" isn't the portal's token, so the portal answers 401.
        WorkspaceActivity a = open("caducado", null, false);
        assertTrue(settled(a));
        assertTrue(a.isFinishing());
        assertEquals("", new SessionStore(app).token());
        assertEquals(0, shadowOf(notifications).size());
        assertNull(CookieManager.getInstance().getCookie("https://portal.example"));
        // With no stored token the screen closes before asking the portal.
        assertTrue(open(null, null, false).isFinishing());
        // The page's bridge call ends it, and so does a 401 page in the main frame, not in a sub-frame.
        a = workspace(false);
        bridge(a).sessionExpired();
        assertTrue(a.isFinishing());
        a = workspace(false);
        client(a).onReceivedHttpError(web(a), request(PAGE, false), status(401));
        assertFalse(a.isFinishing());
        client(a).onReceivedHttpError(web(a), request(PAGE, true), status(401));
        assertTrue(a.isFinishing());
        assertEquals("", new SessionStore(app).token());
    }

    @Test public void errorPanelShowsTheCauseAndRetryConnectsAgain() {
        // Nothing is expected to listen on loopback port 1, so the connection fails and the
        // connection error is shown.
        System.setProperty("mioptica.portal", "http://127.0.0.1:1");
        WorkspaceActivity a = open(TOKEN, "orders", false);
        assertTrue(settled(a));
        assertEquals("No se pudo conectar con el módulo. Revisa Internet y vuelve a intentar.", text(panel(a).getChildAt(0)));
        assertEquals(View.GONE, web(a).getVisibility());
        Button retry = (Button) panel(a).getChildAt(2);
        assertEquals("Reintentar", text(retry));
        // Restores the working portal before the retry, so the second connect succeeds with the
        // same orders view.
        pointAtPortal();
        retry.performClick();
        assertTrue(settled(a));
        assertEquals("https://portal.example/mobile?view=orders", loaded(a));
        assertEquals(View.GONE, panel(a).getVisibility());
        // Failures the page reports: a certificate error is cancelled, never passed.
        boolean[] cancelled = {false};
        // The anonymous handler records cancel; the SslError is null here, so the panel text comes
        // from the callback alone.
        client(a).onReceivedSslError(web(a), new SslErrorHandler() { @Override public void cancel() { cancelled[0] = true; } }, null);
        assertTrue(cancelled[0]);
        assertEquals("No se pudo verificar la conexión segura.", text(panel(a).getChildAt(0)));
        // Each reported failure replaces the panel text: a 500 in the main frame gives the generic
        // text, and a load error with a null error gives the connection text.
        client(a).onReceivedHttpError(web(a), request(PAGE, true), status(500));
        assertEquals("El módulo no está disponible en este momento.", text(panel(a).getChildAt(0)));
        client(a).onReceivedError(web(a), request(PAGE, true), null);
        assertEquals("No se pudo cargar el módulo. Revisa tu conexión.", text(panel(a).getChildAt(0)));
    }

    @Test public void portalFailuresShowThePortalMessageOrTheGenericOne() {
        // "inventario" isn't one of the portal's views, so the portal answers 404 with its own
        // message.
        WorkspaceActivity a = open(TOKEN, "inventario", false);
        assertTrue(settled(a));
        assertEquals("Este módulo no existe en tu espacio de trabajo.", text(panel(a).getChildAt(0)));
        // A path the portal doesn't serve answers 404 with no JSON message.
        System.setProperty("mioptica.portal", "http://127.0.0.1:" + port + "/otro");
        a = open(TOKEN, null, false);
        assertTrue(settled(a));
        assertEquals("El módulo no está disponible en este momento.", text(panel(a).getChildAt(0)));
    }

    @Test public void installNeedsUrlAndCookieAndAStillCurrentScreen() throws Exception {
        WebView web = new WebView(RuntimeEnvironment.getApplication());
        JSONObject data = new JSONObject().put("url", PAGE).put("cookie", "mioptica_session=1; Path=/");
        for (String field : new String[]{"url", "cookie"}) {
            JSONObject partial = new JSONObject(data.toString()); partial.remove(field);
            // getString throws when either field is absent, before any cookie is set; Assert::fail
            // as the error callback fails the test if it is ever reached.
            assertThrows(JSONException.class, () -> WorkspaceSession.install(web, partial, () -> true, Assert::fail));
        }
        // With a screen that is no longer current the cookie callback returns early, so nothing
        // loads.
        WorkspaceSession.install(web, data, () -> false, Assert::fail);
        assertNull(shadowOf(web).getLastLoadedUrl());
    }

    @Test public void linksStayOnlyOnPortalPagesOthersGoToAnApp() throws Exception {
        WorkspaceActivity a = workspace(false);
        WebViewClient client = client(a);
        // These https portal.example paths under /mobile and /api/mobile return false and stay in
        // the WebView; another port, user info, plain http, another path or another host each
        // returns true.
        assertFalse(client.shouldOverrideUrlLoading(web(a), request("https://portal.example/mobile/ventas", true)));
        assertFalse(client.shouldOverrideUrlLoading(web(a), request("https://portal.example/api/mobile/session", true)));
        for (String url : new String[]{"https://portal.example:8443/mobile", "https://yo@portal.example/mobile",
                "http://portal.example/mobile", "https://portal.example/admin", "https://otro.example/"})
            assertTrue(url, client.shouldOverrideUrlLoading(web(a), request(url, false)));
        // Sub-frame navigations away from the portal are stopped without starting any activity.
        assertNull(shadowOf(a).getNextStartedActivity());
        // A main-frame link to another site goes to an ACTION_VIEW intent carrying the same URL.
        assertTrue(client.shouldOverrideUrlLoading(web(a), request("https://otro.example/guia", true)));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://otro.example/guia", view.getDataString());
        // intent: URLs are stopped and start nothing.
        assertTrue(client.shouldOverrideUrlLoading(web(a), request("intent://abrir#Intent;end", true)));
        assertNull(shadowOf(a).getNextStartedActivity());
        // checkActivities(true) makes Robolectric throw when no activity resolves an intent, so
        // the unhandled whatsapp: link ends in the toast.
        shadowOf(a.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web(a), request("whatsapp://send?text=hola", true)));
        assertEquals("No hay una aplicación disponible para abrir el enlace.", ShadowToast.getTextOfLatestToast());
        // Subresources from other hosts get an empty 403 response; a null for the portal host or a
        // blob: URL lets the WebView load them itself.
        WebResourceResponse blocked = client.shouldInterceptRequest(web(a), request("https://cdn.example/x.js", false));
        assertEquals(403, blocked.getStatusCode());
        assertEquals(-1, blocked.getData().read());
        assertNull(client.shouldInterceptRequest(web(a), request("https://portal.example/app.js", false)));
        assertNull(client.shouldInterceptRequest(web(a), request("blob:https://portal.example/1", false)));
    }

    @Test public void darkModeColoursTheScreenAndThePortalPage() {
        WorkspaceActivity a = workspace(true);
        assertEquals(0xFF091B2D, ((ColorDrawable) root(a).getBackground()).getColor());
        assertEquals(0xFF091B2D, a.getWindow().getNavigationBarColor());
        assertEquals(0xFFEAF4FF, ((TextView) bar(a).getChildAt(1)).getCurrentTextColor());
        // Finishing the /mobile/ventas URL evaluates nothing, while finishing PAGE runs the script
        // that adds the dark class.
        client(a).onPageFinished(web(a), "https://portal.example/mobile/ventas");
        assertNull(shadowOf(web(a)).getLastEvaluatedJavascript());
        client(a).onPageFinished(web(a), PAGE);
        assertEquals("document.documentElement.classList.toggle('dark',true);true;", shadowOf(web(a)).getLastEvaluatedJavascript());
        assertTrue(bridge(a).isDarkMode());
    }

    @Test public void uploadPicksADocumentOnlyForPortalPages() {
        WorkspaceActivity a = workspace(false);
        WebChromeClient chrome = shadowOf(web(a)).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        // Returning true takes over the chooser; the callback is then answered from the
        // ACTION_OPEN_DOCUMENT result.
        assertTrue(chrome.onShowFileChooser(web(a), callback, null));
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri document = Uri.parse("content://documentos/receta.pdf");
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        assertArrayEquals(new Uri[]{document}, answers.get(0));
        assertTrue(chrome.onShowFileChooser(web(a), callback, null));
        // A cancelled pick still answers the callback, with null.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
        web(a).loadUrl("https://otro.example/");
        // Once the WebView shows a non-portal URL the chooser is refused and no picker starts.
        assertFalse(chrome.onShowFileChooser(web(a), callback, null));
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test public void sharedFileGoesThroughTheFileProvider() throws Exception {
        WorkspaceActivity a = workspace(false);
        File shared = new File(a.getCacheDir(), "shared"), old = new File(shared, "viejo.pdf");
        // A two-hour-old file in cache/shared must be gone after the share, which the single-file
        // count checks.
        shared.mkdirs(); old.createNewFile(); old.setLastModified(System.currentTimeMillis() - 2 * 60 * 60 * 1000L);
        String base64 = Base64.encodeToString("receta".getBytes("UTF-8"), Base64.NO_WRAP);
        // The name holds a path step and a space; the stored file ends in "_.._receta_1.pdf", so
        // the slash and the space become underscores after a prefix and the file stays inside
        // shared.
        bridge(a).shareFile(new JSONObject().put("name", "../receta 1.pdf").put("mime", "application/pdf").put("base64", base64).toString());
        // Sharing completes later, so the test waits for the chooser.
        assertTrue(await(() -> shadowOf(a).peekNextStartedActivity() != null));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Compartir documento", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        // The share intent grants read access to its content URI under the FileProvider authority.
        assertNotEquals(0, share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("app.valneno.mioptica.files", stream.getAuthority());
        File[] files = shared.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith("_.._receta_1.pdf"));
        assertTrue(stream.getPath().endsWith(files[0].getName()));
        assertEquals("receta", new String(Files.readAllBytes(files[0].toPath()), "UTF-8"));
        // With no name and a text/html type, the shared type is application/octet-stream.
        bridge(a).shareFile(new JSONObject().put("mime", "text/html").put("base64", base64).toString());
        assertTrue(await(() -> shadowOf(a).peekNextStartedActivity() != null));
        share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/octet-stream", share.getType());
        // Input that isn't JSON produces a toast instead of a chooser.
        bridge(a).shareFile("no es JSON");
        assertTrue(await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("No se pudo preparar el archivo.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void backGoesBackInTheWebViewThenCloses() {
        WorkspaceActivity a = workspace(false);
        // With history, back calls goBack once and keeps the screen; without it, back finishes the
        // screen.
        shadowOf(web(a)).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(web(a)).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
        a = workspace(false);
        // The bar's first child acts as a close button.
        bar(a).getChildAt(0).performClick();
        assertTrue(a.isFinishing());
    }
}
