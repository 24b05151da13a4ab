/*
 * Callback for stack changes; NONE ignores them.
 */
package com.brametra.forthcalc;

public interface StackListener {
    StackListener NONE = () -> {};

    void stackChanged();
}
