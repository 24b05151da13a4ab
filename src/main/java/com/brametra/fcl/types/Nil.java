/*
 * The single nil value: false as a boolean, null as its value and its unwrap result, and printed
 * as nil.
 */
package com.brametra.fcl.types;

public class Nil extends AbstractObj {
  public static final Nil INSTANCE = new Nil();

  private Nil() {
  }

  @Override
  public boolean boolValue() {
    return false;
  }

  @Override
  public Object value() {
    return null;
  }

  @Override
  public String toString() {
    return "nil";
  }
}
