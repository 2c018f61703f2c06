/*
 * Drives the playback collector end to end under Robolectric. A shadow media controller plays as a
 * known player, the shadow clock moves time, and the results are read back through the collector
 * channel's methods. Each test starts a fresh app and lists the notification listener as enabled
 * in secure settings. signInAndConnect then signs in and connects the listener service so the
 * collector starts watching sessions. Dart.drain runs after session changes so that queued
 * collector work finishes before plays are read.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.SystemClock;
import android.provider.Settings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.shadows.ShadowSystemClock;

import app.channel.MethodCodec;
import app.collector.PlayRecord;
import app.collector.PlaysDbHelper;
import app.collector.Scrobbler;
import app.collector.SessionOutcome;
import app.plugin.MultiPlugin;

import live.yastats.app.collector.PlaybackListenerService;

@RunWith(RobolectricTestRunner.class)
public class CollectorTest {
    /**
     * Package of the shadow sessions; the collector is expected to report their plays with
     * provider "yandex".
     */
    private static final String PLAYER = "ru.yandex.music";
    private Dart dart;
    private Application app;
    /**
     * Controller of the newest session made by play(); the metadata and playback helpers drive its
     * callbacks.
     */
    private MediaController controller;

    @Before
    public void start() {
        dart = Dart.start();
        app = RuntimeEnvironment.getApplication();
        // Lists the listener service as enabled; once this entry is cleared, status reports
        // "noAccess".
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, PlaybackListenerService.class).flattenToString());
    }

    private Object collector(String method, Object... args) {
        // With no arguments a null is sent instead of a map; otherwise the arguments are read as
        // alternating names and values.
        return dart.call(MainActivity.COLLECTOR, method, args.length == 0 ? null : Dart.args(args));
    }

    private void signInAndConnect(String account) {
        collector("setSignedIn", "signedIn", true, "accountId", account);
        // Calling onListenerConnected directly sets Scrobbler.enabled and starts monitoring, as
        // the system would on binding.
        Robolectric.setupService(PlaybackListenerService.class).onListenerConnected();
        Dart.drain();
    }

    private static MediaMetadata track(String title) {
        // The zero-width space after the artist is expected to be stripped: the stored artists
        // list is just "Artist". The 200-second duration matters for the restart-near-the-end
        // case.
        return new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Artist\u200B")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 200_000).build();
    }

    private static PlaybackState state(int state, long positionMs) {
        // The position is stamped with the current elapsed realtime at normal speed.
        return new PlaybackState.Builder().setState(state, positionMs, 1f, SystemClock.elapsedRealtime()).build();
    }

    /** A known player's session appears playing the titled track. */
    private void play(String title) {
        // Each call builds a new session and replaces controller, so later helper calls act on the
        // newest session.
        controller = new MediaController(app, new MediaSession(app, "test").getSessionToken());
        shadowOf(controller).setPackageName(PLAYER);
        shadowOf(controller).setMetadata(track(title));
        shadowOf(controller).setPlaybackState(state(PlaybackState.STATE_PLAYING, 0));
        // Adding the controller to the shadow session manager is what lets the watching collector
        // see the session.
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(controller);
    }

    private void metadata(String title) {
        shadowOf(controller).executeOnMetadataChanged(track(title));
        Dart.drain();
    }

    private void playback(int state, long positionMs) {
        shadowOf(controller).executeOnPlaybackStateChanged(state(state, positionMs));
        Dart.drain();
    }

    private static void advance(long seconds) {
        // Advances the shadow SystemClock, both uptime and elapsed realtime.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
    }

    private List<Map> readBatch() {
        // A limit of 10 is above the number of plays any of these tests read, so one call returns
        // every offered play.
        Map answer = (Map) collector("readBatch", "limit", 10);
        return (List<Map>) answer.get("events");
    }

    /**
     * A track change after 60 seconds closes the first play as "skipped" with 60,000 ms played.
     * Reading leases it, and a release offers it again. After an ack, a release no longer brings
     * it back.
     */
    @Test
    public void playedTrackIsStoredLeasedAndAcknowledged() {
        signInAndConnect("me");
        play("Song");
        advance(60);
        metadata("Next");
        Dart.drain();

        Map answer = (Map) collector("readBatch", "limit", 10);
        assertEquals("me", answer.get("owner"));
        List<Map> events = (List<Map>) answer.get("events");
        assertEquals(1, events.size());
        Map play = events.get(0);
        assertEquals("yandex", play.get("provider"));
        assertEquals(PLAYER, play.get("pkg"));
        assertEquals("Song", play.get("title"));
        assertEquals(Collections.singletonList("Artist"), play.get("artists"));
        assertEquals(60_000L, play.get("playedMs"));
        assertEquals("skipped", play.get("endState"));
        assertTrue("leased plays are not handed out again", readBatch().isEmpty());

        List<Object> ids = Collections.singletonList(play.get("eventId"));
        collector("releaseBatch", "eventIds", ids);
        assertEquals(1, readBatch().size());
        collector("ackBatch", "eventIds", ids);
        // Releasing an id that is already acknowledged is expected to change nothing.
        collector("releaseBatch", "eventIds", ids);
        assertTrue(readBatch().isEmpty());
    }

    @Test
    public void shortPlaysAreDroppedAndARestartAfterTheEndIsANewPlay() {
        signInAndConnect("me");
        play("Short");
        // Three seconds is too short to be kept: the expected batch holds no "Short" play.
        advance(3);
        metadata("Song");
        playback(PlaybackState.STATE_PLAYING, 0);
        advance(198);
        // After 198 of the 200 seconds the position jumps back to 1 s. That restart near the end
        // closes the first play as "completed" and opens a new one.
        playback(PlaybackState.STATE_PLAYING, 1_000);
        advance(10);
        // Stopping 10 seconds into the new play closes it as "skipped" with 10,000 ms.
        playback(PlaybackState.STATE_STOPPED, 11_000);
        Dart.drain();

        List<Map> events = readBatch();
        assertEquals(2, events.size());
        assertEquals("Song", events.get(0).get("title"));
        assertEquals(198_000L, events.get(0).get("playedMs"));
        assertEquals("completed", events.get(0).get("endState"));
        assertEquals(10_000L, events.get(1).get("playedMs"));
        assertEquals("skipped", events.get(1).get("endState"));
    }

    /**
     * A destroyed session ends the play as "interrupted". Each readBatch leases the play and each
     * releaseFailedBatch returns it: attempts 1 to 4 still see one play, and after the fifth
     * failure it is no longer offered.
     */
    @Test
    public void failedBatchesAreOfferedAgainUntilTheFifthFailure() {
        signInAndConnect("me");
        play("Song");
        advance(30);
        shadowOf(controller).executeOnSessionDestroyed();
        Dart.drain();
        Map play = readBatch().get(0);
        assertEquals("interrupted", play.get("endState"));
        List<Object> ids = Collections.singletonList(play.get("eventId"));
        for (int attempt = 1; attempt <= 5; attempt++) {
            collector("releaseFailedBatch", "eventIds", ids);
            assertEquals(attempt < 5 ? 1 : 0, readBatch().size());
        }
    }

    @Test
    public void badArgumentsAreRefused() {
        // setSignedIn is refused with no arguments, when signed in without an account, and with a
        // blank account.
        for (Object[] args : new Object[][]{{}, {"signedIn", true}, {"signedIn", true, "accountId", "  "}}) {
            try {
                collector("setSignedIn", args);
                fail();
            } catch (IllegalStateException e) {
                assertTrue(e.getMessage().startsWith("bad_args"));
            }
        }
        // ackBatch is refused with no ids and with a 501-entry list; every refusal's message
        // starts with "bad_args".
        List<String> tooMany = new ArrayList<>(Collections.nCopies(501, "id"));
        for (Object[] args : new Object[][]{{}, {"eventIds", tooMany}}) {
            try {
                collector("ackBatch", args);
                fail();
            } catch (IllegalStateException e) {
                assertTrue(e.getMessage().startsWith("bad_args"));
            }
        }
    }

    /**
     * Signing in again as the same account keeps the queued play, and a different account clears
     * it. Signing out keeps plays, while signing out with wipe clears them.
     */
    @Test
    public void newOwnerAndWipeClearStoredPlays() {
        signInAndConnect("me");
        play("Song");
        advance(30);
        metadata("Next");
        Dart.drain();
        collector("setSignedIn", "signedIn", true, "accountId", "me");
        Dart.drain();
        assertEquals(1, ((Map) collector("status")).get("queued"));
        collector("setSignedIn", "signedIn", true, "accountId", "someone else");
        Dart.drain();
        assertEquals(0, ((Map) collector("status")).get("queued"));

        advance(30);
        // "Next" has played since before the account switch; the switch to "Third" closes it as a
        // new queued play.
        metadata("Third");
        collector("setSignedIn", "signedIn", false);
        Dart.drain();
        assertEquals(1, ((Map) collector("status")).get("queued"));
        collector("setSignedIn", "signedIn", false, "wipe", true);
        Dart.drain();
        assertEquals(0, ((Map) collector("status")).get("queued"));
    }

    /**
     * The phase goes from "signedOut" to "disconnected" after sign-in, to "connected" once the
     * listener connects, and to "noAccess" when the settings entry is cleared. The clock has not
     * moved since the session appeared, so the last signal is 0 ms ago.
     */
    @Test
    public void statusReportsTheRealState() {
        assertEquals("signedOut", ((Map) collector("status")).get("phase"));
        collector("setSignedIn", "signedIn", true, "accountId", "me");
        assertEquals("disconnected", ((Map) collector("status")).get("phase"));
        Robolectric.setupService(PlaybackListenerService.class).onListenerConnected();
        play("Song");
        Map status = (Map) collector("status");
        assertEquals("connected", status.get("phase"));
        assertEquals(Collections.singletonList(PLAYER), status.get("watching"));
        assertEquals(2, status.get("signalsSeen"));
        assertEquals(0L, status.get("lastSignalAgoMs"));
        assertEquals(true, status.get("sideloaded"));
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        assertEquals("noAccess", ((Map) collector("status")).get("phase"));
    }

    @Test
    public void playsAreTrimmedByAgeAndCount() {
        // The plays table is written through the collector's database helper, bypassing the
        // channel.
        MultiPlugin db = Scrobbler.getDatabase(app);
        SQLiteDatabase sql = ((PlaysDbHelper) db.third).getWritableDatabase();
        // A recursive CTE inserts 20,000 plays starting at now + 1 through now + 20,000 ms.
        sql.execSQL("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 20000) "
                + "INSERT INTO plays (event_id, provider, pkg, title, artists, started_at_ms, played_ms) "
                + "SELECT 'e' || i, 'yandex', ?, 't', '[]', ? + i, 9000 FROM n", new Object[]{PLAYER, System.currentTimeMillis()});
        long now = System.currentTimeMillis();
        // One play is 91 days old and one starts at now + 100,000 ms, after every seeded row. The
        // 20,002 rows end as 20,000 queued and 2 dropped.
        db.insertPlay(new PlayRecord("old", "yandex", PLAYER, "t", Arrays.asList("a"), null, null, null,
                now - 91L * 24 * 3600 * 1000, 9000, SessionOutcome.Completed));
        db.insertPlay(new PlayRecord("new", "yandex", PLAYER, "t", Arrays.asList("a"), null, null, null,
                now + 100_000, 9000, SessionOutcome.Completed));
        Map status = (Map) collector("status");
        assertEquals(20000, status.get("queued"));
        assertEquals(2, status.get("dropped"));
    }

    @Test
    public void nowPlayingListenerGetsTheSessionAtOnceAndOnChange() {
        List<Object> events = new ArrayList<>();
        // Registers a handler on the Dart side for NOW_PLAYING, so each event the app pushes is
        // decoded and recorded.
        dart.activity.engine.dart.setMessageHandler(MainActivity.NOW_PLAYING,
                (message, reply) -> events.add(MethodCodec.STANDARD.decodeEnvelope(message)));
        signInAndConnect("me");
        play("Song");
        // listen delivers the current session at once, and a pause sends a second event. After
        // cancel, a track change sends nothing, leaving two events.
        dart.call(MainActivity.NOW_PLAYING, "listen", null);
        assertEquals("Song", ((Map) events.get(0)).get("title"));
        assertEquals(true, ((Map) events.get(0)).get("playing"));
        playback(PlaybackState.STATE_PAUSED, 5_000);
        assertEquals(false, ((Map) events.get(1)).get("playing"));
        dart.call(MainActivity.NOW_PLAYING, "cancel", null);
        metadata("Next");
        assertEquals(2, events.size());
    }

    @Test
    public void playsInProgressSurviveARestartAndPausedSessionsAreClosed() {
        signInAndConnect("me");
        play("Song");
        advance(20);
        // Persists the 20-second play in progress before the app restarts.
        Scrobbler.submitPlays();
        Dart.drain();

        // Clears the shadow sessions so the restarted app does not see the old controller.
        ShadowMediaSessionManager.reset();
        dart = Dart.start();
        signInAndConnect("me");
        List<Map> events = readBatch();
        assertEquals(1, events.size());
        assertEquals(20_000L, events.get(0).get("playedMs"));
        // The play recovered after the restart comes back "interrupted" with its 20 seconds.
        assertEquals("interrupted", events.get(0).get("endState"));
        collector("ackBatch", "eventIds", Collections.singletonList(events.get(0).get("eventId")));

        play("Paused");
        advance(15);
        playback(PlaybackState.STATE_PAUSED, 15_000);
        // A session left paused for 31 minutes on the main looper is closed, keeping the 15
        // seconds it played.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        Dart.drain();
        events = readBatch();
        assertEquals("Paused", events.get(0).get("title"));
        assertEquals(15_000L, events.get(0).get("playedMs"));
    }

    @Test
    public void settingsScreensAnswerWhetherOneOpened() {
        // With activity checking on, a start that no activity resolves fails, so every opener
        // answers false and autostartOpened stays false.
        shadowOf(app).checkActivities(true);
        assertEquals(false, collector("openAccessSettings"));
        assertEquals(false, collector("openAppDetails"));
        assertEquals(false, collector("openAutostart"));
        assertEquals(false, collector("requestBatteryUnrestricted"));
        assertEquals(false, ((Map) collector("status")).get("autostartOpened"));
        shadowOf(app).checkActivities(false);
        assertEquals(true, collector("openAutostart"));
        // With checking off, the autostart opener targets a component in the
        // com.miui.securitycenter package and marks autostartOpened.
        assertEquals("com.miui.securitycenter", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(true, ((Map) collector("status")).get("autostartOpened"));
        assertEquals(true, collector("requestBatteryUnrestricted"));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).getNextStartedActivity().getAction());
    }

    /**
     * When signed in but not connected, rebindIfNeeded schedules main-looper work 3 seconds out.
     * Once connected, the next scheduled task is 60 seconds out.
     */
    @Test
    public void rebindIsAskedOnlyForAnEnabledDisconnectedListener() {
        collector("setSignedIn", "signedIn", true, "accountId", "me");
        ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper());
        assertNull(collector("rebindIfNeeded"));
        assertEquals(SystemClock.uptimeMillis() + 3000, looper.getNextScheduledTaskTime().toMillis());
        // Runs the 3-second task before the listener connects, so the next check sees only the
        // newly scheduled work.
        looper.idleFor(Duration.ofSeconds(5));
        signInAndConnect("me");
        assertNull(collector("rebindIfNeeded"));
        assertEquals(SystemClock.uptimeMillis() + 60_000, looper.getNextScheduledTaskTime().toMillis());
    }
}
