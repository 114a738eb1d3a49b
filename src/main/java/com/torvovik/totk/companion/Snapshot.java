package com.torvovik.totk.companion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One page snapshot from the game, as CompanionNative.snapshot returns it. */
final class Snapshot {
    static final int SCHEMA = 1;
    /** Pouch keys in the order of the inventory tabs; bows also hold the arrows. */
    static final String[] CATEGORIES =
        {"weapons", "bows", "shields", "armor", "materials", "food", "devices", "keyItems"};
    private static final String[] AXES = {"x", "y", "z"};

    final JSONObject root;
    final JSONObject player;
    final String status;
    final long seq;

    private Snapshot(JSONObject root) {
        this.root = root;
        player = object(root, "player");
        status = root.optString("status", "waiting");
        seq = root.optLong("seq", -1);
    }

    /** Placeholder until the first read: never "ready", so the view shows loading. */
    static Snapshot waiting() {
        return new Snapshot(new JSONObject());
    }

    /** Throws on text that is not a snapshot of the known schema. */
    static Snapshot parse(String text) throws JSONException {
        if (text == null) throw new JSONException("no snapshot");
        JSONObject root = new JSONObject(text);
        if (root.optInt("schema", -1) != SCHEMA) throw new JSONException("schema " + root.opt("schema"));
        return new Snapshot(root);
    }

    /** Never null: an empty object for a null parent, a missing key or another type. */
    static JSONObject object(JSONObject parent, String key) {
        JSONObject value = parent == null ? null : parent.optJSONObject(key);
        return value != null ? value : new JSONObject();
    }

    static JSONArray array(JSONObject parent, String key) {
        JSONArray value = parent == null ? null : parent.optJSONArray(key);
        return value != null ? value : new JSONArray();
    }

    /** Player position on axis 0=x, 1=y, 2=z; NaN when unknown. */
    double coordinate(int axis) {
        return player.isNull(AXES[axis]) ? Double.NaN : player.optDouble(AXES[axis], Double.NaN);
    }

    /** The items of one inventory tab; the bows tab lists the bows, then the arrows. */
    JSONArray items(int category) {
        JSONObject pouch = object(root, "pouch");
        JSONArray items = array(pouch, CATEGORIES[category]);
        if (category != 1) return items;
        JSONArray joined = new JSONArray();
        JSONArray arrows = array(pouch, "arrows");
        for (int i = 0; i < items.length(); i++) joined.put(items.opt(i));
        for (int i = 0; i < arrows.length(); i++) joined.put(arrows.opt(i));
        return joined;
    }

    /** The pouch key of the item at index in items(category). */
    String itemCategory(int category, int index) {
        if (category == 1 && index >= array(object(root, "pouch"), "bows").length()) return "arrows";
        return CATEGORIES[category];
    }
}
