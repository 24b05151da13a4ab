/*
 * Keys for the two stacks that StackMap creates and persists.
 */
package com.brametra.forthcalc.domain;

public enum StackType {

  MAIN,
  AUX
}
