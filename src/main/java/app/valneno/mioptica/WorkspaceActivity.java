/*
 * Shows a web workspace inside a WebView that may only load pages from one fixed HTTPS host, and
 * lets that page talk back to the app through a JavaScript bridge. onCreate builds the screen and
 * locks down the WebView, then connect fetches workspace data on a background executor and hands
 * it to WorkspaceSession.install on the UI thread. A generation counter plus a token comparison
 * make late results from older connects, a destroyed screen or a changed session get dropped. Load
 * failures swap the page for a retry panel, while a 401 or a bridge call ends the session through
 * expired.
 */
package app.valneno.mioptica;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;

public class WorkspaceActivity extends Activity {
    private WebView web;
    private ProgressBar progress;
    private LinearLayout problem, root;
    private ValueCallback<Uri[]> files;
    private boolean dark;
    // Bumped on every connect and on destroy so stale responses are ignored.
    private int connectionGeneration = 0;

    /**
     * True only for https on the exact host, with no port or port 443 and no user info; any
     * exception while parsing gives false. For example, a URL with port 8443 or with "user@"
     * before the host is rejected.
     */
    private static boolean trusted(String value) {
        try {
            Uri url = Uri.parse(value);
            return "https".equals(url.getScheme()) && "portal.example".equals(url.getHost())
                    && (url.getPort() == -1 || url.getPort() == 443) && url.getUserInfo() == null;
        } catch (Exception ignore) { return false; }
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Defaults to false; the same flag drives the colors here, the page's dark class in
        // onPageFinished and Bridge.isDarkMode.
        dark = getIntent().getBooleanExtra("dark", false);
        root = Ui.column(this);
        root.setBackgroundColor(dark ? 0xFF091B2D : Ui.ICE);
        setContentView(root);
        Ui.insets(this, root, dark);

        LinearLayout bar = Ui.row(this); Ui.pad(bar, 12);
        Ui.Icon back = new Ui.Icon(this, "back", Ui.SKY);
        back.setContentDescription("Volver a la app");
        back.setOnClickListener(v -> finish());
        bar.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        bar.addView(Ui.text(this, "Mi espacio de trabajo", 17, dark ? 0xFFEAF4FF : Ui.NAVY, true));
        root.addView(bar);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        root.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 3)));
        // Stays hidden and empty until showError fills it with a message and a retry button.
        problem = Ui.column(this); Ui.pad(problem, 20); problem.setVisibility(View.GONE);
        root.addView(problem);

        web = new WebView(this);
        // Height 0 with weight 1 makes the WebView take whatever space the bar, progress line and
        // problem panel leave.
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setSaveFormData(false);
        s.setSupportMultipleWindows(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setUserAgentString(s.getUserAgentString() + " MiOpticaAndroid/1.0");
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // Remote inspection of page content is on only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        // Exposed to page scripts as window.MiopticaAndroid and removed again in onDestroy.
        web.addJavascriptInterface(new Bridge(), "MiopticaAndroid");

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String target = request.getUrl().toString();
                // Returning false lets the WebView load the URL itself; only trusted URLs whose
                // path starts with /mobile or /api/mobile/session qualify.
                if (trusted(target) && request.getUrl().getPath() != null
                        && (request.getUrl().getPath().startsWith("/mobile")
                        || request.getUrl().getPath().startsWith("/api/mobile/session"))) return false;
                // Any other URL is cancelled by returning true; main-frame ones go to external,
                // subframe ones are simply dropped.
                if (request.isForMainFrame()) external(target);
                return true;
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String target = request.getUrl().toString();
                // Every subresource off the trusted origin, except blob: URLs, gets an empty 403
                // reply instead of being fetched; null lets the normal load go ahead.
                if (!trusted(target) && !target.startsWith("blob:")) {
                    return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", Collections.emptyMap(),
                            new ByteArrayInputStream(new byte[0]));
                }
                return null;
            }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling refuses to continue past a certificate problem, then the retry panel
                // replaces the page.
                handler.cancel();
                showError("No se pudo verificar la conexión segura.");
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed subresources are ignored; only a failed main-frame load replaces the
                // page.
                if (request.isForMainFrame()) showError("No se pudo cargar el módulo. Revisa tu conexión.");
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse error) {
                if (request.isForMainFrame()) {
                    // A main-frame 401 is treated as an expired session rather than an outage.
                    if (error.getStatusCode() == 401) expired();
                    else showError("El módulo no está disponible en este momento.");
                }
            }
            @Override public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
                // Only the exact /mobile path gets the script, which passes the flag as a literal
                // true or false to toggle the dark class on the root element.
                if (trusted(url) && Uri.parse(url).getPath().equals("/mobile")) {
                    view.evaluateJavascript("document.documentElement.classList.toggle('dark',"
                            + dark + ");true;", null);
                }
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int value) {
                progress.setProgress(value);
                progress.setVisibility(value == 100 ? View.GONE : View.VISIBLE);
            }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Pages off the trusted host get no chooser; returning false tells the WebView
                // none was shown.
                if (!trusted(view.getUrl())) return false;
                // A chooser still waiting is answered with null before being replaced, so no
                // callback is left unanswered.
                if (files != null) files.onReceiveValue(null);
                files = callback;
                try {
                    // Opens the system document picker for one file of any type; request code 81
                    // is matched in onActivityResult.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(intent, 81); return true;
                } catch (Exception error) { files.onReceiveValue(null); files = null; return false; }
            }
        });
        connect();
    }

    private void connect() {
        SessionStore store = new SessionStore(this);
        String token = store.token();
        // With no stored token, the session is ended right away and nothing is fetched.
        if (token.isEmpty()) { expired(); return; }
        connectionGeneration++;
        final int requestGeneration = connectionGeneration;
        problem.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
        // Defaults to "dashboard" when the intent names no view.
        final String requestedView = getIntent().getStringExtra("view") == null ? "dashboard" : getIntent().getStringExtra("view");
        // The network call runs on Api.IO, and every result is posted back to the UI thread before
        // touching views.
        Api.IO.execute(() -> {
            try {
                JSONObject data = Api.workspace(token, requestedView);
                runOnUiThread(() -> {
                    boolean activeActivity = !isDestroyed() && !isFinishing();
                    boolean currentRequest = requestGeneration == connectionGeneration;
                    boolean currentSession = token.equals(new SessionStore(this).token());
                    // Example: tapping retry twice raises the generation to 1, then 2, so the
                    // first reply sees 1 ≠ 2 and is dropped; a logout or account switch meanwhile
                    // fails the token check.
                    if (activeActivity && currentRequest && currentSession) {
                        try {
                            // install receives the same three conditions as a callback so it can
                            // check them again, plus showError for reporting its own failures.
                            WorkspaceSession.install(web, data,
                                    () -> !isDestroyed() && !isFinishing() && requestGeneration == connectionGeneration
                                            && token.equals(new SessionStore(this).token()),
                                    this::showError);
                        } catch (Exception error) {
                            showError("No se pudo preparar el módulo. Publica la actualización web 1.0.2.");
                        }
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    // On failure, only the lifetime and generation are checked, not the token.
                    if (isDestroyed() || isFinishing() || requestGeneration != connectionGeneration) return;
                    // A 401 Api.Failure ends the session, other Failures show the server's
                    // message, and any other exception shows the generic text.
                    if (error instanceof Api.Failure && ((Api.Failure) error).status == 401) expired();
                    else showError(error instanceof Api.Failure ? error.getMessage()
                            : "No se pudo conectar con el módulo. Revisa Internet y vuelve a intentar.");
                });
            }
        });
    }

    /**
     * Can be called from any thread because the work is posted to the UI thread; clearing the
     * panel first stops repeated errors from stacking, and retry calls connect, which starts a new
     * generation.
     */
    private void showError(String message) {
        runOnUiThread(() -> {
            progress.setVisibility(View.GONE);
            web.setVisibility(View.GONE);
            problem.removeAllViews();
            problem.setVisibility(View.VISIBLE);
            problem.addView(Ui.text(this, message, 17, dark ? 0xFFEAF4FF : Ui.NAVY, false));
            Ui.gap(problem, 20);
            Button retry = new Button(this);
            retry.setText("Reintentar");
            retry.setOnClickListener(v -> connect());
            problem.addView(retry);
        });
    }

    /**
     * Only https, tel, mailto and whatsapp links are opened; other schemes are ignored, and if no
     * app can handle the link a toast is shown instead.
     */
    private void external(String value) {
        Uri uri = Uri.parse(value);
        String scheme = uri.getScheme();
        if ("https".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "whatsapp".equals(scheme)) {
            try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
            catch (Exception ignore) { Toast.makeText(this, "No hay una aplicación disponible para abrir el enlace.", Toast.LENGTH_LONG).show(); }
        }
    }

    /**
     * Clears the stored session, cancels all of the app's notifications and removes all cookies
     * before closing, posted to the UI thread because the bridge calls it from a background
     * thread.
     */
    private void expired() {
        runOnUiThread(() -> {
            new SessionStore(this).clear();
            getSystemService(NotificationManager.class).cancelAll();
            CookieManager.getInstance().removeAllCookies(null);
            finish();
        });
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other request codes, and results that arrive after the callback was already
        // answered.
        if (request != 81 || files == null) return;
        // A cancelled pick or a missing URI returns null, which the WebView treats as no file
        // chosen.
        files.onReceiveValue(result == RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null);
        files = null;
    }

    @Override public void onBackPressed() {
        // Back steps through the page history before leaving the screen.
        if (web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    @Override protected void onDestroy() {
        connectionGeneration++;
        // A chooser still open is answered with null so the WebView is not left waiting.
        if (files != null) files.onReceiveValue(null);
        web.removeJavascriptInterface("MiopticaAndroid");
        web.stopLoading(); web.clearCache(true); web.destroy();
        super.onDestroy();
    }

    /**
     * Page scripts call these methods on a WebView background thread, not the UI thread.
     */
    public class Bridge {
        @JavascriptInterface public boolean isDarkMode() { return dark; }
        @JavascriptInterface public void sessionExpired() { expired(); }
        @JavascriptInterface public void shareFile(String message) {
            // The 14,000,000-character cap leaves room for base64 of the 10 MiB limit: 10,485,760
            // bytes encode to about 13,981,014 characters.
            if (message == null || message.length() > 14_000_000) return;
            Api.IO.execute(() -> {
                try {
                    JSONObject object = new JSONObject(message);
                    // Any character outside letters, digits, dot, underscore and hyphen becomes an
                    // underscore, so "mi factura.pdf" becomes "mi_factura.pdf"; keeping the last
                    // 100 characters keeps the extension.
                    String name = object.optString("name", "documento.pdf").replaceAll("[^A-Za-z0-9._-]", "_");
                    if (name.length() > 100) name = name.substring(name.length() - 100);
                    String mime = object.optString("mime");
                    // Any MIME type not in this list is sent as application/octet-stream.
                    if (!Arrays.asList("application/pdf", "text/csv", "application/xml", "text/xml", "text/plain").contains(mime)) {
                        mime = "application/octet-stream";
                    }
                    // A missing base64 key or a payload over 10 MiB throws, and the catch below
                    // shows a toast.
                    byte[] bytes = Base64.decode(object.getString("base64"), Base64.DEFAULT);
                    if (bytes.length > 10 * 1024 * 1024) throw new IOException();
                    File directory = new File(getCacheDir(), "shared");
                    directory.mkdirs();
                    // Files in the shared folder older than one hour (3,600,000 ms) are deleted
                    // before each new write.
                    File[] old = directory.listFiles(); if (old != null) for (File it : old) {
                        if (it.lastModified() < System.currentTimeMillis() - 60 * 60 * 1000L) it.delete();
                    }
                    // The millisecond prefix keeps two shares with the same name from overwriting
                    // each other.
                    File output = new File(directory, System.currentTimeMillis() + "_" + name);
                    try (FileOutputStream stream = new FileOutputStream(output)) { stream.write(bytes); }
                    Uri stream = FileProvider.getUriForFile(WorkspaceActivity.this, getPackageName() + ".files", output);
                    Intent share = new Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, stream)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Putting the URI in ClipData as well lets the read grant reach the app picked
                    // in the chooser.
                    share.setClipData(ClipData.newRawUri(name, stream));
                    runOnUiThread(() -> startActivity(Intent.createChooser(share, "Compartir documento")));
                } catch (Exception ignore) {
                    runOnUiThread(() -> Toast.makeText(WorkspaceActivity.this, "No se pudo preparar el archivo.", Toast.LENGTH_LONG).show());
                }
            });
        }
    }
}
