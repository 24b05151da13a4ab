/*
 * Declares a comparable wrapper that exposes a value as boolean, int, long, double, Object, Num,
 * Str or Bool.
 */
package com.brametra.fcl.types;

/**
 * Wrapper interface for Java types.
 */
public interface Obj extends Comparable<Obj> {

  boolean boolValue();

  int intValue();

  long longValue();

  double doubleValue();

  Object value();

  Object unwrap();

  Num asNum();

  Str asStr();

  Bool iterable();

}
