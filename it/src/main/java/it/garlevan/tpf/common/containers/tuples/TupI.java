/*
 * Pairs two Integers through Tuple2; toString prints them labelled as first and last.
 */
package it.garlevan.tpf.common.containers.tuples;

public class TupI extends Tuple2<Integer,Integer>  {

    public TupI(Integer first, Integer second) {
        super(first, second);
    }

    @Override
    public String toString() {
        return "TupI{" +
                "first=" + first +
                ", last=" + last +
                '}';
    }
}
