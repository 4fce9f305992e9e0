/*
 * Wraps SharedPreferences in two layers. The static getters and putters take a file name and work
 * on that file directly; every engine caller shown passes commit true, so those writes reach disk
 * before returning. The singleton adds Gson JSON on top, always in FILE, for lists of access
 * points, places, campaigns and visits.
 */
package sdk.core.engine.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loplat.placeengine.PlengiResponse;
import com.loplat.placeengine.wifi.WifiType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Key-value storage over SharedPreferences. The statics work on any file name; the instance keeps
 * lists and places as JSON in the engine's own file.
 */
public class LocalStore {
    public static final String FILE = "engine_store";
    /**
     * Public so that tests can reset it; the next getInstance builds a new one.
     */
    public static LocalStore instance;

    private final Context context;
    private final Gson gson = new Gson();

    public static synchronized LocalStore getInstance(Context context) {
        if (instance == null) {
            // Holds the application context, so any context can be passed to getInstance.
            instance = new LocalStore(context.getApplicationContext());
        }
        return instance;
    }

    private LocalStore(Context context) {
        this.context = context;
    }

    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static void save(SharedPreferences.Editor editor, boolean commit) {
        if (commit) {
            // commit writes to disk before returning; apply updates memory now and writes in the
            // background.
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public static void putInt(Context context, String name, String key, int value, boolean commit) {
        save(prefs(context, name).edit().putInt(key, value), commit);
    }

    public static int getInt(Context context, String name, String key, int defValue) {
        return prefs(context, name).getInt(key, defValue);
    }

    public static void putString(Context context, String name, String key, String value, boolean commit) {
        save(prefs(context, name).edit().putString(key, value), commit);
    }

    public static String getString(Context context, String name, String key, String defValue) {
        return prefs(context, name).getString(key, defValue);
    }

    public static void putLong(Context context, String name, String key, long value, boolean commit) {
        save(prefs(context, name).edit().putLong(key, value), commit);
    }

    public static long getLong(Context context, String name, String key, long defValue) {
        return prefs(context, name).getLong(key, defValue);
    }

    /** Keeps the value as JSON under the name; null clears it. */
    public void write(String name, Object value) {
        // SharedPreferences treats a null string as a removal, so a later read gets the default,
        // and read returns null.
        putString(context, FILE, name, value == null ? null : gson.toJson(value), true);
    }

    /** The value kept under the name, or null. */
    public <T> T read(String name, Type type) {
        String json = getString(context, FILE, name, null);
        // The type must be a full generic Type, for example from a TypeToken, so that lists come
        // back with their element type.
        return json == null ? null : gson.<T>fromJson(json, type);
    }

    public void writeWifiList(String name, List<WifiType> list) {
        write(name, list);
    }

    public List<WifiType> readWifiList(String name) {
        List<WifiType> list = read(name, new TypeToken<List<WifiType>>() {}.getType());
        // A missing list comes back empty, never null, so callers can iterate over it straight
        // away.
        return list == null ? new ArrayList<WifiType>() : list;
    }

    public void writePlace(String name, PlengiResponse.Place place) {
        write(name, place);
    }

    public PlengiResponse.Place getCurrentPlace() {
        // Reads the key that PlaceStore.saveVisit clears; the result is null while no stay is
        // current.
        return read("places", PlengiResponse.Place.class);
    }
}
