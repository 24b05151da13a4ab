/*
 * String value. value() is the raw text and toString wraps it in single quotes, so a b prints as
 * 'a b'. It compares only with another Str, through String.compareTo.
 */
package com.brametra.fcl.types;

public class Str extends AbstractObj {
  private final String value;

  public Str(String value) {
    this.value = value;
  }

  @Override
  public String value() {
    return value;
  }

  @Override
  public Str asStr() {
    return this;
  }

  @Override
  public Bool iterable() {
    return Bool.TRUE;
  }

  @Override
  public int compareTo(Obj other) {
    return other instanceof Str ? value.compareTo(((Str) other).value) : super.compareTo(other);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Str && value.equals(((Str) o).value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return "'" + value + "'";
  }
}
