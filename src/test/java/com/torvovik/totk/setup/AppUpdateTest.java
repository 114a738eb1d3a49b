/*
 * Drives the app's update path end to end against a ReleaseServer that serves APKs and their
 * .sha256 files from a temporary folder. publish writes a release into that folder. check and
 * install then start Updates and UpdateInstaller, and await spins the main looper until a worker's
 * answer lands. The tests show which versions count as newer and get stored as pending, and show
 * that a bad checksum stops the install before any installer session opens.
 */
package com.torvovik.totk.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.torvovik.totk.UpdateRules;
import com.torvovik.totk.Updates;
import com.torvovik.totk.stubs.ReleaseServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App update job: the check against the release server, then download, checks and install. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * The folder the server serves is fresh for each test, so releases published in one test never
     * reach another.
     */
    @Rule public TemporaryFolder releases = new TemporaryFolder();

    private Application app;
    private ReleaseServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ReleaseServer.forApp(app, releases.getRoot());
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void checkReportsAndStoresOnlyANewerRelease() throws Exception {
        publish("1.0.0", "apk 1.0.0", null);
        // A release equal to the running version is not an update: the check answers null and
        // nothing is pending for 1.0.0.
        assertNull(check());
        assertNull(UpdateRules.pending(app.getFilesDir(), "1.0.0"));

        publish("1.3.1", "apk 1.3.1", null);
        // 1.3.1 is newer than 1.0.0, so it is both reported and kept as the pending version.
        assertEquals("1.3.1", check());
        assertEquals("1.3.1", UpdateRules.pending(app.getFilesDir(), "1.0.0"));
    }

    @Test
    public void installerChecksTheDownloadBeforeHandingItOver() throws Exception {
        PackageManager packages = app.getPackageManager();
        // Grants the install-packages permission, so neither run is expected to end in the
        // listener's permission() call.
        shadowOf(packages).setCanRequestPackageInstalls(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The release is this app, one version on, with the same signer.
        String release = "package=" + app.getPackageName() + "\nversionCode=2\nsigner=" + ReleaseServer.SIGNER + "\n";
        // A 64-character digest has the length of a SHA-256 hex digest but differs from the file's
        // real one, so this run must fail with no session opened.
        publish("1.3.1", release, "0".repeat(64));
        List<String> results = install(activity);
        assertTrue(results.get(0), results.get(0).contains("checksum does not match"));
        assertTrue(packages.getPackageInstaller().getAllSessions().isEmpty());

        // Republishing with the computed digest rewrites both files. The second run ends with
        // exactly one session and nothing left in the installer's download folder.
        publish("1.3.1", release, null);
        results = install(activity);
        assertTrue(results.toString(), results.isEmpty());
        assertEquals(1, packages.getPackageInstaller().getAllSessions().size());
        assertEquals(0, UpdateInstaller.folder(app).list().length);
    }

    /** Writes a release and its checksum file, with the right digest unless one is given. */
    private void publish(String version, String content, String digest) throws Exception {
        File apk = new File(releases.getRoot(), "AoC-Native-" + version + ".apk");
        Files.writeString(apk.toPath(), content);
        if (digest == null) digest = Updates.digest(apk);
        // The line uses the sha256sum layout: digest, two spaces, file name.
        Files.writeString(new File(apk.getPath() + ".sha256").toPath(), digest + "  " + apk.getName() + "\n");
    }

    private String check() {
        // A one-slot array lets the lambda store the answer. The sentinel differs from null
        // because null is itself a valid answer, meaning no newer release.
        String[] answer = {"none yet"};
        Updates.check(app, version -> answer[0] = version);
        await(() -> !"none yet".equals(answer[0]));
        return answer[0];
    }

    /** Runs an update to its end: a listener result, or the installer's confirmation screen. */
    private List<String> install(Activity activity) {
        List<String> results = new ArrayList<>();
        UpdateInstaller installer = new UpdateInstaller(activity, new UpdateInstaller.Listener() {
            @Override public void changed() {}
            @Override public void finished(String result) { results.add(result); }
            @Override public void permission() { results.add("permission"); }
        });
        installer.begin("1.3.1");
        // Success makes no listener call and instead starts the installer's confirmation activity,
        // so either signal ends the wait, and an empty list means success.
        await(() -> !results.isEmpty() || shadowOf(app).peekNextStartedActivity() != null);
        return results;
    }

    /** Lets the main looper run the worker threads' answers until the condition holds. */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Worker threads post their answers to the main looper, which only runs when idled
            // here; the 5 ms sleep gives the workers time between turns, within a ten-second
            // deadline.
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
