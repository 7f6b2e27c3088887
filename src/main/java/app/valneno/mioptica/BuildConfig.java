package app.valneno.mioptica;

// What the Android build would generate for this debug build.
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
