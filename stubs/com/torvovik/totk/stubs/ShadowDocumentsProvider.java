package com.torvovik.totk.stubs;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentProvider;

/**
 * Part of the storage provider stand-in: on a device, ContentResolver turns the older selection
 * form of query into the Bundle form before it reaches a DocumentsProvider; Robolectric hands it
 * over as it is, and DocumentsProvider refuses that form. This passes it on as a device would.
 */
@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider extends ShadowContentProvider {
  @RealObject private DocumentsProvider real;

  @Implementation
  protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return real.query(uri, projection, (Bundle) null, null);
  }
}
