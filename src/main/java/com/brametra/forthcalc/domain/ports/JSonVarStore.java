/*
 * Keeps named interpreter variables in one JSON object file, keyed by variable name. Each save
 * reads the whole map, adds or replaces one entry and rewrites the file. load treats a missing
 * file as empty and logs any other read or parse failure before returning an empty map, so after a
 * failed read the next save writes a file holding only the new entry.
 */
package com.brametra.forthcalc.domain.ports;

import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.brametra.fcl.FileStore;
import com.brametra.fcl.JsonSerializer;
import com.brametra.fcl.types.Obj;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSonVarStore implements VarStore {

    /**
     * TypeToken keeps the generic Map<String, Obj> type, which a plain class literal would lose at
     * runtime.
     */
    private static final Type TYPE = new TypeToken<Map<String, Obj>>() {
    }.getType();

    private final FileStore fileStore;

    public JSonVarStore(FileStore fileStore) {
        this.fileStore = fileStore;
    }

    @Override
    public void save(String name, Obj value) {
        Map<String, Obj> map = load();
        map.put(name, value);
        JsonObject json = new JsonObject();
        for (Map.Entry<String, Obj> entry : map.entrySet()) {
            // Each value goes through the interpreter's own serializer, so Obj subtypes are
            // written the way JsonSerializer.fromJson expects to read them.
            json.add(entry.getKey(), JsonSerializer.toJsonTree(entry.getValue()));
        }
        fileStore.save(JsonSerializer.toJson(json).getBytes(), fileName());
    }

    @Override
    public Map<String, Obj> load() {
        try {
            return JsonSerializer.fromJson(fileStore.read(fileName()), TYPE);
        } catch (UncheckedFileNotFoundException ignore) {
        } catch (Exception ex) {
            Log.w("SC", "Error while loading variable", ex);
        }
        return new HashMap<>();
    }

    @Override
    public List<String> varNames() {
        // Sorted in natural String order, so names list alphabetically with capitals first.
        ArrayList<String> keys = new ArrayList<>(load().keySet());
        Collections.sort(keys);
        return keys;
    }

    @Override
    public void clear() {
        // Deletes the file, so the next load takes the missing-file path and returns an empty map.
        fileStore.delete(fileName());
    }

    private static String fileName() {
        return "var.json";
    }
}
