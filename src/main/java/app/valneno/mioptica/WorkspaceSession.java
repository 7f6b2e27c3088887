package app.valneno.mioptica;

import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/** Hands the portal's workspace session to the WebView: its cookie first, then its /mobile page. */
final class WorkspaceSession {
    private WorkspaceSession() {}

    /**
     * Throws JSONException before any cookie is set if "url" or "cookie" is missing. The page
     * loads only after the cookie store has accepted the cookie, so its first request carries the
     * session.
     */
    static void install(WebView web, JSONObject data, BooleanSupplier current, Consumer<String> error) throws JSONException {
        String url = data.getString("url"), cookie = data.getString("cookie");
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(url, cookie, accepted -> {
            // Dropped once the activity is gone, a newer connect started or the session changed.
            if (!current.getAsBoolean()) return;
            if (!Boolean.TRUE.equals(accepted)) { error.accept("No se pudo iniciar la sesión del módulo."); return; }
            // Writes the cookie to persistent storage instead of waiting for a later sync.
            cookies.flush();
            web.loadUrl(url);
        });
    }
}
