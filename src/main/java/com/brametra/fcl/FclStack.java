/*
 * Holds the interpreter's values in a list whose end is the top, and saves or loads the whole
 * stack as one JSON list value in a file named stack, the given name and .json.
 */
package com.brametra.fcl;

import com.brametra.fcl.types.Lst;
import com.brametra.fcl.types.Obj;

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

  /**
   * Throws EmptyStackException when empty; wzd relies on this to skip shuffles that need more
   * items.
   */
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

  /**
   * Counts from the top, so at(1) is the item under it; past the bottom it throws like pop.
   */
  public Obj at(int i) {
    if (i >= items.size()) {
      throw new EmptyStackException();
    }
    return items.get(items.size() - 1 - i);
  }

  /**
   * Bottom first; saved as one list value, in the form var.json keeps values.
   */
  List<Obj> items() {
    return items;
  }

  public void save(FileStore fileStore, String name) {
    fileStore.save(JsonSerializer.toJson(JsonSerializer.toJsonTree(new Lst(items))).getBytes(), fileName(name));
  }

  public void load(FileStore fileStore, String name) {
    Lst loaded = JsonSerializer.fromJson(fileStore.read(fileName(name)), Obj.class);
    // The loaded list replaces the current items.
    items.clear();
    items.addAll(loaded.value());
  }

  private static String fileName(String name) {
    return "stack" + name + ".json";
  }
}
