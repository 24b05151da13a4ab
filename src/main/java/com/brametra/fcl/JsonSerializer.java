/*
 * Converts interpreter values to and from Gson trees in a tagged form, so each value's type
 * survives a round trip. toJsonTree walks a value recursively into a JsonElement, and toJson
 * writes any tree as text. fromJson parses text into a requested type. Whenever that type is Obj
 * or holds Obj values, the Gson instance built here sends each such value through fromTree, which
 * reverses toJsonTree. A value written by the fallback branch reads back as a Str.
 */
package com.brametra.fcl;

import com.brametra.fcl.types.Bool;
import com.brametra.fcl.types.Dic;
import com.brametra.fcl.types.Lst;
import com.brametra.fcl.types.Nil;
import com.brametra.fcl.types.Num;
import com.brametra.fcl.types.Obj;
import com.brametra.fcl.types.Str;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes each value as a one-key object whose key names its type: {"int":1}, {"dec":1.5},
 * {"str":"a"}, {"bool":true}, {"nil":null}, {"list":[...]}, {"map":[[k,v],...]}. Other values
 * (JVM objects, words) are kept as their text.
 */
public class JsonSerializer {
  /**
   * serializeNulls keeps the key in {"nil":null} when the tree is written; without it the object
   * would print as {} and fromTree would find no entry. The adapter covers the whole Obj
   * hierarchy, so a request for Obj, or for a Map<String, Obj> as in FclTest, is parsed by
   * fromTree.
   */
  private static final Gson GSON = new GsonBuilder()
      .serializeNulls()
      .registerTypeHierarchyAdapter(Obj.class, (JsonDeserializer<Obj>) (json, type, ctx) -> fromTree(json))
      .create();

  public static JsonElement toJsonTree(Obj obj) {
    JsonObject json = new JsonObject();
    if (obj instanceof Num) {
      Num num = (Num) obj;
      if (num.isInteger()) {
        json.addProperty("int", num.longValue());
      } else {
        // Decimals go out as their toString text rather than a JSON number, so NaN and the
        // infinities, which JSON numbers cannot hold, come back through Num.parse.
        json.addProperty("dec", num.toString());
      }
    } else if (obj instanceof Str) {
      json.addProperty("str", ((Str) obj).value());
    } else if (obj instanceof Bool) {
      json.addProperty("bool", obj.boolValue());
    } else if (obj instanceof Nil) {
      json.add("nil", null);
    } else if (obj instanceof Lst) {
      JsonArray items = new JsonArray();
      for (Obj each : ((Lst) obj).value()) {
        items.add(toJsonTree(each));
      }
      json.add("list", items);
    } else if (obj instanceof Dic) {
      // Keys can be values of any type, not only strings, so a map becomes an array of [key,
      // value] pairs in the map's iteration order.
      JsonArray entries = new JsonArray();
      for (Map.Entry<Obj, Obj> e : ((Dic) obj).value().entrySet()) {
        JsonArray pair = new JsonArray();
        pair.add(toJsonTree(e.getKey()));
        pair.add(toJsonTree(e.getValue()));
        entries.add(pair);
      }
      json.add("map", entries);
    } else {
      json.addProperty("str", String.valueOf(obj));
    }
    return json;
  }

  public static String toJson(JsonElement json) {
    return GSON.toJson(json);
  }

  public static <T> T fromJson(String json, Type type) {
    return GSON.fromJson(json, type);
  }

  private static Obj fromTree(JsonElement json) {
    // Only the first entry of the object is read; an empty object makes next() throw
    // NoSuchElementException.
    Map.Entry<String, JsonElement> e = json.getAsJsonObject().entrySet().iterator().next();
    JsonElement v = e.getValue();
    switch (e.getKey()) {
      case "int":
        return Num.of(v.getAsLong());
      case "dec":
        return Num.parse(v.getAsString());
      case "str":
        return new Str(v.getAsString());
      case "bool":
        return Bool.of(v.getAsBoolean());
      case "nil":
        return Nil.INSTANCE;
      case "list":
        List<Obj> items = new ArrayList<>();
        for (JsonElement each : v.getAsJsonArray()) {
          items.add(fromTree(each));
        }
        return new Lst(items);
      case "map":
        Map<Obj, Obj> entries = new LinkedHashMap<>();
        for (JsonElement pair : v.getAsJsonArray()) {
          entries.put(fromTree(pair.getAsJsonArray().get(0)), fromTree(pair.getAsJsonArray().get(1)));
        }
        return new Dic(entries);
      default:
        throw new JsonParseException("Unknown value type: " + e.getKey());
    }
  }
}
