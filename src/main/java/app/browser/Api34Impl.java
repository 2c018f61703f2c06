package app.browser;

import android.app.ActivityOptions;

public final class Api34Impl {
    private Api34Impl() {
    }

    /** The browser is not told which app opened the tab. */
    public static void apply(ActivityOptions options) {
        options.setShareIdentityEnabled(false);
    }
}
