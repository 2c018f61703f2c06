package app.browser;

import android.app.ActivityOptions;

public final class Api36Impl {
    private Api36Impl() {
    }

    /** Lets the tab start activities from the background only when interaction with it is allowed. */
    public static void apply(ActivityOptions options, boolean allowBackgroundInteraction) {
        options.setPendingIntentBackgroundActivityStartMode(allowBackgroundInteraction
                ? ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                : ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_DENIED);
    }
}
