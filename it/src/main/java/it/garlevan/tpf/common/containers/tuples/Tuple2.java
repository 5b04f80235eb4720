/*
 * Holds two values in final public fields, accepts nulls, and prints both in toString.
 */
package it.garlevan.tpf.common.containers.tuples;

/**
 * Pair of two values, kept as given.
 */
public class Tuple2<A, B> {

    public final A first;
    public final B last;

    public Tuple2(A first, B last) {
        this.first = first;
        this.last = last;
    }

    @Override
    public String toString() {
        return "Tuple2{" + "first=" + first + ", last=" + last + '}';
    }
}
