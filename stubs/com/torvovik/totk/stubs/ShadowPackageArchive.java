package com.torvovik.totk.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for Android reading an app archive (getPackageArchiveInfo): here an app file is plain
 * text in its own form, lines "package=com.example.hwaoc", "versionCode=2" and "signer=0102" (its
 * certificate in hex); any other file is not an app. The rest is Robolectric's package manager.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowPackageArchive extends ShadowApplicationPackageManager {

  @Implementation
  @Override
  protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    Properties app = new Properties();
    try (Reader in = new FileReader(path)) {
      app.load(in);
    } catch (IOException | IllegalArgumentException e) {
      return null;
    }
    if (app.getProperty("package") == null) return null;
    PackageInfo info = new PackageInfo();
    info.packageName = app.getProperty("package");
    info.setLongVersionCode(Long.parseLong(app.getProperty("versionCode", "0")));
    if (app.getProperty("signer") != null) info.signingInfo = signedBy(app.getProperty("signer"));
    return info;
  }

  /** Signing info with the one certificate given in hex. */
  static SigningInfo signedBy(String certificate) {
    SigningInfo signing = new SigningInfo();
    shadowOf(signing).setSignatures(new Signature[] {new Signature(certificate)});
    return signing;
  }
}
