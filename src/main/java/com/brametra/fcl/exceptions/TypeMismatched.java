/*
 * Error for a value of the wrong type, raised through AbstractObj.mismatch and its compareTo.
 */
package com.brametra.fcl.exceptions;

public class TypeMismatched extends FclException {
  public TypeMismatched(String message) {
    super(message);
  }
}
