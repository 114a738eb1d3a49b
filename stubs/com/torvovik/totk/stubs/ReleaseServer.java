package com.torvovik.totk.stubs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torvovik.totk.UpdateRules;
import com.torvovik.totk.Updates;

import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the release server the app updates from: serves a folder of release files
 * ({asset}{x.y.z}.apk and its .sha256) on 127.0.0.1. The latest-release address redirects to the
 * tag of the highest version present; a download address redirects once more to the file, as the
 * real host hands assets over to its storage. Point the app at it with update-source.txt holding
 * {@link #origin()}, or with {@link #forApp}. The release files are apps in the plain form of
 * {@link ShadowPackageArchive}; the installed app is signed by {@link #SIGNER}.
 */
public final class ReleaseServer implements AutoCloseable {
  /** The installed app's certificate, in hex. */
  public static final String SIGNER = "0102";

  private final HttpServer server;
  private final File folder;
  private final String project, tag, asset;

  /** project is "/owner/name", as in the release row; tag and asset are its prefixes. */
  public ReleaseServer(File folder, String project, String tag, String asset) throws IOException {
    this.folder = folder;
    this.project = project;
    this.tag = tag;
    this.asset = asset;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /**
   * Serves folder for the app's own release row on a device that is online, with the app's
   * update-source.txt pointing at it and the installed app signed by {@link #SIGNER}.
   */
  public static ReleaseServer forApp(Context app, File folder) throws IOException {
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    NetworkCapabilities network = ShadowNetworkCapabilities.newInstance();
    shadowOf(network).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(network).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), network);
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
        ShadowPackageArchive.signedBy(SIGNER);
    UpdateRules.Release release = Updates.release(app);
    ReleaseServer server = new ReleaseServer(folder, release.project, release.tag, release.asset);
    Files.writeString(new File(app.getFilesDir(), "update-source.txt").toPath(), server.origin());
    return server;
  }

  public String origin() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      var path = exchange.getRequestURI().getRawPath();
      var download = project + "/releases/download/" + tag;
      var latest = latest();
      if (path.equals(project + "/releases/latest") && latest != null) {
        redirect(exchange, project + "/releases/tag/" + tag + latest);
      } else if (path.startsWith(download) && path.indexOf('/', download.length()) > 0) {
        var version = path.substring(download.length(), path.indexOf('/', download.length()));
        var name = path.substring(path.lastIndexOf('/') + 1);
        if (name.startsWith(asset + version + ".apk") && new File(folder, name).isFile()) {
          redirect(exchange, "/files/" + name);
        } else {
          exchange.sendResponseHeaders(404, -1);
        }
      } else if (path.startsWith("/files/") && new File(folder, path.substring(7)).isFile()) {
        var file = new File(folder, path.substring(7));
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream body = exchange.getResponseBody()) {
          Files.copy(file.toPath(), body);
        }
      } else {
        exchange.sendResponseHeaders(404, -1);
      }
    }
  }

  private void redirect(HttpExchange exchange, String path) throws IOException {
    exchange.getResponseHeaders().set("Location", origin() + path);
    exchange.sendResponseHeaders(302, -1);
  }

  /** The highest x.y.z among the folder's release files, or null. */
  private String latest() {
    var release = Pattern.compile(Pattern.quote(asset) + "(\\d+\\.\\d+\\.\\d+)\\.apk");
    String best = null;
    var names = folder.list();
    for (var name : names == null ? new String[0] : names) {
      var matcher = release.matcher(name);
      if (matcher.matches() && (best == null || newer(matcher.group(1), best))) best = matcher.group(1);
    }
    return best;
  }

  private static boolean newer(String left, String right) {
    var l = left.split("\\.");
    var r = right.split("\\.");
    for (var i = 0; i < 3; i++) {
      var order = Long.compare(Long.parseLong(l[i]), Long.parseLong(r[i]));
      if (order != 0) return order > 0;
    }
    return false;
  }
}
