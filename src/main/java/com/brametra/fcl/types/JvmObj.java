/*
 * Holds any Java object that a JVM call gives back. Its truth is whether that object is non-null,
 * and equality and hashing follow the wrapped object.
 */
package com.brametra.fcl.types;

import java.util.Objects;

/**
 * Wraps an object that a JVM call returned; jvm-null wraps Java's null.
 */
public class JvmObj extends AbstractObj {
  public static final JvmObj NULL = new JvmObj(null);
  private final Object value;

  public JvmObj(Object value) {
    this.value = value;
  }

  @Override
  public Object value() {
    return value;
  }

  @Override
  public boolean boolValue() {
    return value != null;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof JvmObj && Objects.equals(value, ((JvmObj) o).value);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(value);
  }

  @Override
  public String toString() {
    // NULL prints as jvm-null, the same text the interpreter reads as that constant.
    return value == null ? "jvm-null" : value.toString();
  }
}
