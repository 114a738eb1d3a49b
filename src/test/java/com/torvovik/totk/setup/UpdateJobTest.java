/*
 * Drives the app through a Launch device against a ReleaseServer over a temporary folder, checking
 * three update paths. The game's prompt closes the game and installs through an installer session
 * the test confirms. The menu's offer refuses a release whose checksum file does not match.
 * Switching checks off leaves the game with no prompt and nothing pending. setUp must run before
 * each test: it resets TotkActivity's once-per-process flag, starts the server and builds the
 * device. publish writes the release and its .sha256 file that the server offers.
 */
package com.torvovik.totk.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import com.torvovik.totk.TotkActivity;
import com.torvovik.totk.UpdateRules;
import com.torvovik.totk.Updates;
import com.torvovik.totk.stubs.Launch;
import com.torvovik.totk.stubs.ReleaseServer;
import com.torvovik.totk.stubs.ShadowInstallSession;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** App update: the game's prompt, the menu's offer and the check switch, on the release server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class UpdateJobTest {
    /**
     * The release folder is new for each test, so each publish writes into an empty folder.
     */
    @Rule public TemporaryFolder releases = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager packages = app.getPackageManager();
    private ReleaseServer server;
    private Launch device;

    @Before
    public void setUp() throws Exception {
        // Set here because Launch's own @Before runs only when Launch is the test class.
        System.setProperty("robolectric.createActivityContexts", "true");
        // The game checks once per process; each test is a fresh one.
        ReflectionHelpers.setStaticField(TotkActivity.class, "updateChecked", false);
        server = ReleaseServer.forApp(app, releases.getRoot());
        device = new Launch();
        CloseGameTest.install(device.files);
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty("robolectric.createActivityContexts");
    }

    @Test
    public void gamePromptClosesTheGameAndInstalls() throws Exception {
        // A null digest makes publish write the right one, so the download passes its check.
        publish(null);
        // Installs are already allowed, so Update now goes straight to the installer.
        shadowOf(packages).setCanRequestPackageInstalls(true);
        device.start(null);
        assertTrue(device.front() instanceof TotkActivity);
        assertTrue(device.texts().toString(), device.texts().contains("AoC Native 1.3.1 is available"));
        CloseGameTest.backdateStart();
        // Right twice reaches "Update now"; A comes to a dialog as DPAD_CENTER.
        device.press("DPAD_RIGHT");
        device.press("DPAD_RIGHT");
        device.press("DPAD_CENTER");
        // Accepting the prompt must leave the game state free before the installer's confirmation
        // is shown.
        assertTrue(InstallState.gameState(app).free());
        assertTrue(device.texts().toString(), device.texts().containsAll(Arrays.asList(
                "AoC Native 1.3.1", "Confirm the installation in Android's installer.\n\n52 B / 52 B · 100%")));
        // Stands for the user's tap in Android's installer; settle then lets the app see the
        // finished session.
        ShadowInstallSession.confirm();
        device.settle();
        assertTrue(device.texts().toString(), device.texts().contains("The update was installed."));
    }

    @Test
    public void menuOfferRefusesAWrongChecksum() throws Exception {
        // 64 hex characters, the length of a SHA-256 digest, but not the file's, so the check
        // after download fails.
        publish("0".repeat(64));
        shadowOf(packages).setCanRequestPackageInstalls(false);
        // Marks 1.3.1 as pending in the files dir, so the menu offers it at start.
        UpdateRules.setPending(app.getFilesDir(), "1.3.1");
        device.start(null);
        assertTrue(device.texts().toString(), device.texts().contains("AoC Native 1.3.1 is available"));
        device.press("BUTTON_A");
        // Without install permission the first A leads to the settings request instead of a
        // download.
        assertTrue(device.texts().toString(), device.texts().contains("Allow app updates"));
        // The user allows this source on Android's settings page, then comes back.
        shadowOf(packages).setCanRequestPackageInstalls(true);
        device.press("BUTTON_A");
        assertTrue(device.texts().toString(), device.texts().contains("The download is damaged: its checksum does not match. Try again later."));
        // A damaged download opens no installer session, and the pending version is kept for a
        // later try.
        assertTrue(packages.getPackageInstaller().getAllSessions().isEmpty());
        assertEquals("1.3.1", UpdateRules.pending(app.getFilesDir(), "1.0.0"));
    }

    @Test
    public void checksSwitchedOffLeaveTheGameQuiet() throws Exception {
        publish(null);
        // The menu must show at start so that the keys below reach the update switch.
        SettingsStore.skipMenu(app, false);
        device.start(null);
        // The key path ends on the update-check switch and presses it once, as the Off text and
        // enabled flag below confirm.
        for (String key : new String[]{"DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN",
                "BUTTON_A", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "BUTTON_A"}) device.press(key);
        assertTrue(device.texts().toString(), device.texts().contains("Off"));
        assertFalse(UpdateRules.enabled(app.getFilesDir()));
        device.press("BUTTON_START");
        assertTrue(device.front() instanceof TotkActivity);
        // The game shows no text at all: no update prompt appeared, and no pending version was
        // recorded.
        assertTrue(device.texts().toString(), device.texts().isEmpty());
        assertNull(UpdateRules.pending(app.getFilesDir(), "1.0.0"));
    }

    /**
     * Writes release 1.3.1, this app one version on with the same signer, and its checksum file,
     * with the right digest unless one is given.
     */
    private void publish(String digest) throws Exception {
        File apk = new File(releases.getRoot(), "AoC-Native-1.3.1.apk");
        // Each field is one line of key=value text: the app's package, versionCode 2 and the
        // server's signer.
        Files.writeString(apk.toPath(), "package=" + app.getPackageName() + "\nversionCode=2\nsigner=" + ReleaseServer.SIGNER + "\n");
        if (digest == null) digest = Updates.digest(apk);
        // Same line format as sha256sum output: the hex digest, two spaces, then the file name.
        Files.writeString(new File(apk.getPath() + ".sha256").toPath(), digest + "  " + apk.getName() + "\n");
    }
}
