/*
 * Holds the rules of the self-update flow: release sources, version syntax and order, redirect and
 * download URL checks, checksum lines, and small state files. check asks a Head for the
 * latest-release redirect, location extracts a version from an allowed redirect path, and
 * checkAndStore records a newer version in pending-update.txt, which pending returns until the
 * installed version catches up. verify compares an archive's package, version code and signing
 * certificates with the installed app. Every state file is written through store, which replaces
 * the file from a temporary one.
 */
package com.torvovik.totk;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

/** Untrusted-update selection and storage. */
public final class UpdateRules {
  /**
   * Three decimal parts with no leading zeros and nothing around them: "1.2.3" and "0.10.0" match,
   * "1.02.0", "v1.2.3" and "1.2" do not.
   */
  private static final Pattern VERSION = Pattern.compile("(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)");
  private static final Pattern REPOSITORY = Pattern.compile("https://github\\.com(/[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+)");
  /**
   * Matches the empty string too, so an empty tag prefix is accepted.
   */
  private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_.-]*");

  private UpdateRules() {
  }

  /**
   * Returns null when the archive may replace the installed app, otherwise a message for the user;
   * checks run in order of package, version code, then certificates.
   */
  public static String verify(
    String installedPackage,
    long installedVersionCode,
    byte[][] installedSignatures,
    String archivePackage,
    long archiveVersionCode,
    byte[][] archiveSignatures
  ) {
    if (!installedPackage.equals(archivePackage)) return "The update is for a different app.";
    if (archiveVersionCode <= installedVersionCode) {
      return "The update is not newer than the installed app.";
    }
    // Both certificate arrays must be non-empty and of equal length, and every installed
    // certificate must equal some archive certificate, in any order.
    if (installedSignatures == null
        || archiveSignatures == null
        || installedSignatures.length == 0
        || installedSignatures.length != archiveSignatures.length) {
      return "The update signing certificate does not match this app.";
    }
    for (var installed : installedSignatures) {
      var found = false;
      for (var archive : archiveSignatures) {
        found |= java.util.Arrays.equals(installed, archive);
      }
      if (!found) return "The update signing certificate does not match this app.";
    }
    return null;
  }

  /** A release source: package, GitHub repository, tag prefix and asset prefix. */
  public static final class Release {
    /**
     * project is the repository path without the host, used to build release URLs.
     */
    public final String pkg, repository, project, tag, asset;

    public Release(String pkg, String repository, String tag, String asset) {
      var matcher = REPOSITORY.matcher(repository == null ? "" : repository);
      if (pkg == null || pkg.isEmpty() || !matcher.matches()
          || tag == null || !NAME.matcher(tag).matches()
          || asset == null || asset.isEmpty() || !NAME.matcher(asset).matches()) {
        throw new IllegalArgumentException("Invalid release source");
      }
      this.pkg = pkg;
      this.repository = repository;
      project = matcher.group(1);
      this.tag = tag;
      this.asset = asset;
    }
  }

  /**
   * The first four-entry row for the package decides; if that row is invalid the result is null
   * and later rows are not tried.
   */
  public static Release release(String pkg, String[][] releases) {
    if (pkg == null || releases == null) return null;
    for (var release : releases) {
      if (release != null && release.length == 4 && pkg.equals(release[0])) {
        try {
          return new Release(release[0], release[1], release[2], release[3]);
        } catch (IllegalArgumentException failed) {
          return null;
        }
      }
    }
    return null;
  }

  /**
   * Example: asset prefix "game-" and version "1.4.0" give "game-1.4.0.apk".
   */
  public static String asset(Release release, String version) {
    if (!version(version)) throw new IllegalArgumentException("Invalid release version");
    return release.asset + version + ".apk";
  }

  public static String sha256(String checksum, String asset) throws IOException {
    // The checksum text must be one line: 64 hex digits, a space, a space or asterisk, the exact
    // asset name, and an optional line ending; the digest is returned lowercase.
    var matcher = Pattern.compile("([0-9a-fA-F]{64}) [ *]" + Pattern.quote(asset) + "\\r?\\n?")
        .matcher(checksum);
    if (!matcher.matches()) throw new IOException("The update checksum file is invalid.");
    return matcher.group(1).toLowerCase(java.util.Locale.ROOT);
  }

  public static boolean enabled(File directory) {
    // Anything other than "off", including a missing file, counts as enabled.
    return !"off".equals(read(directory, "update-checks.txt"));
  }

  public static boolean sameOrigin(URI candidate, URI origin) {
    return candidate.getScheme() != null && candidate.getScheme().equals(origin.getScheme())
        && candidate.getHost() != null && candidate.getHost().equals(origin.getHost())
        && candidate.getPort() == origin.getPort();
  }

  public static void enabled(File directory, boolean checks) throws IOException {
    store(directory, "update-checks.txt", checks ? "on" : "off");
  }

  public static String read(File directory, String name) {
    try {
      // Content is trimmed, so a trailing newline does not break version or "off" checks; any read
      // error yields an empty string.
      return new String(Files.readAllBytes(new File(directory, name).toPath()), StandardCharsets.UTF_8).trim();
    } catch (IOException missing) {
      return "";
    }
  }

  /**
   * Returns the stored version only when it is newer than the installed one; an equal or older
   * stored version deletes the file, while an invalid one returns null and leaves it.
   */
  public static String pending(File directory, String installedVersion) {
    var version = read(directory, "pending-update.txt");
    if (!version(version) || !version(installedVersion)) return null;
    if (compare(version, installedVersion) > 0) return version;
    try {
      clearPending(directory);
    } catch (IOException ignored) {
    }
    return null;
  }

  public static void setPending(File directory, String version) throws IOException {
    if (!version(version)) throw new IOException("Invalid pending update");
    store(directory, "pending-update.txt", version);
  }

  public static void clearPending(File directory) throws IOException {
    Files.deleteIfExists(new File(directory, "pending-update.txt").toPath());
  }

  /** Validate an untrusted Location header and return a bounded tag/version suffix. */
  public static String location(String location, URI base, boolean configured, Release release) {
    if (release == null) return null;
    try {
      var candidate = new URI(location);
      if (candidate.getRawUserInfo() != null || candidate.getRawQuery() != null || candidate.getRawFragment() != null
          || (!configured && (!"https".equals(candidate.getScheme())
          || !"github.com".equals(candidate.getHost()) || candidate.getPort() != -1))) return null;
      if (configured && !sameOrigin(candidate, base)) return null;
      var prefix = release.project + "/releases/tag/" + release.tag;
      var path = candidate.getRawPath();
      if (path == null || !path.startsWith(prefix) || !version(path.substring(prefix.length()))) return null;
      return path.substring(prefix.length());
    } catch (Exception cannotCheck) {
      return null;
    }
  }

  public static boolean allowedDownload(URI candidate, URI origin, boolean configured) {
    // Unlike location, a query is allowed here; the default source accepts github.com and any
    // githubusercontent.com subdomain over https on the default port.
    if (candidate.getRawUserInfo() != null || candidate.getRawFragment() != null) return false;
    if (configured) return sameOrigin(candidate, origin);
    var host = candidate.getHost();
    return "https".equals(candidate.getScheme()) && candidate.getPort() == -1 && host != null
        && (host.equals("github.com") || host.endsWith(".githubusercontent.com"));
  }

  /** Returns the Location header of the latest-release request. */
  public interface Head {
    String location() throws IOException;
  }

  /**
   * Returns the newer release version, or null when checks are off, offline, the source does not
   * fit, or anything fails.
   */
  public static String check(
    boolean enabled,
    boolean online,
    String installed,
    String installedPackage,
    boolean configured,
    URI base,
    Release release,
    Head request
  ) {
    // A release listed for another package is only used with a configured source.
    if (!enabled || !online || !version(installed) || release == null
        || (!release.pkg.equals(installedPackage) && !configured)) return null;
    String location;
    try {
      location = request.location();
    } catch (IOException | RuntimeException unavailable) {
      return null;
    }
    var version = location(location, base, configured, release);
    // Only a strictly newer version counts; an equal one returns null.
    return version == null || compare(version, installed) <= 0 ? null : version;
  }

  /** Checks for an update and records a found version as pending. */
  public static String checkAndStore(
    File directory,
    boolean enabled,
    boolean online,
    String installed,
    String installedPackage,
    boolean configured,
    URI base,
    Release release,
    Head request
  ) {
    var version = check(enabled, online, installed, installedPackage, configured, base, release, request);
    if (version == null) return null;
    try {
      setPending(directory, version);
      return version;
    } catch (IOException | RuntimeException unavailable) {
      return null;
    }
  }

  public static boolean version(String version) {
    return version != null && VERSION.matcher(version).matches();
  }

  /**
   * Compares part by part as BigInteger, so "1.10.0" is newer than "1.9.0" and very long parts
   * cannot overflow.
   */
  public static int compare(String left, String right) {
    if (!version(left) || !version(right)) throw new IllegalArgumentException("Invalid release version");
    var l = left.split("\\.");
    var r = right.split("\\.");
    for (var i = 0; i < 3; i++) {
      var order = new BigInteger(l[i]).compareTo(new BigInteger(r[i]));
      if (order != 0) return order;
    }
    return 0;
  }

  private static void store(File directory, String name, String value) throws IOException {
    // The temporary file sits in the target directory so the atomic move stays on one file system;
    // the finally block removes it if the write or move fails.
    var temporary = File.createTempFile(name, ".tmp", directory);
    try {
      Files.write(temporary.toPath(), value.getBytes(StandardCharsets.UTF_8));
      Files.move(temporary.toPath(), new File(directory, name).toPath(),
          java.nio.file.StandardCopyOption.ATOMIC_MOVE, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    } finally {
      Files.deleteIfExists(temporary.toPath());
    }
  }
}
