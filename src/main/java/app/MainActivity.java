/*
 * Sets up the app's activity: onCreate registers the channel handlers on the engine's platform
 * messenger, all method channels using the standard codec, then builds the root view and shows it.
 * Most handlers are separate objects; the URL launcher is answered inline by a lambda that reads
 * call arguments and delegates to linkOpener. The secure storage channel is registered only after
 * DeviceKeyStore.install runs, and the root view gets its keyboard before it is set as the content
 * view.
 */
package app;

import android.app.Activity;
import android.os.Bundle;

import java.util.Map;

import app.bridge.BrowserOptions;
import app.bridge.NativeCommandHandler;
import app.bridge.NoActivityException;
import app.bridge.WebViewOptions;
import app.bridgeapi.BiometricStorage;
import app.channel.ChannelInfo;
import app.channel.MethodCodec;
import app.collector.Scrobbler;
import app.engine.EngineConfig;
import app.keystore.DeviceKeyStore;
import app.messaging.MessengerHandle;
import app.plugin.MultiPlugin;
import app.view.RootHost;

import channels.PluginChannel;

import io.flutter.embedding.engine.EngineMessenger;
import io.flutter.plugin.editing.TextInputPlugin;

/**
 * The app's start: creates the engine's messenger, registers every channel on it and puts the
 * root view that hands key events to the keyboard manager on screen.
 */
public final class MainActivity extends Activity {
    /**
     * Channel names shared by the Dart side and the registrations in onCreate.
     */
    public static final String COLLECTOR = "app/collector";
    public static final String UPDATES = "app/updates";
    public static final String WIDGET = "app/widget";
    public static final String NOW_PLAYING = "app/now_playing";
    public static final String SECURE_STORAGE = "app/secure_storage";
    public static final String URL_LAUNCHER = "app/url_launcher";

    /**
     * Created with the activity, so its platform messenger exists before onCreate registers
     * anything on it.
     */
    public final EngineMessenger engine = new EngineMessenger();
    public final TextInputPlugin textInput = new TextInputPlugin();
    /**
     * Root, accessibility and linkOpener stay null until onCreate assigns them.
     */
    public RootHost root;
    public MultiPlugin accessibility;
    public MultiPlugin linkOpener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MessengerHandle messenger = engine.platform;
        MethodCodec codec = MethodCodec.STANDARD;
        new PluginChannel(messenger, COLLECTOR, codec).setMethodCallHandler(new NativeCommandHandler(this, 1));
        new PluginChannel(messenger, UPDATES, codec).setMethodCallHandler(new NativeCommandHandler(this, 2));
        // The widget channel's handler is the second element of a MultiPlugin built from this
        // activity.
        new PluginChannel(messenger, WIDGET, codec).setMethodCallHandler((NativeCommandHandler) new MultiPlugin(this, 0).second);
        // Registered as a raw message handler, not a method channel, so it receives messages
        // without method-call decoding.
        messenger.setMessageHandler(NOW_PLAYING, new MultiPlugin(new ChannelInfo(messenger, NOW_PLAYING, codec), Scrobbler.dispatcher));
        DeviceKeyStore.install();
        new PluginChannel(messenger, SECURE_STORAGE, codec).setMethodCallHandler(new BiometricStorage(this));

        // Assigned before the lambda below is registered; the lambda reads this field each time a
        // call arrives.
        linkOpener = new MultiPlugin(getApplicationContext(), null, this, 14);
        new PluginChannel(messenger, URL_LAUNCHER, codec).setMethodCallHandler((call, result) -> {
            if ("supportsCustomTabs".equals(call.method)) {
                result.sendValue(linkOpener.hasCustomTabsPackage());
            } else if ("launchUrl".equals(call.method)) {
                // A missing headers argument becomes an empty map, so WebViewOptions never gets
                // null headers from here.
                Map headers = (Map) call.argument("headers");
                // Boolean.TRUE.equals treats a missing or non-Boolean argument as false.
                WebViewOptions options = new WebViewOptions(Boolean.TRUE.equals(call.argument("enableJavaScript")),
                        Boolean.TRUE.equals(call.argument("enableDomStorage")), headers != null ? headers : Map.of());
                try {
                    // useCustomTab is the negation of useWebView, so omitting useWebView opens a
                    // custom tab, while useWebView true gives false.
                    result.sendValue(linkOpener.launchUrl((String) call.argument("url"), !Boolean.TRUE.equals(call.argument("useWebView")),
                            options, new BrowserOptions(Boolean.TRUE.equals(call.argument("showTitle")))));
                } catch (NoActivityException e) {
                    // Only NoActivityException is turned into a channel error; any other exception
                    // escapes the handler.
                    result.sendError("NO_ACTIVITY", e.getMessage(), null);
                }
            } else {
                // Unknown method names get an empty reply.
                result.notifyEmpty();
            }
        });

        // Requires the MultiPlugin singleton's first element to be an EngineConfig; otherwise the
        // cast throws.
        accessibility = new MultiPlugin(messenger, ((EngineConfig) MultiPlugin.getInstance().first).jni);
        root = new RootHost(this, messenger, textInput);
        // The keyboard is attached before the view goes on screen.
        root.keyboard = new MultiPlugin(root);
        setContentView(root);
    }
}
