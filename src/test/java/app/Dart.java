/*
 * Plays the Dart half against MainActivity under Robolectric: start() resets static collector and
 * plugin state before building the activity, call() sends an encoded method call on an engine
 * channel and polls drain() until the reply arrives, and drain() flushes the main looper and the
 * collector executor, where replies may be produced.
 */
package app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.calls.MethodCall;
import app.channel.MethodCodec;
import app.collector.Scrobbler;
import app.plugin.MultiPlugin;

/** Plays the Dart side against the started app: method calls in, answers out. */
public final class Dart {
    /**
     * Sentinel for a null reply buffer, which is how an unhandled method is answered; tests check
     * it with assertSame, so its identity counts, not its text.
     */
    public static final Object NOT_IMPLEMENTED = "notImplemented";

    public final MainActivity activity;

    private Dart(MainActivity activity) {
        this.activity = activity;
    }

    /** Starts the app as the launcher would, with the collector's process-wide state new, as after a restart. */
    public static Dart start() {
        Scrobbler.sessionMonitor = null;
        Scrobbler.enabled = false;
        Scrobbler.database = null;
        Scrobbler.playTracker = null;
        Scrobbler.lastEmpty = false;
        Scrobbler.pendingFlush = false;
        Scrobbler.lastPlayTime = Long.MIN_VALUE;
        Scrobbler.eventCount.set(0);
        ((HashMap) Scrobbler.stateStore.second).clear();
        Scrobbler.stateStore.third = null;
        MultiPlugin.instance = null;
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, null);
        return new Dart(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** The answer to one call; an error answer throws IllegalStateException("code: message"). */
    public Object call(String channel, String method, Object arguments) {
        // Wrapping the reply in an array tells a null reply (not implemented) apart from no reply
        // yet.
        AtomicReference<Object[]> reply = new AtomicReference<>();
        activity.engine.dart.send(channel, MethodCodec.STANDARD.encodeMethodCall(new MethodCall(method, arguments)),
                r -> reply.set(new Object[]{r}));
        // Polls up to 500 rounds with 2 ms sleeps between them, because the reply may be sent from
        // another thread.
        for (int i = 0; i < 500 && reply.get() == null; i++) {
            drain();
            if (reply.get() == null) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        assertTrue("no answer to " + method, reply.get() != null);
        ByteBuffer answer = (ByteBuffer) reply.get()[0];
        return answer == null ? NOT_IMPLEMENTED : MethodCodec.STANDARD.decodeEnvelope(answer);
    }

    /** Runs what the collector's database thread and the main looper have queued. */
    public static void drain() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // Waiting on an empty task returns once the executor reaches it; on a single-threaded
            // executor every earlier task has then run, and the second idle delivers what those
            // tasks posted to the main thread.
            Scrobbler.executor.submit(() -> { }).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads key, value pairs: args("a", 1, "b", 2) gives {a=1, b=2}; a repeated key keeps the
     * later value, an odd count throws ArrayIndexOutOfBoundsException and a non-String key throws
     * ClassCastException.
     */
    public static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
