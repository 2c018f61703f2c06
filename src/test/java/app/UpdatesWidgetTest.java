/*
 * Robolectric tests that call MainActivity's updates and widget channels through the Dart helper,
 * as the Dart side would. Setup marks the installed app as version 41 signed by OURS and allows
 * install requests. archive() writes a tiny file and registers package info for its canonical
 * path, which gives the file a chosen package, version and signer. Install tests check the answer
 * string, the next started intent and whether the file is kept. Widget tests check the stored
 * preferences and the views of a placed widget.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import live.yastats.app.R;
import widgets.HomeWidgetProvider;

@RunWith(RobolectricTestRunner.class)
public class UpdatesWidgetTest {
    /**
     * Signer of the installed app; archives signed with it count as coming from the same signer.
     */
    private static final Signature OURS = new Signature("0a0b0c");
    private Dart dart;
    private ShadowPackageManager pm;
    private File dir;

    @Before
    public void start() throws Exception {
        dart = Dart.start();
        pm = shadowOf(dart.activity.getPackageManager());
        PackageInfo installed = pm.getInternalMutablePackageInfo(dart.activity.getPackageName());
        // Version 41 is the baseline: an archive at 42 is newer, and one at 41 must be refused.
        installed.setLongVersionCode(41);
        installed.signingInfo = signedBy(OURS);
        pm.setCanRequestPackageInstalls(true);
        // The folder comes from the channel itself, so archives written under dir lie where
        // installApk accepts them.
        dir = new File((String) dart.call(MainActivity.UPDATES, "updateDir", null));
    }

    @Test
    public void newerSameSignerApkStartsTheInstaller() throws Exception {
        File apk = archive(new File(dir, "app.apk"), dart.activity.getPackageName(), 42, OURS);
        // The view intent must name updates/app.apk in a content URI, with the package-archive
        // type and read permission. The file must be kept so the installer can still read it.
        assertEquals("started", install(apk));
        Intent intent = shadowOf(dart.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("content://live.yastats.app.updates/updates/app.apk"), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(apk.exists());
    }

    @Test
    public void withoutInstallPermissionOpensThePermissionScreen() throws Exception {
        pm.setCanRequestPackageInstalls(false);
        File apk = archive(new File(dir, "app.apk"), dart.activity.getPackageName(), 42, OURS);
        // The same valid archive now answers "needsPermission" and opens this package's settings
        // screen instead of the installer.
        assertEquals("needsPermission", install(apk));
        Intent intent = shadowOf(dart.activity.getApplication()).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", intent.getAction());
        assertEquals("package:live.yastats.app", intent.getDataString());
    }

    @Test
    public void untrustedArchivesFailAndAreDeleted() throws Exception {
        String pkg = dart.activity.getPackageName();
        // One archive is at the installed version 41 and one is at 42 from a foreign signer; each
        // must answer "failed" and be deleted.
        for (File apk : List.of(archive(new File(dir, "same.apk"), pkg, 41, OURS),
                archive(new File(dir, "stranger.apk"), pkg, 42, new Signature("0d0e0f")))) {
            assertEquals(apk.getName(), "failed", install(apk));
            assertFalse(apk.getName(), apk.exists());
        }
        assertNull(shadowOf(dart.activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void pathsOutsideTheFolderAndNonApkFilesFail() throws Exception {
        String pkg = dart.activity.getPackageName();
        // A valid archive one level above the updates folder, reached below through ".."; the call
        // must fail and the file must stay.
        File outside = archive(new File(dart.activity.getCacheDir(), "app.apk"), pkg, 42, OURS);
        // Everything but the name is valid, so only the .zip ending makes this one fail.
        File notApk = archive(new File(dir, "app.zip"), pkg, 42, OURS);
        assertEquals("failed", dart.call(MainActivity.UPDATES, "installApk",
                Dart.args("path", dir.getPath() + "/../app.apk")));
        assertEquals("failed", install(notApk));
        assertTrue(outside.exists());
        assertNull(shadowOf(dart.activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void freeBytesAnswersTheCacheFolderSpace() {
        // The shadow reports 1000 blocks in total, 600 free and 500 available. The expected 500 ×
        // block size rules out an answer built from the free count.
        ShadowStatFs.registerStats(dart.activity.getCacheDir(), 1000, 600, 500);
        Object free = dart.call(MainActivity.UPDATES, "freeBytes", null);
        assertEquals(500L * ShadowStatFs.BLOCK_SIZE, ((Number) free).longValue());
    }

    @Test
    public void updateDirIsCreatedInTheCache() {
        assertEquals(new File(dart.activity.getCacheDir(), "updates").getPath(), dir.getPath());
        assertTrue(dir.isDirectory());
    }

    @Test
    public void updateStoresTheValuesAndThePlacedWidgetShowsThem() {
        int id = shadowOf(AppWidgetManager.getInstance(dart.activity)).createWidget(HomeWidgetProvider.class, R.layout.widget);
        // Success answers null. The time is stored under "updated", numbers show as text (12
        // becomes "12"), and isPlaying true shows "Playing".
        assertNull(dart.call(MainActivity.WIDGET, "update", Dart.args("title", "Song", "artist", "Band",
                "todayPlays", 12, "todayMinutes", 47, "updatedAtMs", 1_700_000_000_000L, "isPlaying", true)));
        assertEquals(1_700_000_000_000L, prefs().getLong("updated", 0));
        View widget = shadowOf(AppWidgetManager.getInstance(dart.activity)).getViewFor(id);
        assertEquals("Song", text(widget, R.id.widget_title));
        assertEquals("Band", text(widget, R.id.widget_artist));
        assertEquals("12", text(widget, R.id.widget_plays));
        assertEquals("47", text(widget, R.id.widget_minutes));
        assertEquals("Playing", text(widget, R.id.widget_playing));
    }

    @Test
    public void updateWithoutAPositiveTimeIsBadArgs() {
        // Both a missing and a zero updatedAtMs must be rejected. The error reaches the test as an
        // IllegalStateException whose message starts with "bad_args:", and nothing may be stored.
        for (Object args : List.of(Dart.args("title", "Song"), Dart.args("title", "Song", "updatedAtMs", 0))) {
            try {
                dart.call(MainActivity.WIDGET, "update", args);
                fail(args.toString());
            } catch (IllegalStateException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("bad_args:"));
            }
        }
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void clearEmptiesTheStoredValues() {
        dart.call(MainActivity.WIDGET, "update", Dart.args("title", "Song", "updatedAtMs", 5L));
        assertNull(dart.call(MainActivity.WIDGET, "clear", null));
        assertTrue(prefs().getAll().isEmpty());
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the tests expect update and clear to act on this file name.
        return dart.activity.getApplicationContext().getSharedPreferences("yastats_widget", 0);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private Object install(File apk) {
        return dart.call(MainActivity.UPDATES, "installApk", Dart.args("path", apk.getPath()));
    }

    private File archive(File file, String pkg, long version, Signature signer) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // These bytes are the zip local-file header signature; the package details come from
            // the info registered below.
            out.write(new byte[]{'P', 'K', 3, 4});
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.setLongVersionCode(version);
        info.signingInfo = signedBy(signer);
        pm.setPackageArchiveInfo(file.getCanonicalPath(), info);
        return file;
    }

    private static SigningInfo signedBy(Signature signer) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[]{signer});
        return info;
    }
}
