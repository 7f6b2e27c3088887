package app.valneno.mioptica;

import android.content.Context;
import android.content.SharedPreferences;

/** The signed-in session. The sign-in screen stores the token under "token" in the "session" preferences. */
final class SessionStore {
    private final SharedPreferences prefs;
    SessionStore(Context c) { prefs = c.getSharedPreferences("session", Context.MODE_PRIVATE); }
    /**
     * No stored token gives "", never null.
     */
    String token() { return prefs.getString("token", ""); }
    /**
     * apply() writes to disk later, but token() sees the removal at once.
     */
    void clear() { prefs.edit().remove("token").apply(); }
}
