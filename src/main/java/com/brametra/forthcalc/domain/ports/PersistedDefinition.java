/*
 * JSON form of a custom definition: Gson maps the public fields by name, so renaming a field
 * changes the file format and stops existing files from loading that value.
 */
package com.brametra.forthcalc.domain.ports;

import com.google.gson.Gson;

public class PersistedDefinition {
    private static final Gson GSON = new Gson();

    public final String id;
    public final String name;
    public final int arity;
    public final String body;
    public final String note;

    public static PersistedDefinition fromJson(String json) {
        return GSON.fromJson(json, PersistedDefinition.class);
    }

    public PersistedDefinition(String id, String name, int arity, String body, String note) {
        this.id = id;
        this.name = name;
        this.arity = arity;
        this.body = body;
        this.note = note;
    }

    public String toJson() {
        return GSON.toJson(this);
    }
}
