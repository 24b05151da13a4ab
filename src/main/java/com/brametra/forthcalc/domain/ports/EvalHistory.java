/*
 * Keeps the evaluation history in one JSON file as a string array. save stores only the given
 * text, as a one-element array that replaces the previous file. load returns an empty array if the
 * file is missing or cannot be read.
 */
package com.brametra.forthcalc.domain.ports;

import android.util.Log;

import com.google.gson.Gson;
import com.brametra.fcl.FileStore;

public class EvalHistory {

    private final FileStore fileStore;
    private static final Gson gson = new Gson();

    public EvalHistory(FileStore fileStore) {
        this.fileStore = fileStore;
    }

    public void save(String text) {
        String json = gson.toJson(new String[]{text});
        fileStore.save(json.getBytes(), fileName());
    }

    public String[] load() {
        try {
            return gson.fromJson(fileStore.read(fileName()), String[].class);
        } catch (Exception ex) {
            Log.w("SC", "Error while loading eval history", ex);
            return new String[0];
        }
    }

    private static String fileName() {
        return "evh.json";
    }
}
