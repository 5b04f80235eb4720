/*
 * Holds one int, 0 unless given, that callers change in place through add, sub and set and read
 * through intValue.
 */
package it.garlevan.tpf.common.containers;

import java.io.Serializable;

public class LMuInteger implements Serializable {

    int v = 0;
    public LMuInteger() {}

    public LMuInteger( int i ) {
        v = i;
    }

    public final void add(int i) {
        v += i;
    }

    public final void sub(int i) {
        v -= i;
    }

    public final void set(int i) {
        v = i;
    }

    public final int intValue() {
        return v;
    }

}
