/*
 * Map value that keeps the given map as passed, without copying, so later changes to that map show
 * through.
 */
package com.brametra.fcl.types;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map, written #[ key value ... ]#; keys keep their insertion order.
 */
public class Dic extends AbstractObj {
  private final Map<Obj, Obj> entries;

  public Dic(Map<Obj, Obj> entries) {
    this.entries = entries;
  }

  @Override
  public Map<Obj, Obj> value() {
    return entries;
  }

  @Override
  public Object unwrap() {
    // Converts keys and values recursively to plain Java objects and keeps the entry order in a
    // new LinkedHashMap.
    Map<Object, Object> result = new LinkedHashMap<>();
    for (Map.Entry<Obj, Obj> e : entries.entrySet()) {
      result.put(e.getKey().unwrap(), e.getValue().unwrap());
    }
    return result;
  }

  @Override
  public Bool iterable() {
    return Bool.TRUE;
  }

  @Override
  public boolean equals(Object o) {
    // Map.equals ignores order, so two maps with the same entries in a different order are equal.
    return o instanceof Dic && entries.equals(((Dic) o).entries);
  }

  @Override
  public int hashCode() {
    return entries.hashCode();
  }

  @Override
  public String toString() {
    // An empty map prints as #[ ]#.
    StringBuilder s = new StringBuilder("#[");
    for (Map.Entry<Obj, Obj> e : entries.entrySet()) {
      s.append(' ').append(e.getKey()).append(' ').append(e.getValue());
    }
    return s.append(" ]#").toString();
  }
}
