/*
 * Callback by which the word list reports a definition edited but not yet saved.
 */
package com.brametra.forthcalc;

import com.brametra.forthcalc.domain.Definition;

public interface WordSelectListener {
	void onWordDirty(Definition definition);
}
