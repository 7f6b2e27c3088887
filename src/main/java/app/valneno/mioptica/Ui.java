/*
 * Builds the app's screens in code, with no layout XML: pixel conversion, styled text, rows and
 * columns, spacing, and edge-to-edge window insets, plus custom-drawn views and drawables for the
 * logo, sign-in backgrounds and line icons. Every helper is static and returns a configured widget
 * or changes the one passed in, so callers chain them while building a view tree. The drawn pieces
 * each lay out shapes on a fixed design grid and scale it to their current size when drawn.
 */
package app.valneno.mioptica;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Ui {
    public static final int NAVY = 0xFF0A2852, SKY = 0xFF079FE5, MUTED = 0xFF6B85A1, ICE = 0xFFEEF8FF;

    /**
     * Adds 0.5 before the int cast to round positive results, e.g. 10dp at density 2.625 gives
     * 26.25 + 0.5 = 26.75, which becomes 26.
     */
    public static int dp(Context c, float value) { return (int)(value * c.getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * The radius goes straight to setCornerRadius, so it is in pixels; pass dp(...) for a
     * density-independent corner.
     */
    public static GradientDrawable shape(int color, int radius) { GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(radius); return g; }
    public static GradientDrawable gradient() {
        // Three-stop diagonal gradient from top-left to bottom-right, with a fixed 30-pixel corner
        // radius that does not scale with density.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF57CDF4, 0xFF17B4EE, 0xFF047ADA});
        g.setCornerRadius(30f); return g;
    }

    /**
     * The single-argument setTextSize reads spSize as sp, so it follows the user's font scale;
     * medium switches to the medium-weight sans-serif, otherwise the default typeface stays.
     */
    public static TextView text(Context c, String s, int spSize, int color, boolean medium) {
        TextView tv = new TextView(c);
        tv.setText(s); tv.setTextSize(spSize); tv.setTextColor(color);
        tv.setFontFeatureSettings("kern");
        if (medium) tv.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Dropping the font's extra top and bottom padding lets spacing from gap() and pad() set
        // the visible gaps exactly.
        tv.setIncludeFontPadding(false); return tv;
    }

    public static LinearLayout column(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l; }
    public static LinearLayout row(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }

    /**
     * p is in dp and replaces any existing padding on all four sides.
     */
    public static void pad(View v, int p) { int d = dp(v.getContext(), p); v.setPadding(d,d,d,d); }
    /**
     * Spacer one pixel wide and h dp tall; it is meant for vertical columns, where only its height
     * adds space.
     */
    public static void gap(LinearLayout l, int h) { View v = new View(l.getContext()); l.addView(v, new LinearLayout.LayoutParams(1, dp(l.getContext(), h))); }

    public static void insets(Activity activity, View root, boolean dark) {
        // From API 30 on, content draws behind the system bars; the listener below then pads the
        // root back clear of them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity.getWindow().setDecorFitsSystemWindows(false);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        activity.getWindow().setNavigationBarColor(dark ? 0xFF091B2D : Color.WHITE);
        // Pads the root, not its children, by the bar and keyboard sizes; returning the insets
        // unconsumed still passes them on to child views.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Combining ime() with systemBars() makes the bottom padding grow to the keyboard
                // height while it is shown.
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        // The mask limits the change to the light-status-bar flag: it is set for light screens
        // (dark icons) and cleared for dark ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            activity.getWindow().getInsetsController().setSystemBarsAppearance(dark ? 0 : WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public static class FormColumn extends LinearLayout {
        public FormColumn(Context c) { super(c); setOrientation(VERTICAL); }
        /**
         * Caps the column at 420dp and forces that width exactly; for example, a 2400px-wide
         * parent at density 3 gets min(2400, 1260) = 1260px, while a 1080px phone keeps 1080.
         */
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(width, dp(getContext(), 420)), MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    public static class Brand extends View {
        private final boolean white, stacked;
        public Brand(Context c, boolean white, boolean stacked) { super(c); this.white = white; this.stacked = stacked; setContentDescription("Mi\u00d3ptica"); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            p.setTextSize(stacked ? 52 : 36);
            // Logo geometry lives in design units: stacked is at least 270 by 170, and the inline
            // form is 46 + 58 + text + 8 wide by 68 tall.
            float textWidth = p.measureText("mioptica"), w = stacked ? Math.max(270, textWidth + 16) : 46 + 58 + textWidth + 8, h = stacked ? 170 : 68;
            // One factor fitting both padded dimensions keeps the aspect ratio; zero or negative
            // room skips drawing entirely.
            float s = Math.min((getWidth()-getPaddingLeft()-getPaddingRight()) / w, (getHeight()-getPaddingTop()-getPaddingBottom()) / h); if (s <= 0) return;
            // Centers the scaled box within the full view, after which every coordinate below is
            // in design units.
            canvas.save(); canvas.translate((getWidth()-w*s)/2f, (getHeight()-h*s)/2f); canvas.scale(s, s);
            p.setColor(white ? Color.WHITE : 0xFF0069BE); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(stacked ? 7 : 3.5f);
            // In stacked mode x puts the midpoint of the two lenses and bridge, x + r + bridge/2,
            // exactly at w/2; inline mode starts the first lens at 21.
            float r = stacked ? 31 : 16, bridge = stacked ? 14 : 9, y = stacked ? 58 : 35, x = stacked ? w/2f-r-bridge/2f : 21;
            canvas.drawCircle(x, y, r, p); canvas.drawCircle(x+r*2+bridge, y, r, p); canvas.drawLine(x+r, y, x+r+bridge, y, p);
            // Small filled square above the right lens, centered on that lens's outer edge and 6
            // units above its top.
            p.setStyle(Paint.Style.FILL); float cap = stacked ? 16 : 8; canvas.drawRect(x+r*3+bridge-cap/2f, y-r-cap-6, x+r*3+bridge+cap/2f, y-r-6, p);
            p.setColor(white ? Color.WHITE : NAVY); p.setTextAlign(stacked ? Paint.Align.CENTER : Paint.Align.LEFT);
            // Baselines are fixed: text is centered under the glasses when stacked, or starts at x
            // = 100 beside them.
            canvas.drawText("mioptica", stacked ? w/2f : 100, stacked ? 146 : 48, p); canvas.restore();
        }
    }

    public static class AuthBackground extends Drawable {
        private final boolean welcome;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public AuthBackground(boolean welcome) { this.welcome = welcome; }
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float w = bounds.width(), h = bounds.height();
            // Empty bounds draw nothing, which also keeps the gradients from getting a zero-size
            // span.
            if (w <= 0 || h <= 0) return;
            canvas.save();
            // Shifting to the bounds' origin lets every shape below use 0..w and 0..h.
            canvas.translate(bounds.left, bounds.top);
            paint.setShader(new LinearGradient(0, 0, w, h, welcome ? new int[]{0xFF22BDF2, 0xFF0398EB, 0xFF006DD7} : new int[]{0xFFF4FCFF, 0xFFEAF8FF, 0xFFDFF3FF}, null, Shader.TileMode.CLAMP));
            // The paint is reused between draws and ring() leaves a translucent color on it, so
            // alpha is reset to full before each shader fill.
            paint.setStyle(Paint.Style.FILL); paint.setAlpha(255); canvas.drawRect(0, 0, w, h, paint); paint.setShader(null);
            if (welcome) {
                ring(canvas, w * 0.10f, h * 0.30f, w * 0.38f, w * 0.095f, 0x1437E8FF);
                ring(canvas, w * 0.96f, h * 0.83f, w * 0.42f, w * 0.090f, 0x30A9EDFF);
                // ring() just set alpha to 0x25, so it is raised back to 255 before painting this
                // radial glow, which fades to transparent over a radius of w from near the
                // top-right.
                paint.setAlpha(255); paint.setShader(new RadialGradient(w * 0.82f, h * 0.10f, w, new int[]{0x384DE6FF, 0x000D9FEA}, null, Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, w, h, paint); paint.setShader(null);
            } else {
                // Hero height is the smaller of 39% of height and 83% of width, e.g. 1080x2400
                // gives min(936, 896.4) = 896.4.
                float heroHeight = Math.min(h * 0.39f, w * 0.83f);
                paint.setShader(new LinearGradient(0, 0, w, heroHeight, new int[]{0xFF74D8FA, 0xFF1FAAF4, 0xFF68D2F7}, null, Shader.TileMode.CLAMP));
                // The right edge drops to 0.79 of the hero height, and the curve bows below it
                // (control point at 1.26) to end at 0.90 on the left.
                Path hero = new Path(); hero.moveTo(0, 0); hero.lineTo(w, 0); hero.lineTo(w, heroHeight * 0.79f);
                hero.cubicTo(w * 0.69f, heroHeight * 1.26f, w * 0.27f, heroHeight * 1.11f, 0, heroHeight * 0.90f); hero.close();
                canvas.drawPath(hero, paint); paint.setShader(null);
                // The sheen's lower edge retraces the hero curve, so it is a translucent white
                // band lying along the hero's bottom.
                paint.setColor(0x26FFFFFF); Path sheen = new Path(); sheen.moveTo(0, heroHeight * 0.48f); sheen.cubicTo(w * 0.40f, heroHeight * 1.10f, w * 0.76f, heroHeight * 0.99f, w, heroHeight * 0.68f);
                sheen.lineTo(w, heroHeight * 0.79f); sheen.cubicTo(w * 0.69f, heroHeight * 1.26f, w * 0.27f, heroHeight * 1.11f, 0, heroHeight * 0.90f); sheen.close();
                canvas.drawPath(sheen, paint); paint.setColor(0x2770CFF5);
                // Bottom-left wave sized from width, so its height stays proportional on tall
                // screens.
                Path wave = new Path(); wave.moveTo(0, h - w * 0.21f); wave.cubicTo(w * 0.23f, h - w * 0.19f, w * 0.27f, h - w * 0.07f, w * 0.42f, h);
                wave.lineTo(0, h); wave.close(); canvas.drawPath(wave, paint);
            }
            canvas.restore();
        }
        /**
         * Draws a wide stroke, then a hairline on its outer edge at radius + width/2, and switches
         * back to FILL for later shapes; the hairline's alpha stays on the paint.
         */
        private void ring(Canvas canvas, float cx, float cy, float radius, float width, int color) {
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(width); paint.setColor(color); canvas.drawCircle(cx, cy, radius, paint);
            paint.setStrokeWidth(1); paint.setColor(0x25FFFFFF); canvas.drawCircle(cx, cy, radius + width / 2f, paint); paint.setStyle(Paint.Style.FILL);
        }
        /**
         * Alpha and color-filter requests have no effect, and the drawable always reports itself
         * as opaque.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    public static class Icon extends View {
        private final String kind; private int color;
        public Icon(Context c, String kind, int color) { super(c); this.kind = kind; this.color = color; setContentDescription(kind); setLayerType(View.LAYER_TYPE_SOFTWARE, null); }
        /**
         * Stores the color and redraws so the icon updates in place.
         */
        public void setColor(int value) { color = value; invalidate(); }
        @Override protected void onDraw(Canvas canvas) {
            // Scales a 24-unit grid to the smaller padded side, e.g. a 48px square with no padding
            // gives s = 2.
            super.onDraw(canvas); float s = Math.min(getWidth()-getPaddingLeft()-getPaddingRight(), getHeight()-getPaddingTop()-getPaddingBottom()) / 24f;
            canvas.save(); canvas.translate((getWidth()-24*s)/2f, (getHeight()-24*s)/2f); canvas.scale(s, s);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); p.setColor(color); p.setStrokeWidth(1.8f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND); p.setStyle(Paint.Style.STROKE);
            Path path = new Path();
            // Several kinds share a shape, and any unlisted kind falls to the four-square grid.
            switch (kind) {
                case "Inicio": path.moveTo(3,11); path.lineTo(12,3); path.lineTo(21,11); path.moveTo(6,9); path.lineTo(6,21); path.lineTo(10,21); path.lineTo(10,15); path.lineTo(14,15); path.lineTo(14,21); path.lineTo(18,21); path.lineTo(18,9); canvas.drawPath(path,p); break;
                case "Cuenta": case "user": canvas.drawCircle(12,7,4,p); canvas.drawArc(4,14,20,26,180,180,false,p); break;
                case "eye": case "exams": path.moveTo(2,12); path.quadTo(12,0,22,12); path.quadTo(12,24,2,12); canvas.drawPath(path,p); canvas.drawCircle(12,12,3,p); break;
                case "sales": path.moveTo(2,4); path.lineTo(5,4); path.lineTo(8,16); path.lineTo(19,16); path.lineTo(22,7); path.lineTo(6,7); canvas.drawPath(path,p); canvas.drawCircle(9,21,1,p); canvas.drawCircle(18,21,1,p); break;
                case "orders": path.moveTo(15,3); path.cubicTo(6,1,5,8,9,12); path.lineTo(3,18); path.quadTo(2,22,6,21); path.lineTo(13,14); path.cubicTo(21,16,23,8,20,5); path.lineTo(16,9); path.lineTo(13,6); path.close(); canvas.drawPath(path,p); break;
                case "cash": canvas.drawRoundRect(3,8,21,21,2,2,p); canvas.drawRect(6,3,18,8,p); canvas.drawLine(4,13,20,13,p); canvas.drawCircle(12,17,1,p); break;
                case "lock": canvas.drawRoundRect(5,10,19,21,2,2,p); canvas.drawArc(8,2,16,15,180,180,false,p); canvas.drawLine(12,14,12,17,p); break;
                case "back": canvas.drawLine(17,4,9,12,p); canvas.drawLine(9,12,17,20,p); break;
                // A 285-degree open arc starting at 40 degrees, with a two-stroke arrowhead at its
                // top-right end.
                case "refresh": canvas.drawArc(4,4,20,20,40,285,false,p); path.moveTo(18,2); path.lineTo(20,7); path.lineTo(15,7); canvas.drawPath(path,p); break;
                case "check": path.moveTo(4,12); path.lineTo(10,18); path.lineTo(21,5); canvas.drawPath(path,p); break;
                case "Avisos": canvas.drawArc(6,4,18,17,180,180,false,p); path.moveTo(6,10); path.lineTo(6,16); path.lineTo(4,18); path.lineTo(20,18); path.lineTo(18,16); path.lineTo(18,10); canvas.drawPath(path,p); canvas.drawArc(9,18,15,23,0,180,false,p); break;
                default: canvas.drawRoundRect(3,3,10,10,1,1,p); canvas.drawRoundRect(14,3,21,10,1,1,p); canvas.drawRoundRect(3,14,10,21,1,1,p); canvas.drawRoundRect(14,14,21,21,1,1,p); break;
            }
            canvas.restore();
        }
    }
}
