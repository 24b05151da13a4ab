/*
 * Copies both stacks out of a StackMap into lists and later writes them back. of reads each
 * FclStack from index size - 1 down to 0, so a list starts with the item at the highest index.
 * restore pushes the list in that order, so each item returns to its former index. The lists are
 * package-private so TimeMachine can store them.
 */
package com.brametra.forthcalc.domain.timemachine;

import com.brametra.fcl.FclStack;
import com.brametra.fcl.types.Obj;
import com.brametra.forthcalc.domain.StackMap;
import com.brametra.forthcalc.domain.StackType;

import java.util.ArrayList;
import java.util.List;

/**
 * A snapshot of both stacks, bottom item first.
 */
public class StackMemento {
  final List<Obj> main;
  final List<Obj> aux;

  StackMemento(List<Obj> main, List<Obj> aux) {
    this.main = main;
    this.aux = aux;
  }

  public static StackMemento of(StackMap stacks) {
    return new StackMemento(items(stacks.get(StackType.MAIN)), items(stacks.get(StackType.AUX)));
  }

  private static List<Obj> items(FclStack stack) {
    List<Obj> items = new ArrayList<>();
    for (int i = stack.size() - 1; i >= 0; i--) {
      items.add(stack.at(i));
    }
    return items;
  }

  /**
   * Puts the snapshot back into the same stack objects.
   */
  void restore(StackMap stacks) {
    restore(stacks.get(StackType.MAIN), main);
    restore(stacks.get(StackType.AUX), aux);
  }

  private static void restore(FclStack stack, List<Obj> items) {
    stack.clean();
    for (Obj each : items) {
      stack.push(each);
    }
  }
}
