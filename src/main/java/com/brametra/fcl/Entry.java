package com.brametra.fcl;

import com.brametra.fcl.types.AbstractObj;
import com.brametra.fcl.types.Word;

/**
 * A dictionary entry. A word is a value too: tick pushes it and execute runs it.
 */
public abstract class Entry extends AbstractObj implements Word {
  private final String name;
  private boolean immediate;
  private boolean visible = true;
  private Word predicate;

  protected Entry(String name) {
    this.name = name;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public void immediate(boolean b) {
    immediate = b;
  }

  @Override
  public boolean immediate() {
    return immediate;
  }

  @Override
  public void visible(boolean b) {
    visible = b;
  }

  public boolean visible() {
    return visible;
  }

  /**
   * A word with a predicate matches only while running the predicate leaves a true value.
   */
  @Override
  public void predicate(Word word) {
    predicate = word;
  }

  @Override
  public boolean match(String word, Fcl fcl) {
    return visible && name.equals(word) && (predicate == null || fcl.test(predicate));
  }

  @Override
  public Object value() {
    return this;
  }

  @Override
  public String toString() {
    return "` " + name;
  }
}
