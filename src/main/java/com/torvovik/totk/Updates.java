/*
 * Runs the update check with Android state on a background thread and hands the result to the main
 * thread. check gathers the source, release, installed version and connectivity, passes them to
 * UpdateRules.checkAndStore with a HEAD request for the latest-release redirect, and races that
 * work against a five-second timeout. A shared AtomicBoolean lets only the first of the two
 * answers reach the callback. Source builds latest and download URIs from either GitHub or a
 * private base read from update-source.txt, and digest gives a file's SHA-256 as hex.
 */
package com.torvovik.totk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import com.torvovik.totk.setup.GameBuild;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** Android glue around {@link UpdateRules}. */
public final class Updates {
  private Updates() {
  }

  public static boolean online(Context context) {
    var manager = context.getSystemService(ConnectivityManager.class);
    // False when there is no ConnectivityManager, no active network, or the network lacks
    // validated internet access.
    var network = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
    return network != null && network.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        && network.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
  }

  public static String version(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException missing) {
      // An empty name fails UpdateRules.version, so the check then reports no update.
      return "";
    }
  }

  /**
   * The callback runs once on the main thread with a newer version or null.
   */
  public static void check(Context context, Consumer<String> result) {
    var app = context.getApplicationContext();
    var ui = new Handler(Looper.getMainLooper());
    var answered = new AtomicBoolean();
    var attempt = new UpdateTransfer();
    // Whichever of the timeout and the worker flips answered first delivers the result; the
    // timeout also cancels the transfer.
    Runnable timeout = () -> {
      if (answered.compareAndSet(false, true)) {
        attempt.cancel();
        result.accept(null);
      }
    };
    ui.postDelayed(timeout, 5000);
    var checker = new Thread(
      () -> {
        String version = null;
        try {
          var source = source(app);
          var release = release(app);
          version = UpdateRules.checkAndStore(app.getFilesDir(),
              UpdateRules.enabled(app.getFilesDir()), online(app), version(app),
              app.getPackageName(), source.override, source.base,
              release, () -> {
                var connection = attempt.connect(source.latest(release), "HEAD", 2400);
                try {
                  var code = connection.getResponseCode();
                  attempt.checkCancelled();
                  // Only a 302 response yields a Location; any other code gives null, which
                  // location rejects.
                  return code == 302 ? connection.getHeaderField("Location") : null;
                } finally {
                  attempt.release(connection);
                }
              });
        } catch (IOException | RuntimeException unavailable) {
          // Reported as no update.
        }
        var value = version;
        // A result arriving after the timeout has answered is dropped.
        ui.post(() -> {
          if (answered.compareAndSet(false, true)) {
            ui.removeCallbacks(timeout);
            result.accept(value);
          }
        });
      },
      "update-check"
    );
    // Daemon, so a hung check does not keep the process from exiting.
    checker.setDaemon(true);
    checker.start();
  }

  public static String hex(byte[] hash) {
    // Two lowercase digits per byte, high nibble first; masking after the unsigned shift handles
    // negative bytes, e.g. -85 becomes "ab".
    var text = new StringBuilder(hash.length * 2);
    for (var value : hash) {
      text.append(Character.forDigit((value >>> 4) & 0xF, 16));
      text.append(Character.forDigit(value & 0xF, 16));
    }
    return text.toString();
  }

  public static String digest(File file) throws Exception {
    var hash = MessageDigest.getInstance("SHA-256");
    try (var input = new FileInputStream(file)) {
      var buffer = new byte[1 << 17];
      for (var read = input.read(buffer); read != -1; read = input.read(buffer)) {
        hash.update(buffer, 0, read);
      }
    }
    return hex(hash.digest());
  }

  public static final class Source {
    public final URI base;
    public final boolean override;

    Source(URI base, boolean override) {
      this.base = base;
      this.override = override;
    }

    public URI latest(UpdateRules.Release release) {
      return base.resolve(release.project + "/releases/latest");
    }

    public URI asset(UpdateRules.Release release, String version, boolean checksum) {
      // Example: tag "v", version "1.4.0" and asset "game-" give
      // ".../a/b/releases/download/v1.4.0/game-1.4.0.apk", with ".sha256" appended for the
      // checksum.
      return base.resolve(release.project + "/releases/download/" + release.tag + version + "/"
          + UpdateRules.asset(release, version) + (checksum ? ".sha256" : ""));
    }
  }

  public static UpdateRules.Release release(Context context) {
    // Null when the package has no valid release row, which makes UpdateRules.check return null.
    return UpdateRules.release(context.getPackageName(), GameBuild.RELEASES);
  }

  public static Source source(Context context) throws IOException {
    var override = new java.io.File(context.getFilesDir(), "update-source.txt");
    // Without the override file the public GitHub host is used and override is false.
    if (!override.exists()) return new Source(URI.create("https://github.com"), false);
    try {
      var source = new URI(UpdateRules.read(context.getFilesDir(), "update-source.txt"));
      // The private source must be an http or https URI with a host and only an empty or root
      // path; anything else throws, which check treats as no update.
      if (!("http".equals(source.getScheme()) || "https".equals(source.getScheme()))
          || source.getHost() == null || source.getRawUserInfo() != null
          || source.getRawQuery() != null || source.getRawFragment() != null
          || !(source.getRawPath().isEmpty() || source.getRawPath().equals("/"))) {
        throw new IOException("Invalid private update source");
      }
      return new Source(source, true);
    } catch (URISyntaxException invalid) {
      throw new IOException("Invalid private update source", invalid);
    }
  }
}
