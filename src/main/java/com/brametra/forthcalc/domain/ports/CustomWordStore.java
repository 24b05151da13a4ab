/*
 * Persists custom word definitions, one JSON file per definition named by its id, and compiles
 * them into the Fcl interpreter. loadInto first declares every name as deferred, so a body can
 * refer to any other custom word whatever order the files come in. It then compiles each body and
 * binds the deferred name to it. A definition that fails is removed from the interpreter and
 * reported to the transcript while the others still load, and the full parsed list is returned.
 */
package com.brametra.forthcalc.domain.ports;

import android.util.Log;

import com.brametra.fcl.Fcl;
import com.brametra.fcl.FileStore;
import com.brametra.fcl.exceptions.FclException;
import com.brametra.forthcalc.NotifyingTranscript;
import com.brametra.forthcalc.domain.Definition;

import java.util.ArrayList;
import java.util.List;

public class CustomWordStore {
    private static final String PREFIX = "def_";

    /**
     * Limits listing to definition files, leaving other files in the same store alone.
     */
    private final FileStore.Predicate<String> IS_DEF = fileName -> fileName.startsWith(PREFIX);
    private final FileStore fileStore;

    public CustomWordStore(FileStore fileStore) {
        this.fileStore = fileStore;
    }

    /**
     * Reads and parses every definition file on each call, so the order follows the file listing
     * and a file that fails to parse throws out of this method.
     */
    public List<Definition> list() {
        List<Definition> list = new ArrayList<>();
        List<String> definitionFiles = fileStore.list(IS_DEF);
        for (String name : definitionFiles) {
            PersistedDefinition pojo = PersistedDefinition.fromJson(fileStore.read(name));
            list.add(Definition.with()
                    .id(pojo.id).name(pojo.name).body(pojo.body).arity(pojo.arity).note(pojo.note)
                    .category(Definition.Category.CUSTOM).build());
        }
        return list;
    }

    /**
     * Trims the name and body before saving; the id and note are stored unchanged.
     */
    public void save(Definition def) {
        PersistedDefinition definition = new PersistedDefinition(
                def.id(), def.name().trim(),
                def.arity(), def.body().trim(), def.note());
        fileStore.save(definition.toJson().getBytes(), fileName(def));
    }

    public void delete(Definition definition) {
        fileStore.delete(fileName(definition));
    }

    /**
     * A definition with id 7 is stored as def_7.json, so renaming a word keeps the same file.
     */
    private static String fileName(Definition defn) {
        return PREFIX + defn.id() + ".json";
    }

    public List<Definition> loadInto(Fcl fcl, NotifyingTranscript transcript) {
        // Called before the try, so a failure reading or parsing a file escapes loadInto and is
        // not reported to the transcript.
        List<Definition> defList = list();
        try {
            // Every name must be deferred before any body is compiled so bodies can call custom
            // words defined in later files.
            for (Definition def : defList) {
                fcl.eval("defer: " + def.name());
            }
            for (Definition def : defList) {
                try {
                    // Each body is compiled under its implName and the deferred name pointed at
                    // it. A failing one is removed and reported, and the rest still load.
                    fcl.eval(": " + def.implName() + " " + def.bodyWithSemi());
                    fcl.eval(String.format("` %s is: %s", def.implName(), def.name()));
                } catch (FclException ex) {
                    Log.w("SC", "Fcl exception while loading. " + ex.getMessage());
                    resetAndRemoveProblematic(fcl, def);
                    transcript.showError("Cannot load: " + def.name() + ". " + ex.getMessage());
                } catch (Exception ex) {
                    Log.e("SC", "Internal error:", ex);
                    resetAndRemoveProblematic(fcl, def);
                    transcript.showError("Cannot load: " + def.name() + ". " + ex.getMessage());
                }
            }
        } catch (Exception ex) {
            fcl.reset();
            Log.w("SC", "Error while loading custom words: " + ex.getMessage());
            transcript.showError("Error while loading custom words: " + ex.getMessage());
        }
        return defList;
    }

    /**
     * Runs inside a catch block in loadInto, so if the delete fails here the exception reaches the
     * outer catch and the remaining definitions are not loaded.
     */
    private void resetAndRemoveProblematic(Fcl fcl, Definition def) {
        fcl.reset();
        // Remove the word that we deferred
        fcl.eval(String.format("'%s' delword", def.name()));
    }

    /**
     * The definition's own id is skipped, so keeping a word's current name is not a collision;
     * names are compared exactly, with case.
     */
    public boolean checkForCollision(Definition selfDefn, String candidate) {
        for (Definition defn : list()) {
            if (defn.name().equals(candidate) && !defn.id().equals(selfDefn.id())) {
                return true;
            }
        }
        return false;
    }
}
