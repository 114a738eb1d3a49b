package com.torvovik.totk.setup;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game files chosen for each role of the chosen route, kept in the setup preferences, which
 * also hold the service's job keys and the menu's small flags. open() turns the choice into the
 * engine's request.
 */
final class Inputs {
    /** From an ExeFS folder the engine reads only these. */
    private static final List<String> CODE = Arrays.asList("main", "sdk", "subsdk0");

    /** "", "decrypted" or "containers". */
    String route;
    /** Chosen files per role; a role with nothing chosen has no entry. Set on main, read by workers. */
    final Map<String, List<Item>> items = new ConcurrentHashMap<>();
    /** Per role, the picked URIs whose persisted grants its files rely on. */
    private final Map<String, List<Uri>> grants = new ConcurrentHashMap<>();
    private final SharedPreferences prefs;

    private Inputs(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** One chosen file; size is -1 when the provider does not tell it. */
    static final class Item {
        final Uri uri;
        final String name;
        final long size;

        Item(Uri uri, String name, long size) {
            this.uri = uri;
            this.name = name;
            this.size = size;
        }
    }

    /** The chosen files opened for the engine; close once the engine has returned. */
    static final class Opened implements AutoCloseable {
        final JSONObject request;
        /** Files the engine reads by path (All files access) rather than by descriptor. */
        final int byPath;
        /** Display names of the files that could not be opened. */
        final List<String> unreadable;
        final List<String> lostRoles;
        private final List<ParcelFileDescriptor> descriptors;

        private Opened(JSONObject request, int byPath, List<String> unreadable, List<String> lostRoles,
                       List<ParcelFileDescriptor> descriptors) {
            this.request = request;
            this.byPath = byPath;
            this.unreadable = unreadable;
            this.lostRoles = lostRoles;
            this.descriptors = descriptors;
        }

        @Override
        public void close() {
            for (ParcelFileDescriptor descriptor : descriptors) {
                try {
                    descriptor.close();
                } catch (IOException ignored) {
                    // read-only descriptors lose nothing
                }
            }
        }
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("setup", Context.MODE_PRIVATE);
    }

    static Inputs load(Context context) {
        Inputs inputs = new Inputs(prefs(context));
        inputs.route = inputs.prefs.getString("route", "");
        try {
            JSONObject roles = new JSONObject(inputs.prefs.getString("inputs", "{}"));
            for (Iterator<String> it = roles.keys(); it.hasNext(); ) {
                String role = it.next();
                JSONObject saved = roles.getJSONObject(role);
                JSONArray files = saved.getJSONArray("items");
                JSONArray uris = saved.getJSONArray("grants");
                List<Item> list = new ArrayList<>();
                for (int i = 0; i < files.length(); i++) {
                    JSONObject file = files.getJSONObject(i);
                    list.add(new Item(Uri.parse(file.getString("uri")), file.getString("name"),
                            file.getLong("size")));
                }
                List<Uri> held = new ArrayList<>();
                for (int i = 0; i < uris.length(); i++) held.add(Uri.parse(uris.getString(i)));
                inputs.put(role, list, held);
            }
        } catch (JSONException e) {
            // A damaged record reads as nothing chosen; the route stays.
            inputs.items.clear();
            inputs.grants.clear();
        }
        return inputs;
    }

    void save() {
        JSONObject roles = new JSONObject();
        try {
            for (Map.Entry<String, List<Item>> entry : items.entrySet()) {
                JSONArray files = new JSONArray();
                for (Item item : entry.getValue())
                    files.put(new JSONObject().put("uri", item.uri.toString()).put("name", item.name)
                            .put("size", item.size));
                JSONArray uris = new JSONArray();
                for (Uri uri : grants.get(entry.getKey())) uris.put(uri.toString());
                roles.put(entry.getKey(), new JSONObject().put("items", files).put("grants", uris));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs.edit().putString("route", route).putString("inputs", roles.toString()).apply();
    }

    String[] roles() {
        if ("decrypted".equals(route)) return new String[]{"romfs", "exefs"};
        if ("containers".equals(route)) return new String[]{"base", "update", "keys"};
        return new String[0];
    }

    List<Item> get(String role) {
        List<Item> list = items.get(role);
        return list == null ? Collections.emptyList() : list;
    }

    /** Replaces one role's files; grants of picked URIs that no role uses any more are given back. */
    void set(ContentResolver resolver, String role, List<Item> chosen, List<Uri> picked) {
        List<Uri> before = new ArrayList<>(picked);
        List<Uri> old = grants.get(role);
        if (old != null) before.addAll(old);
        List<Uri> used = new ArrayList<>();
        for (Uri uri : picked) {
            // A folder's grant covers its files; a file's only while that file is still chosen.
            boolean kept = DocumentsContract.isTreeUri(uri);
            for (Item item : chosen) kept |= item.uri.equals(uri);
            if (kept) used.add(uri);
        }
        put(role, chosen, used);
        save();
        release(resolver, before);
    }

    void clear(ContentResolver resolver) {
        List<Uri> before = new ArrayList<>();
        for (List<Uri> held : grants.values()) before.addAll(held);
        items.clear();
        grants.clear();
        save();
        release(resolver, before);
    }

    private void put(String role, List<Item> chosen, List<Uri> held) {
        if (chosen.isEmpty()) {
            items.remove(role);
            grants.remove(role);
        } else {
            items.put(role, Collections.unmodifiableList(new ArrayList<>(chosen)));
            grants.put(role, Collections.unmodifiableList(new ArrayList<>(held)));
        }
    }

    private void release(ContentResolver resolver, List<Uri> candidates) {
        for (Uri uri : candidates) {
            boolean used = false;
            for (List<Uri> held : grants.values()) used |= held.contains(uri);
            if (used) continue;
            try {
                resolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {
                // no grant was persisted for it
            }
        }
    }

    /** Roles the next run still reads whose files can no longer be opened. */
    List<String> unreadableRoles(Context context, InstallState state) {
        // With the code and the game data prepared, the remaining stages read no inputs.
        if (state.done("code") && state.done("romfs")) return new ArrayList<>();
        try (Opened opened = open(context, false, null)) {
            return new ArrayList<>(opened.lostRoles);
        }
    }

    /**
     * Opens every chosen file: by path where All files access reaches it, else by a descriptor
     * from its provider. The request names, per role, each file with its path or descriptor.
     */
    Opened open(Context context, boolean run, String[] stages) {
        JSONObject request = new JSONObject();
        JSONObject files = new JSONObject();
        List<ParcelFileDescriptor> descriptors = new ArrayList<>();
        List<String> unreadable = new ArrayList<>();
        List<String> lost = new ArrayList<>();
        int byPath = 0;
        try {
            for (String role : roles()) {
                JSONArray list = new JSONArray();
                for (Item item : get(role)) {
                    JSONObject file = new JSONObject().put("name", item.name).put("size", item.size);
                    File direct = FileAccess.directFile(context, item.uri, item.size);
                    ParcelFileDescriptor descriptor = direct != null ? null : descriptor(context, item.uri);
                    if (direct != null) {
                        file.put("path", direct.getPath());
                        byPath++;
                    } else if (descriptor != null) {
                        descriptors.add(descriptor);
                        file.put("fd", descriptor.getFd());
                    } else {
                        unreadable.add(item.name);
                        if (!lost.contains(role)) lost.add(role);
                        continue;
                    }
                    list.put(file);
                }
                files.put(role, list);
            }
            request.put("route", route).put("inputs", files);
            if (run) {
                request.put("gameDir", InstallState.gameDir(context).getPath())
                        .put("privateDir", context.getFilesDir().getPath())
                        // SetupService holds the game lock for the whole run.
                        .put("gameLockHeld", true);
                if (stages != null) request.put("stages", new JSONArray(Arrays.asList(stages)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new Opened(request, byPath, unreadable, lost, descriptors);
    }

    private static ParcelFileDescriptor descriptor(Context context, Uri uri) {
        try {
            return context.getContentResolver().openFileDescriptor(uri, "r");
        } catch (FileNotFoundException | RuntimeException e) {
            // gone, or the grant was taken back
            return null;
        }
    }

    /** The display name (the URI's last segment when the provider gives none) and size. */
    static Item describe(ContentResolver resolver, Uri uri) {
        String name = null;
        long size = -1;
        try (Cursor cursor = resolver.query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
                if (!cursor.isNull(1)) size = cursor.getLong(1);
            }
        } catch (RuntimeException ignored) {
            // a provider that refuses still leaves the URI's own name
        }
        return new Item(uri, name != null ? name : String.valueOf(uri.getLastPathSegment()), size);
    }

    /** The files of a picked folder that the role uses, in join order. */
    static List<Item> children(ContentResolver resolver, Uri tree, String role) {
        Uri listing = DocumentsContract.buildChildDocumentsUriUsingTree(tree,
                DocumentsContract.getTreeDocumentId(tree));
        List<Item> found = new ArrayList<>();
        try (Cursor cursor = resolver.query(listing, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_MIME_TYPE},
                null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(1);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(3))) continue;
                if ("exefs".equals(role) && !CODE.contains(name)) continue;
                found.add(new Item(DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0)),
                        name, cursor.isNull(2) ? -1 : cursor.getLong(2)));
            }
        } catch (RuntimeException ignored) {
            // an unreadable folder gives no files
        }
        sort(found);
        return found;
    }

    /** Split parts are named in order (romfs.bin.00, .01, …), so name order is the join order. */
    static void sort(List<Item> list) {
        list.sort(Comparator.comparing(item -> item.name));
    }

    /** Bytes of the files whose size is known. */
    static long total(List<Item> list) {
        long bytes = 0;
        for (Item item : list) bytes += Math.max(0, item.size);
        return bytes;
    }

    /** Keeps read access across restarts; the picker offered it as persistable. */
    static void keep(ContentResolver resolver, Uri uri) {
        try {
            resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
            // not persistable: access lasts for this session
        }
    }
}
