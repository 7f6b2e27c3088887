/*
 * Renders the Ui drawing kit into real bitmaps with Robolectric's native graphics at xhdpi, where
 * one dp is two pixels, and checks pixels, sizes and layout values. draw forces a view to an exact
 * size, lays it out and paints it into an ARGB bitmap; count tallies pixels equal to one exact
 * colour, so antialiased edge pixels don't match and colour 0 means fully transparent. Each test
 * then asserts which colours appear, whether two renderings match, or how dp values become pixels.
 */
package app.valneno.mioptica;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The drawing kit, drawn for real. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class UiTest {
    final Context c = RuntimeEnvironment.getApplication();

    static Bitmap draw(View v, int w, int h) {
        // EXACTLY specs on both axes hand the view w by h pixels, so renderings of one size can be
        // compared with sameAs.
        v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }
    static int count(Bitmap b, int color) {
        int n = 0;
        for (int x = 0; x < b.getWidth(); x++) for (int y = 0; y < b.getHeight(); y++) if (b.getPixel(x, y) == color) n++;
        return n;
    }

    @Test public void brandDrawsTheLogoInColourOrWhite() {
        for (boolean stacked : new boolean[]{true, false}) {
            Bitmap colour = draw(new Ui.Brand(c, false, stacked), 540, 340), white = draw(new Ui.Brand(c, true, stacked), 540, 340);
            assertTrue(count(colour, 0xFF0069BE) > 0);
            assertTrue(count(colour, Ui.NAVY) > 0);
            assertTrue(count(white, 0xFFFFFFFF) > 0);
            assertEquals(0, count(white, 0xFF0069BE));
        }
        // No room inside the padding: nothing is drawn.
        Ui.Brand cramped = new Ui.Brand(c, false, true);
        cramped.setPadding(30, 30, 30, 30);
        // 30 px of padding on each side of 60 px leaves no content area, so all 60 × 60 = 3600
        // pixels stay transparent.
        assertEquals(3600, count(draw(cramped, 60, 60), 0));
        assertEquals("Mi\u00d3ptica", cramped.getContentDescription());
    }

    @Test public void authBackgroundFillsItsBoundsOpaquely() {
        int[] corners = new int[2];
        for (boolean welcome : new boolean[]{true, false}) {
            Ui.AuthBackground background = new Ui.AuthBackground(welcome);
            assertEquals(PixelFormat.OPAQUE, background.getOpacity());
            Bitmap b = Bitmap.createBitmap(120, 220, Bitmap.Config.ARGB_8888);
            // The bounds sit 10 px inside a 120 × 220 bitmap, so (5,5) checks that nothing is
            // painted outside them, while the four corner pixels and the centre must have alpha
            // 0xFF.
            background.setBounds(10, 10, 110, 210);
            background.draw(new Canvas(b));
            assertEquals(0, b.getPixel(5, 5));
            for (int[] p : new int[][]{{10, 10}, {109, 10}, {10, 209}, {109, 209}, {60, 110}}) assertEquals(0xFF, b.getPixel(p[0], p[1]) >>> 24);
            corners[welcome ? 0 : 1] = b.getPixel(10, 10);
            // Drawn again, as on an invalidate, it looks the same.
            Bitmap again = Bitmap.createBitmap(120, 220, Bitmap.Config.ARGB_8888);
            background.draw(new Canvas(again));
            assertTrue(again.sameAs(b));
            // The welcome glow lightens the top right over the same shade of the gradient at the left edge.
            if (welcome) assertTrue((b.getPixel(92, 20) >> 8 & 0xFF) - (b.getPixel(11, 60) >> 8 & 0xFF) > 5);
        }
        assertNotEquals(corners[0], corners[1]);
    }

    @Test public void iconDrawsEachKindItNames() {
        String[] kinds = {"Inicio", "Cuenta", "eye", "sales", "orders", "cash", "lock", "back", "refresh", "check", "Avisos", "grid"};
        List<Bitmap> drawn = new ArrayList<>();
        for (String kind : kinds) {
            Bitmap b = draw(new Ui.Icon(c, kind, Ui.SKY), 48, 48);
            // Fewer than 48 × 48 = 2304 transparent pixels means the icon painted something; each
            // drawing must also differ from every earlier one.
            assertTrue(kind, count(b, 0) < 48 * 48);
            for (Bitmap other : drawn) assertFalse(kind, b.sameAs(other));
            drawn.add(b);
        }
        // English keys share the Spanish tab names' drawings.
        assertTrue(draw(new Ui.Icon(c, "user", Ui.SKY), 48, 48).sameAs(drawn.get(1)));
        assertTrue(draw(new Ui.Icon(c, "exams", Ui.SKY), 48, 48).sameAs(drawn.get(2)));
    }

    @Test public void formColumnCapsItsWidthAt420dp() {
        Ui.FormColumn form = new Ui.FormColumn(c);
        form.measure(MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // At xhdpi 420 dp is 840 px, so an exact 2000 px width is capped to 840, while an at-most
        // 600 px width, below the cap, is kept.
        assertEquals(840, form.getMeasuredWidth());
        form.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(600, form.getMeasuredWidth());
    }

    @Test public void helpersBuildTheirViews() {
        // 16.4 dp × 2 = 32.8 px, rounded to 33 rather than truncated to 32.
        assertEquals(33, Ui.dp(c, 16.4f));
        GradientDrawable shape = Ui.shape(Ui.ICE, 12);
        assertEquals(Ui.ICE, shape.getColor().getDefaultColor());
        assertEquals(12f, shape.getCornerRadius(), 0f);
        assertEquals(3, Ui.gradient().getColors().length);
        TextView text = Ui.text(c, "Hola", 17, Ui.MUTED, true);
        // A size of 17 becomes 34 px at density 2.
        assertEquals(34f, text.getTextSize(), 0.5f);
        assertEquals(Ui.MUTED, text.getCurrentTextColor());
        assertEquals(LinearLayout.VERTICAL, Ui.column(c).getOrientation());
        LinearLayout row = Ui.row(c);
        assertEquals(LinearLayout.HORIZONTAL, row.getOrientation());
        Ui.pad(row, 10);
        assertEquals(20, row.getPaddingTop());
        Ui.gap(row, 8);
        // gap adds a spacer child; on the empty row it is child 0, 8 dp tall, that is 16 px.
        assertEquals(16, row.getChildAt(0).getLayoutParams().height);
        // The root is padded by the system bars and the keyboard, and the insets are passed on.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = new LinearLayout(activity);
        Ui.insets(activity, root, false);
        WindowInsets insets = new WindowInsets.Builder().setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 50, 0, 0))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build();
        assertSame(insets, root.dispatchApplyWindowInsets(insets));
        assertEquals(50, root.getPaddingTop());
        assertEquals(300, root.getPaddingBottom());
        // With false as the third argument of insets, the navigation bar ends up white.
        assertEquals(0xFFFFFFFF, activity.getWindow().getNavigationBarColor());
    }
}
