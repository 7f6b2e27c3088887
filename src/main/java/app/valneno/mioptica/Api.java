/*
 * Fetches one view's workspace description from the portal as JSON, or throws Failure with the
 * HTTP status and a user-facing message on any non-2xx answer. workspace sends the bearer token to
 * the portal named by mioptica.portal, and read drains both success and error bodies into UTF-8
 * text. IO is a cached thread pool that creates threads as needed and reuses idle ones.
 */
package app.valneno.mioptica;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** The portal's HTTP client. The system property mioptica.portal points it at another portal. */
final class Api {
    static final ExecutorService IO = Executors.newCachedThreadPool();

    /** A non-2xx answer. The message is the text shown to the user. */
    static final class Failure extends IOException {
        public final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    static JSONObject workspace(String token, String view) throws IOException, JSONException {
        // Read on every call, so changing the property redirects the next request, as the tests do
        // before each one.
        String portal = System.getProperty("mioptica.portal", "https://portal.example");
        // Encoding keeps the view inside one parameter: "a b&c" becomes "a+b%26c".
        HttpURLConnection c = (HttpURLConnection) new URL(portal + "/api/mobile/workspace?view="
                + URLEncoder.encode(view, "UTF-8")).openConnection();
        c.setConnectTimeout(15_000); c.setReadTimeout(20_000);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Accept", "application/json");
        try {
            int status = c.getResponseCode();
            if (status / 100 == 2) return new JSONObject(read(c.getInputStream()));
            String message = "";
            // An error body that is not JSON keeps the generic text.
            try { message = new JSONObject(read(c.getErrorStream())).optString("message"); } catch (Exception ignore) {}
            throw new Failure(status, message.isEmpty() ? "El módulo no está disponible en este momento." : message);
        } finally { c.disconnect(); }
    }

    private static String read(InputStream in) throws IOException {
        // A missing error body yields "", which JSONObject rejects, so the generic message is
        // used.
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
            // Decoding once at the end keeps multi-byte UTF-8 characters whole even when they are
            // split across 8192-byte reads.
            return out.toString("UTF-8");
        }
    }
}
