/*
 * Error raised when evaluation is stopped by the abort word, as FclTest expects.
 */
package com.brametra.fcl.exceptions;

public class Aborted extends FclException {
  public Aborted(String message) {
    super(message);
  }
}
