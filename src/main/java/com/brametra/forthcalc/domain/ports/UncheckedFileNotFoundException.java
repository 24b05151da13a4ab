/*
 * Unchecked wrapper that marks a missing file apart from other I/O failures.
 */
package com.brametra.forthcalc.domain.ports;

import java.io.FileNotFoundException;

public class UncheckedFileNotFoundException extends RuntimeException {
    public UncheckedFileNotFoundException(FileNotFoundException e) {
        super(e);
    }
}
