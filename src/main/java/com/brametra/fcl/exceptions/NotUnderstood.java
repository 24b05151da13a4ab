/*
 * Error for an unknown word; its message names the word, as FclTest checks.
 */
package com.brametra.fcl.exceptions;

public class NotUnderstood extends FclException {
  public NotUnderstood(String message) {
    super(message);
  }
}
