package com.brametra.fcl;

import com.brametra.fcl.types.Obj;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;

/**
 * The data stack. at(0) is the top.
 */
public class FclStack {
  private final List<Obj> items = new ArrayList<>();

  public void push(Obj obj) {
    items.add(obj);
  }

  public Obj pop() {
    if (items.isEmpty()) {
      throw new EmptyStackException();
    }
    return items.remove(items.size() - 1);
  }

  public Obj peek() {
    if (items.isEmpty()) {
      throw new EmptyStackException();
    }
    return items.get(items.size() - 1);
  }

  public boolean empty() {
    return items.isEmpty();
  }

  public void clean() {
    items.clear();
  }

  public int size() {
    return items.size();
  }

  public Obj at(int i) {
    if (i >= items.size()) {
      throw new EmptyStackException();
    }
    return items.get(items.size() - 1 - i);
  }

  /**
   * Bottom first, as a list: stack values of the same form as var.json's.
   */
  List<Obj> items() {
    return items;
  }

  public void save(FileStore fileStore, String name) {
    JsonArray json = new JsonArray();
    for (Obj each : items) {
      json.add(JsonSerializer.toJsonTree(each));
    }
    fileStore.save(JsonSerializer.toJson(json).getBytes(), fileName(name));
  }

  public void load(FileStore fileStore, String name) {
    List<Obj> loaded = JsonSerializer.fromJson(fileStore.read(fileName(name)),
        new TypeToken<List<Obj>>() {}.getType());
    items.clear();
    items.addAll(loaded);
  }

  private static String fileName(String name) {
    return "stack" + name + ".json";
  }
}
