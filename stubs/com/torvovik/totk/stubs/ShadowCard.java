package com.torvovik.totk.stubs;

import java.io.File;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for a removable card in the device: while one is in, Context lists the app's folder on
 * it after primary storage's, as Android does for a mounted card (Robolectric lists primary only).
 * A test puts a card in with insert(root) under @Config(shadows = ShadowCard.class).
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowCard extends ShadowContextImpl {
  private static File root;

  /** Puts a card in with its volume at root. */
  public static void insert(File card) {
    root = card;
  }

  @Resetter
  public static void reset() {
    root = null;
    ShadowContextImpl.reset();
  }

  @Implementation
  protected File[] getExternalFilesDirs(String type) {
    File[] dirs = super.getExternalFilesDirs(type);
    if (root == null) return dirs;
    File card = new File(root, "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files");
    if (type != null) card = new File(card, type);
    card.mkdirs();
    File[] out = Arrays.copyOf(dirs, dirs.length + 1);
    out[dirs.length] = card;
    return out;
  }
}
