/*
 * Contract for opening a URL and checking custom tab support.
 */
package app.bridge;

public interface LinkOpener {
    boolean launchUrl(String url, boolean useCustomTab, WebViewOptions webViewOptions, BrowserOptions browserOptions);

    boolean hasCustomTabsPackage();
}
