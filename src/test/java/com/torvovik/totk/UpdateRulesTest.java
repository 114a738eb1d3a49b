/*
 * Checks the update rules through their inputs and results: choosing a release row for a package,
 * reading the version a release redirect names, keeping a found version pending in a folder,
 * accepting download hops, parsing a checksum line, and comparing an installed package with a
 * downloaded one. The check helper sets both leading switches to true and uses the package APP was
 * chosen for. Each check call therefore varies only the installed version, whether a source is
 * configured, the base origin and the location the Head stub returns. The temporary folder gives
 * each test its own directory for the pending and switch files.
 */
package com.torvovik.totk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateRulesTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Base passed with configured false; the cases below show that such a check accepts only https
   * on this host, with no port, user info, query or fragment.
   */
  private static final URI GITHUB = URI.create("https://github.com");
  /**
   * Each row holds a package, a project URL, a tag prefix and an asset prefix. The third row's
   * host is not the expected one, so that row is invalid.
   */
  private static final String[][] RELEASES = {
    {"com.example.app", "https://github.com/owner/app", "app-v", "App-"},
    {"com.example.app", "https://github.com/owner/other", "v", "Other-"},
    {"com.example.bad", "https://example.org/owner/app", "v", "App-"},
    {"com.example.bad", "https://github.com/owner/app", "v", "App-"},
  };
  /**
   * Taken from the first com.example.app row, so the project is /owner/app and the tag prefix is
   * app-v; the second row is never reached.
   */
  private static final UpdateRules.Release APP = UpdateRules.release("com.example.app", RELEASES);

  /**
   * The Head lambda returns the given location in place of a real request, so no network is used.
   */
  private static String check(String installed, boolean configured, URI base, String location) {
    return UpdateRules.check(true, true, installed, "com.example.app", configured, base, APP,
        () -> location);
  }

  @Test
  public void releaseIsTheFirstRowForThePackageAndNamesItsAsset() {
    assertEquals("/owner/app", APP.project);
    assertEquals("app-v", APP.tag);
    // An invalid first row hides the valid one after it; an unknown package has none.
    assertNull(UpdateRules.release("com.example.bad", RELEASES));
    assertNull(UpdateRules.release("com.example.none", RELEASES));
    // The asset name is the asset prefix, then the version, then ".apk".
    assertEquals("App-1.2.10.apk", UpdateRules.asset(APP, "1.2.10"));
    // A version part with a leading zero, such as 02, is refused with an exception rather than
    // read as 2.
    assertThrows(IllegalArgumentException.class, () -> UpdateRules.asset(APP, "1.02.3"));
  }

  @Test
  public void checkTakesOnlyANewerVersionFromAValidRedirect() {
    var tag = "https://github.com/owner/app/releases/tag/app-v";
    // Versions compare part by part as numbers: 10 > 9 in the middle part, so 1.10.0 is newer than
    // 1.9.0 even though it is smaller as a string.
    assertEquals("1.10.0", check("1.9.0", false, GITHUB, tag + "1.10.0"));
    assertNull(check("1.10.0", false, GITHUB, tag + "1.10.0"));
    assertNull(check("1.10.0", false, GITHUB, tag + "1.9.9"));
    // An installed version of only two parts gets no answer, even when the release is newer.
    assertNull(check("1.0", false, GITHUB, tag + "1.10.0"));
    // The refused locations are, in order: plain http, an explicit port, another host, user info,
    // a query, a fragment, a two-part version, a suffixed version, another project, the wrong tag
    // prefix, a bare path, and null.
    for (var bad : new String[] {
        "http://github.com/owner/app/releases/tag/app-v2.0.0",
        "https://github.com:443/owner/app/releases/tag/app-v2.0.0",
        "https://evil.example/owner/app/releases/tag/app-v2.0.0",
        "https://user@github.com/owner/app/releases/tag/app-v2.0.0",
        tag + "2.0.0?x=1", tag + "2.0.0#x", tag + "2.0", tag + "2.0.0-beta",
        "https://github.com/owner/other/releases/tag/app-v2.0.0",
        "https://github.com/owner/app/releases/tag/v2.0.0",
        "/owner/app/releases/tag/app-v2.0.0", null}) {
      // The location is passed as the assertion message, so a failure names the case.
      assertNull(bad, check("1.0.0", false, GITHUB, bad));
    }
    // A configured source must redirect within its own origin, port as given.
    var local = URI.create("http://127.0.0.1:8080");
    assertEquals("2.0.0", check("1.0.0", true, local,
        "http://127.0.0.1:8080/owner/app/releases/tag/app-v2.0.0"));
    // Port 8081 is outside the configured origin, so the check refuses it.
    assertNull(check("1.0.0", true, local, "http://127.0.0.1:8081/owner/app/releases/tag/app-v2.0.0"));
    // Once a source is configured, a GitHub location is refused too.
    assertNull(check("1.0.0", true, local, tag + "2.0.0"));
    // Checks off, offline, another package or a failed request answer no update.
    UpdateRules.Head failing = () -> {
      throw new IOException("offline");
    };
    // A false first switch turns checks off.
    assertNull(UpdateRules.check(false, true, "1.0.0", "com.example.app", false, GITHUB, APP, () -> tag + "2.0.0"));
    // A false second switch stands for being offline.
    assertNull(UpdateRules.check(true, false, "1.0.0", "com.example.app", false, GITHUB, APP, () -> tag + "2.0.0"));
    // The running package com.example.dev differs from the release's package.
    assertNull(UpdateRules.check(true, true, "1.0.0", "com.example.dev", false, GITHUB, APP, () -> tag + "2.0.0"));
    // The IOException from the Head stub becomes a null answer, not a thrown error.
    assertNull(UpdateRules.check(true, true, "1.0.0", "com.example.app", false, GITHUB, APP, failing));
  }

  @Test
  public void aFoundVersionStaysPendingUntilInstalled() throws IOException {
    var dir = folder.getRoot();
    // checkAndStore returns the same answer as check and also records the found version in the
    // folder.
    assertEquals("2.0.0", UpdateRules.checkAndStore(dir, true, true, "1.0.0", "com.example.app", false,
        GITHUB, APP, () -> "https://github.com/owner/app/releases/tag/app-v2.0.0"));
    // The record survives while the installed version is still older than it.
    assertEquals("2.0.0", UpdateRules.pending(dir, "1.9.9"));
    // Once the installed app is as new, the pending record is dropped.
    assertNull(UpdateRules.pending(dir, "2.0.0"));
    assertFalse(new File(dir, "pending-update.txt").exists());
    // A two-part version cannot be stored as pending.
    assertThrows(IOException.class, () -> UpdateRules.setPending(dir, "2.0"));
    // Checks stay on unless the switch file says exactly "off".
    assertTrue(UpdateRules.enabled(dir));
    UpdateRules.enabled(dir, false);
    assertFalse(UpdateRules.enabled(dir));
    UpdateRules.enabled(dir, true);
    assertTrue(UpdateRules.enabled(dir));
  }

  @Test
  public void downloadHopsStayOnGithubOrTheConfiguredOrigin() {
    // The download host objects.githubusercontent.com is accepted, and unlike the check redirect a
    // query may be present.
    assertTrue(UpdateRules.allowedDownload(URI.create(
        "https://objects.githubusercontent.com/a/b?sig=1"), GITHUB, false));
    assertTrue(UpdateRules.allowedDownload(URI.create("https://github.com/owner/app/x.apk"), GITHUB, false));
    // The refused hops are plain http, a port, a look-alike host ending in another domain, a
    // foreign host, user info and a fragment.
    for (var bad : new String[] {"http://github.com/x", "https://github.com:443/x",
        "https://githubusercontent.com.evil.example/x", "https://evil.example/x",
        "https://u@github.com/x", "https://github.com/x#f"}) {
      assertFalse(bad, UpdateRules.allowedDownload(URI.create(bad), GITHUB, false));
    }
    var local = URI.create("http://127.0.0.1:8080");
    assertTrue(UpdateRules.allowedDownload(URI.create("http://127.0.0.1:8080/a.apk"), local, true));
    // With a configured origin, GitHub hops are refused as well.
    assertFalse(UpdateRules.allowedDownload(URI.create("https://github.com/a.apk"), local, true));
  }

  @Test
  public void checksumFileIsOneLineForTheExactAsset() throws IOException {
    // This is 64 uppercase hex digits; the expected result is the same digits in lowercase.
    var hex = "0123456789ABCDEF".repeat(4);
    // Two spaces before the name and a trailing CRLF are accepted.
    assertEquals(hex.toLowerCase(), UpdateRules.sha256(hex + "  App-1.0.0.apk\r\n", "App-1.0.0.apk"));
    // A single space followed by "*" before the name is also accepted.
    assertEquals(hex.toLowerCase(), UpdateRules.sha256(hex + " *App-1.0.0.apk", "App-1.0.0.apk"));
    // The refused lines are, in order: another asset's name, a single space with no "*", only 63
    // hex digits, an extra blank line, and two lines.
    for (var bad : new String[] {hex + "  App-1.0.1.apk", hex + " App-1.0.0.apk",
        hex.substring(1) + "  App-1.0.0.apk", hex + "  App-1.0.0.apk\n\n",
        hex + "  App-1.0.0.apk\n" + hex + "  App-1.0.0.apk"}) {
      assertThrows(bad, IOException.class, () -> UpdateRules.sha256(bad, "App-1.0.0.apk"));
    }
  }

  @Test
  public void verifyWantsSamePackageNewerCodeAndSameSigners() {
    // The signers are compared as sets: same lists the same certificates in the other order, so
    // verify returns null, meaning no error.
    byte[][] mine = {{1, 2}, {3}};
    byte[][] same = {{3}, {1, 2}};
    assertNull(UpdateRules.verify("p", 5, mine, "p", 6, same));
    assertEquals("The update is for a different app.", UpdateRules.verify("p", 5, mine, "q", 6, same));
    assertEquals("The update is not newer than the installed app.",
        UpdateRules.verify("p", 5, mine, "p", 5, same));
    var signer = "The update signing certificate does not match this app.";
    // The refused cases are a changed certificate, an extra one, two empty sets and a null set.
    assertEquals(signer, UpdateRules.verify("p", 5, mine, "p", 6, new byte[][] {{1, 2}, {4}}));
    assertEquals(signer, UpdateRules.verify("p", 5, mine, "p", 6, new byte[][] {{1, 2}, {3}, {4}}));
    assertEquals(signer, UpdateRules.verify("p", 5, new byte[0][], "p", 6, new byte[0][]));
    assertEquals(signer, UpdateRules.verify("p", 5, mine, "p", 6, null));
  }
}
