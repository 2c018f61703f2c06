/*
 * Checks the pieces that meet the engine, mostly through an app started by Dart.start: the
 * now-playing stream channel, key events passing between the text field, the keyevent channel and
 * the view, accessibility messages and actions, and replies posted back to the main thread. Other
 * pieces are built on their own and driven directly: layout listeners, restoration data, the
 * shared plugin instance, per-renderer throttling, bounds projection, the share-provider authority
 * and collection text. Asynchronous steps are followed by Dart.drain or a main-looper idle before
 * anything is asserted.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bridgeapi.AuthResultCallback;
import app.bridgeapi.ResultDispatcher;
import app.channel.MessageCodecs;
import app.channel.MethodCodec;
import app.collector.ChangeHandler;
import app.collector.MetadataChanged;
import app.collector.Scrobbler;
import app.collector.StateChangedEvent;
import app.collector.StoreTask;
import app.common.WindowLayout;
import app.engine.EngineConfig;
import app.handlers.ArgList;
import app.plugin.ActivityListener;
import app.plugin.ListenerRegistry;
import app.plugin.MultiPlugin;
import channels.PluginChannel;
import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.plugin.editing.InputConnectionAdaptor;
import io.flutter.view.AccessibilityBridge.Action;
import model.AppRef;
import restoration.RestorationState;

/** The engine-facing parts, reached through the started app where it joins them. */
@RunWith(RobolectricTestRunner.class)
public class EngineFacingTest {
    /**
     * Package name the media events claim to come from; the expected now-playing map echoes it as
     * pkg.
     */
    private static final String PLAYER = "ru.yandex.music";

    @Test
    public void nowPlayingListenReplacesSinkStreamsAndCancelEndsIt() {
        Dart dart = Dart.start();
        List<Object> events = new ArrayList<>();
        // Captures what the app sends back to Dart on the now-playing channel, decoding each
        // message as a success envelope.
        dart.activity.engine.dart.setMessageHandler(MainActivity.NOW_PLAYING,
                (message, reply) -> events.add(MethodCodec.STANDARD.decodeEnvelope(message)));
        long now = SystemClock.elapsedRealtime();
        Scrobbler.INSTANCE.onEvent(new MetadataChanged(now, PLAYER, "Song", List.of("Artist"), "Album", 200000L, "content://art"));
        // Position 1000 ms stamped 250 ms before now, so the expected map reports positionAgeMs
        // 250 (now minus the stamp) and the float speed 1f as the double 1.0.
        Scrobbler.INSTANCE.onEvent(new StateChangedEvent(now, PLAYER, 3, 1000L, 1f, now - 250));
        Map<String, Object> playing = new HashMap<>(Map.of("pkg", PLAYER, "title", "Song", "artists", List.of("Artist"),
                "album", "Album", "durationMs", 200000L, "playing", true, "positionMs", 1000L, "speed", 1.0,
                "positionAgeMs", 250L, "artUri", "content://art"));

        // A listen answers null and at once emits the current snapshot, built from the metadata
        // and state events above.
        assertNull(dart.call(MainActivity.NOW_PLAYING, "listen", null));
        assertEquals(List.of(playing), events);
        // A second listen emits the snapshot again, so there are now two events.
        assertNull(dart.call(MainActivity.NOW_PLAYING, "listen", null));
        assertEquals(2, events.size());

        Scrobbler.INSTANCE.onEvent(new StateChangedEvent(now, PLAYER, 2, 4000L, 0f, now));
        playing.putAll(Map.of("playing", false, "positionMs", 4000L, "speed", 0.0, "positionAgeMs", 0L));
        // The update arrives once, not twice, which shows the second listen replaced the first
        // sink instead of adding another.
        assertEquals(List.of(events.get(0), events.get(0), playing), events);

        // After cancel, the next state event is not delivered and the count stays at 3.
        assertNull(dart.call(MainActivity.NOW_PLAYING, "cancel", null));
        Scrobbler.INSTANCE.onEvent(new StateChangedEvent(now, PLAYER, 3, 5000L, 1f, now));
        assertEquals(3, events.size());
        try {
            dart.call(MainActivity.NOW_PLAYING, "cancel", null);
            fail("second cancel answered");
        } catch (IllegalStateException e) {
            assertEquals("error: No active stream to cancel", e.getMessage());
        }
        // A method the channel does not handle comes back as a null reply.
        assertSame(Dart.NOT_IMPLEMENTED, dart.call(MainActivity.NOW_PLAYING, "pause", null));
    }

    @Test
    public void unhandledKeysEditTheFieldOrAreRedispatchedOnce() {
        Dart dart = Dart.start();
        EditorInfo info = new EditorInfo();
        info.inputType = EditorInfo.TYPE_CLASS_TEXT;
        info.imeOptions = EditorInfo.IME_ACTION_SEARCH;
        // The field is attached holding hello; the assertions below show the caret starting at its
        // end, offset 5.
        InputConnectionAdaptor field = dart.activity.textInput.attach(new InputConnectionAdaptor(dart.activity.root, info, "hello"));

        // A plain left arrow moves the collapsed caret from 5 to 4.
        press(dart, KeyEvent.KEYCODE_DPAD_LEFT, 0);
        assertSelection(field, 4, 4);
        // Shift-left keeps the anchor at 4 and moves the focus to 3, selecting the second l.
        press(dart, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.META_SHIFT_ON);
        assertSelection(field, 4, 3);
        // Typing x replaces the selected character: hel + x + o gives helxo, with the caret
        // collapsed after the x at 4.
        press(dart, KeyEvent.KEYCODE_X, 0);
        assertEquals("helxo", field.editable.toString());
        assertSelection(field, 4, 4);
        // Enter runs the field's editor action (search here) instead of inserting a line break, so
        // the text does not change.
        press(dart, KeyEvent.KEYCODE_ENTER, 0);
        assertEquals(EditorInfo.IME_ACTION_SEARCH, field.lastEditorAction);
        assertEquals("helxo", field.editable.toString());

        // Once Dart answers handled: true, the field ignores the keys: neither y nor the left
        // arrow changes the text or the caret.
        dart.activity.engine.dart.setMessageHandler("flutter/keyevent",
                (message, reply) -> reply.reply(MessageCodecs.STANDARD.encodeMessage(Map.of("handled", true))));
        press(dart, KeyEvent.KEYCODE_Y, 0);
        press(dart, KeyEvent.KEYCODE_DPAD_LEFT, 0);
        assertEquals("helxo", field.editable.toString());
        assertSelection(field, 4, 4);

        // With no field attached and Dart answering handled: false, the key goes to Dart once and
        // is then passed on to the view's key listener exactly once.
        dart.activity.textInput.detach();
        int[] sentToDart = new int[1];
        dart.activity.engine.dart.setMessageHandler("flutter/keyevent", (message, reply) -> {
            sentToDart[0]++;
            reply.reply(MessageCodecs.STANDARD.encodeMessage(Map.of("handled", false)));
        });
        List<KeyEvent> passedOn = new ArrayList<>();
        dart.activity.root.setOnKeyListener((view, code, event) -> passedOn.add(event));
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        dart.activity.root.dispatchKeyEvent(key);
        Dart.drain();
        assertEquals(1, sentToDart[0]);
        assertEquals(List.of(key), passedOn);
    }

    @Test
    public void accessibilityMessagesAreAnsweredAndActionsReachTheEngine() {
        Dart dart = Dart.start();
        List<ByteBuffer> answers = new ArrayList<>();
        dart.activity.engine.dart.send("flutter/accessibility",
                MessageCodecs.STANDARD.encodeMessage(Map.of("type", "tooltip", "data", Map.of("message", "hi"))), answers::add);
        // The tooltip message is answered with one empty (null) reply.
        assertEquals(Arrays.asList((ByteBuffer) null), answers);

        HashMap<String, Object> selection = new HashMap<>(Map.of("base", 1, "extent", 3));
        dart.activity.accessibility.dispatchSemanticsAction(7, Action.TAP);
        dart.activity.accessibility.dispatchSemanticsActionWithArgs(8, Action.SET_SELECTION, selection);
        // The shared plugin instance's first slot holds the engine config whose JNI records
        // dispatched actions in order, with node id, action and arguments; TAP carries none.
        List<FlutterJNI.DispatchedAction> sent = ((EngineConfig) MultiPlugin.getInstance().first).jni.dispatchedActions;
        assertEquals("[DispatchedAction{7, TAP, null}, DispatchedAction{8, SET_SELECTION, " + selection + "}]", sent.toString());
    }

    @Test
    public void changedLayoutReachesOnlyThatActivitysListenersOnce() {
        Activity shown = Robolectric.buildActivity(Activity.class).get();
        Activity other = Robolectric.buildActivity(Activity.class).get();
        ListenerRegistry registry = new ListenerRegistry();
        // The MultiPlugin reads its listeners from this ArgList's registry, which holds one
        // listener for each activity.
        ArgList argList = new ArgList(0);
        argList.registry = registry;
        List<WindowLayout> shownGot = new ArrayList<>();
        List<WindowLayout> otherGot = new ArrayList<>();
        registry.listeners.add(new ActivityListener(shown, shownGot::add));
        registry.listeners.add(new ActivityListener(other, otherGot::add));
        MultiPlugin layouts = new MultiPlugin(argList);

        WindowLayout folded = new WindowLayout(List.of("fold"));
        WindowLayout flat = new WindowLayout(List.of());
        layouts.updateActivityListener(shown, folded);
        // A new layout equal to the last one delivered is not passed on again; only the change to
        // flat is.
        layouts.updateActivityListener(shown, new WindowLayout(List.of("fold")));
        layouts.updateActivityListener(shown, flat);

        assertEquals(List.of(folded, flat), shownGot);
        // Updates for the shown activity reach none of the other activity's listeners.
        assertEquals(List.of(), otherGot);
    }

    @Test
    public void resultsGivenOffTheMainThreadArriveOnIt() throws Exception {
        Dart dart = Dart.start();
        // The handler answers from a worker thread through a ResultDispatcher and joins that
        // thread, so the answer has been handed over before the handler returns.
        new PluginChannel(dart.activity.engine.platform, "test/posted", MethodCodec.STANDARD).setMethodCallHandler((call, result) -> {
            ResultDispatcher posted = new ResultDispatcher(result);
            Thread worker = new Thread(() -> {
                if ("value".equals(call.method)) {
                    posted.sendValue(42);
                } else if ("error".equals(call.method)) {
                    posted.sendError("bad", "no", null);
                } else {
                    posted.notifyEmpty();
                }
            });
            worker.start();
            worker.join();
        });
        assertEquals(42, postedAnswer(dart, "value"));
        try {
            postedAnswer(dart, "error");
            fail("error answered as a value");
        } catch (IllegalStateException e) {
            // The error code and message come back joined as code: message.
            assertEquals("bad: no", e.getMessage());
        }
        assertSame(Dart.NOT_IMPLEMENTED, postedAnswer(dart, "other"));
    }

    private static Object postedAnswer(Dart dart, String method) {
        List<Object[]> replies = new ArrayList<>();
        dart.activity.engine.dart.send("test/posted", MethodCodec.STANDARD.encodeMethodCall(new app.calls.MethodCall(method, null)),
                reply -> replies.add(new Object[]{reply, Thread.currentThread()}));
        // Nothing has arrived right after send even though the worker has finished, since the
        // reply is posted to the main looper.
        assertEquals(0, replies.size());
        // Running the main looper delivers the posted reply, and it arrives on the looper's own
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, replies.size());
        assertSame(Looper.getMainLooper().getThread(), replies.get(0)[1]);
        ByteBuffer reply = (ByteBuffer) replies.get(0)[0];
        return reply == null ? Dart.NOT_IMPLEMENTED : MethodCodec.STANDARD.decodeEnvelope(reply);
    }

    @Test
    public void restorationDataIsKeptOnSuccessOnly() {
        RestorationState state = new RestorationState();
        byte[] pushed = {1, 2, 3};
        // Success keeps the pushed array itself (checked with assertSame); the failed dispatch
        // with other data leaves it in place.
        new ResultDispatcher(1, state, pushed).sendValue(null);
        new ResultDispatcher(1, state, new byte[]{9}).sendError("failed", "engine refused", null);
        assertSame(pushed, state.data);
    }

    @Test
    public void injectorSharesOneConfigWithJniAndAWorkingPool() throws Exception {
        Dart.start();
        MultiPlugin injector = MultiPlugin.getInstance();
        // getInstance hands back one shared instance each time.
        assertSame(injector, MultiPlugin.getInstance());
        EngineConfig config = (EngineConfig) injector.first;
        assertTrue(config.jni != null);
        // A task on the config's executor reports its worker thread's name, which must begin with
        // flutter-worker-.
        String worker = config.executor.submit(() -> Thread.currentThread().getName()).get();
        assertTrue(worker, worker.startsWith("flutter-worker-"));
    }

    @Test
    public void throttledTimeNeverGoesBackPerRenderer() {
        // For renderer r the second map holds 500 and the third 9000; the first result is 9500,
        // their sum, an input of 9800 still yields 9500, 12000 passes through, and renderer s,
        // which has no entries, returns its input 3000 as is.
        MultiPlugin renderers = new MultiPlugin(1);
        ((Map) renderers.second).put("r", 500L);
        ((Map) renderers.third).put("r", 9000L);
        assertEquals(9500L, renderers.throttle(10000L, "r"));
        assertEquals(9500L, renderers.throttle(9800L, "r"));
        assertEquals(12000L, renderers.throttle(12000L, "r"));
        assertEquals(3000L, renderers.throttle(3000L, "s"));
    }

    @Test
    public void boundsWidenByPointsProjectedThroughTheMatrix() {
        // The expected arrays fit a column-major reading: point (3, 2) maps to x 3 + 1 = 4, y 2
        // and w 0.5 * 2 + 1 = 2; the affine case keeps (4, 2) and widens the bounds to {0, 4, 0,
        // 2}.
        double[] matrix = {1, 0, 0, 0, 0, 1, 0, 0.5, 0, 0, 1, 0, 1, 0, 0, 1};
        double[] affine = {0, 0, 0, 0};
        new AuthResultCallback(true, matrix, affine).updateBounds(3, 2);
        assertArrayEquals(new double[]{0, 4, 0, 2}, affine);

        double[] perspective = {0, 0, 0, 0};
        AuthResultCallback projected = new AuthResultCallback(false, matrix, perspective);
        // The projected case divides by w: (3, 2) gives (2, 1) and (-5, 0) gives (-4, 0) with w 1,
        // so the bounds grow to {-4, 2, 0, 1}.
        projected.updateBounds(3, 2);
        projected.updateBounds(-5, 0);
        assertArrayEquals(new double[]{-4, 2, 0, 1}, perspective);
    }

    private static void assertArrayEquals(double[] expected, double[] actual) {
        // A tolerance of 0 requires each value to match exactly.
        org.junit.Assert.assertArrayEquals(expected, actual, 0);
    }

    @Test
    public void shareProviderAuthorityUsesTheActivityElseTheContext() {
        Dart dart = Dart.start();
        Context other = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.example";
            }
        };
        // With an activity the authority comes from the activity's package; without one it comes
        // from the context's package plus the same suffix.
        assertEquals("live.yastats.app.flutter.share_provider", new StoreTask(2, new AppRef(dart.activity, other)).get());
        assertEquals("com.example.flutter.share_provider", new StoreTask(2, new AppRef(null, other)).get());
    }

    @Test
    public void collectionElementTextNamesTheCollectionItself() {
        List<Object> items = new ArrayList<>();
        ChangeHandler text = new ChangeHandler(2, items);
        // An element that is the collection itself is shown as (this Collection), the text
        // java.util.AbstractCollection.toString uses for a self-reference; anything else appears
        // as its string value, null included.
        assertEquals("(this Collection)", text.apply(items));
        assertEquals("7", text.apply(7));
        assertEquals("null", text.apply(null));
    }

    private static void press(Dart dart, int keyCode, int metaState) {
        // A key-down with zero down and event times, no repeat and the given meta state; drain
        // lets the keyevent channel round trip finish before the caller asserts.
        dart.activity.root.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
        Dart.drain();
    }

    private static void assertSelection(InputConnectionAdaptor field, int anchor, int focus) {
        // Selection start is the anchor and selection end the focus, which may lie before it; both
        // are joined into one string so a failure shows the pair.
        assertEquals(anchor + ".." + focus, Selection.getSelectionStart(field.editable) + ".." + Selection.getSelectionEnd(field.editable));
    }
}
