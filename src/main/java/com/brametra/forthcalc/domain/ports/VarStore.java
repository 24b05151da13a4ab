/*
 * Storage for named Obj values: save one, load all, list names, or clear them all.
 */
package com.brametra.forthcalc.domain.ports;

import com.brametra.fcl.types.Obj;

import java.util.List;
import java.util.Map;

public interface VarStore {

    void save(String name, Obj value);

    Map<String, Obj> load();
    List<String> varNames();

    void clear();

}
