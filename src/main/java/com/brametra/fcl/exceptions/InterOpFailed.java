/*
 * Error for a failed JVM call, such as an unknown class or a call on jvm-null.
 */
package com.brametra.fcl.exceptions;

public class InterOpFailed extends FclException {
  public InterOpFailed(String message) {
    super(message);
  }
}
