/*
 * List value holding the given list as passed, without copying. Equality is ordered, element by
 * element, and unwrap turns it recursively into a new list of plain Java objects.
 */
package com.brametra.fcl.types;

import java.util.ArrayList;
import java.util.List;

public class Lst extends AbstractObj {
  private final List<Obj> items;

  public Lst(List<Obj> items) {
    this.items = items;
  }

  @Override
  public List<Obj> value() {
    return items;
  }

  @Override
  public Object unwrap() {
    List<Object> result = new ArrayList<>();
    for (Obj each : items) {
      result.add(each.unwrap());
    }
    return result;
  }

  @Override
  public Bool iterable() {
    return Bool.TRUE;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Lst && items.equals(((Lst) o).items);
  }

  @Override
  public int hashCode() {
    return items.hashCode();
  }

  @Override
  public String toString() {
    // Prints nested lists as [ 1 [ 2 3 ] ] and an empty list as [ ].
    StringBuilder s = new StringBuilder("[");
    for (Obj each : items) {
      s.append(' ').append(each);
    }
    return s.append(" ]").toString();
  }
}
