package app.valneno.mioptica;

import static app.valneno.mioptica.WorkspaceActivityTest.*;

import android.view.View;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start (./start.sh), not a test: opens WorkspaceActivity on Robolectric as the launcher
 * would, against the portal that mioptica.portal names, and prints what the screen then holds.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Configured by -Dstart.token, -Dstart.view and -Dstart.dark. An unset start.token passes
     * null, and the screen closes without asking the portal.
     */
    @Test public void run() {
        String view = System.getProperty("start.view", "");
        // An empty start.view is passed as null, so the screen uses its default view.
        WorkspaceActivity a = open(System.getProperty("start.token"), view.isEmpty() ? null : view, Boolean.getBoolean("start.dark"));
        // This is false when none of the outcomes appear within 15 s.
        boolean answered = settled(a);
        System.out.println("Bar: " + text(bar(a).getChildAt(1)));
        // Checked first, because a closed screen can also leave the other views in any state.
        if (a.isFinishing()) System.out.println("Session ended: token cleared, screen closed.");
        else if (panel(a).getVisibility() == View.VISIBLE)
            System.out.println("Error panel: " + text(panel(a).getChildAt(0)) + " [" + text(panel(a).getChildAt(2)) + "]");
        else if (answered) System.out.println("Page: " + loaded(a) + "\nCookie: " + CookieManager.getInstance().getCookie(loaded(a))
                + "\nDark mode: " + bridge(a).isDarkMode());
        else System.out.println("No answer from the portal within 15 s.");
    }
}
