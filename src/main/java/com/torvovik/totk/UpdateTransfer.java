package com.torvovik.totk;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;

/** One cancellable HTTP connection at a time; redirects are left to the caller to check. */
public final class UpdateTransfer {
  private HttpURLConnection connection;
  private boolean cancelled;

  public synchronized HttpURLConnection connect(URI uri, String method, int timeoutMs)
      throws IOException {
    checkCancelled();
    var opened = (HttpURLConnection) uri.toURL().openConnection();
    opened.setInstanceFollowRedirects(false);
    opened.setUseCaches(false);
    opened.setConnectTimeout(timeoutMs);
    opened.setReadTimeout(timeoutMs);
    opened.setRequestMethod(method);
    connection = opened;
    return opened;
  }

  public synchronized void checkCancelled() throws IOException {
    if (cancelled) throw new IOException("Cancelled");
  }

  public void release(HttpURLConnection released) {
    synchronized (this) {
      if (connection == released) connection = null;
    }
    released.disconnect();
  }

  /**
   * Never throws: it runs on the main thread with nothing around it. The disconnect runs on its own
   * thread, since closing a connection there may touch the network.
   */
  public void cancel() {
    HttpURLConnection open;
    synchronized (this) {
      cancelled = true;
      open = connection;
      connection = null;
    }
    if (open != null) new Thread(open::disconnect, "update-cancel").start();
  }
}
