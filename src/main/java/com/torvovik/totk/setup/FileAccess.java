package com.torvovik.totk.setup;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.Settings;

import java.io.File;

/**
 * All files access: whether it is on, the settings pages that turn it on, and the plain files it
 * makes readable behind the storage provider's document URIs, which are faster than a provider
 * stream and can be read in parallel.
 */
final class FileAccess {

    /** The system's storage provider; its document ids are "<volume>:<path on the volume>". */
    private static final String STORAGE_PROVIDER = "com.android.externalstorage.documents";

    private FileAccess() {}

    static boolean granted() {
        // The no-argument form asks the same of the primary volume, but fails where the volume
        // list is empty (as under Robolectric); naming the volume answers there too.
        return Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
    }

    /** This app's page for the setting. */
    static Intent settingsIntent(Context ctx) {
        return new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + ctx.getPackageName()));
    }

    /** The list of all apps, for devices without the per-app page. */
    static Intent settingsFallback() {
        return new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
    }

    /**
     * The readable file behind a document URI, or null without access, for other providers, or
     * when the file's length is not expectedSize (-1 takes any length).
     */
    static File directFile(Context ctx, Uri document, long expectedSize) {
        if (!granted()) return null;
        String path;
        try {
            path = path(ctx, document.getAuthority(), DocumentsContract.getDocumentId(document));
        } catch (IllegalArgumentException notDocument) {
            return null;
        }
        if (path == null) return null;
        File file = new File(path);
        // A different length means the path is not the file the provider describes.
        return file.isFile() && file.canRead() && (expectedSize < 0 || file.length() == expectedSize)
                ? file : null;
    }

    /** The absolute path of a picked tree, or null when it is not on a storage volume. */
    static String treePath(Context ctx, Uri tree) {
        try {
            return path(ctx, tree.getAuthority(), DocumentsContract.getTreeDocumentId(tree));
        } catch (IllegalArgumentException notTree) {
            return null;
        }
    }

    private static String path(Context ctx, String authority, String id) {
        if (!STORAGE_PROVIDER.equals(authority) || id == null) return null;
        int colon = id.indexOf(':');
        if (colon < 0) return null;
        String volume = id.substring(0, colon), relative = id.substring(colon + 1);
        File root = null;
        StorageManager storage = ctx.getSystemService(StorageManager.class);
        if (storage != null) {
            for (StorageVolume candidate : storage.getStorageVolumes()) {
                if ("primary".equals(volume) ? candidate.isPrimary() : volume.equalsIgnoreCase(candidate.getUuid())) {
                    root = candidate.getDirectory();
                    break;
                }
            }
        }
        if (root == null && "primary".equals(volume)) root = Environment.getExternalStorageDirectory();
        if (root == null) return null;
        return relative.isEmpty() ? root.getPath() : new File(root, relative).getPath();
    }
}
