package com.brametra.fcl.exceptions;

/**
 * Base of the interpreter's errors. Unchecked, so words can raise them from anywhere.
 */
public class FclException extends RuntimeException {
  public FclException(String message) {
    super(message);
  }
}
