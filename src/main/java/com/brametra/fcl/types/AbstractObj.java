/*
 * Gives every value type defaults that refuse what the type cannot do. intValue, longValue and
 * doubleValue go through asNum, which throws here, and unwrap returns value().
 */
package com.brametra.fcl.types;

import com.brametra.fcl.exceptions.TypeMismatched;

/**
 * Conversions that a value does not support raise TypeMismatched; each type overrides its own.
 */
public abstract class AbstractObj implements Obj {

  /**
   * Returns the exception instead of throwing it, so callers write throw mismatch(...); for a Str
   * holding a, the message reads Expected a number but got 'a'.
   */
  protected TypeMismatched mismatch(String expected) {
    return new TypeMismatched("Expected " + expected + " but got " + this);
  }

  @Override
  public boolean boolValue() {
    throw mismatch("a boolean");
  }

  @Override
  public int intValue() {
    return asNum().intValue();
  }

  @Override
  public long longValue() {
    return asNum().longValue();
  }

  @Override
  public double doubleValue() {
    return asNum().doubleValue();
  }

  @Override
  public Object unwrap() {
    return value();
  }

  @Override
  public Num asNum() {
    throw mismatch("a number");
  }

  @Override
  public Str asStr() {
    throw mismatch("a string");
  }

  @Override
  public Bool iterable() {
    return Bool.FALSE;
  }

  @Override
  public int compareTo(Obj other) {
    throw new TypeMismatched("Cannot compare " + this + " with " + other);
  }
}
