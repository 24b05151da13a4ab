/*
 * Boolean value with exactly two instances, TRUE and FALSE, handed out by of; because the
 * constructor is private, the identity comparison of Object.equals is enough.
 */
package com.brametra.fcl.types;

public class Bool extends AbstractObj {
  public static final Bool TRUE = new Bool(true);
  public static final Bool FALSE = new Bool(false);
  private final boolean value;

  private Bool(boolean value) {
    this.value = value;
  }

  public static Bool of(boolean b) {
    return b ? TRUE : FALSE;
  }

  @Override
  public boolean boolValue() {
    return value;
  }

  @Override
  public Object value() {
    return value;
  }

  @Override
  public String toString() {
    return Boolean.toString(value);
  }
}
