package it.garlevan.tpf.common.containers.tuples;

import it.garlevan.tpf.Str;

/**
 * Tuple di coppie del tipo String,Integer. L'elemento <b>first</b> e' una stringa
 * normalizzata, l'elemento <b>last</b> e' intero.
 */
public class TupSI extends Tuple2<String,Integer> {
    /**
     * The second argument arrives as text and is parsed by Integer.valueOf, which throws
     * NumberFormatException on null or non-numeric input, e.g. "12a".
     */
    public TupSI(String first, String last) {
        super(Str.s(first),Integer.valueOf(last));
    }

    @Override
    public String toString() {
        return "TupSI{" +
                "first=" + first +
                ", last=" + last +
                '}';
    }
}
