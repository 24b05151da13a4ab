/*
 * Extends that wrapper with a named definition that can be marked immediate or visible, entered,
 * and matched against a word.
 */
package com.brametra.fcl.types;

import com.brametra.fcl.Fcl;

/**
 * Word definitions.
 */
public interface Word extends Obj {

  String name();

  void immediate(boolean b);

  boolean immediate();

  void visible(boolean b);

  void predicate(Word word);

  void enter();

  boolean match(String word, Fcl fcl);
}
