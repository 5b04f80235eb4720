package it.garlevan.tpf.common.containers.tuples;

import it.garlevan.tpf.Str;

/**
 * Tuple di coppie di Stringhe, normalizzate.
 *
 * L'utilita' e' semplificare il passaggio di coppie di chiavi di accesso (stringhe normalizzate)
 *
 */
public class TupS extends Tuple2<String,String> {

    /**
     * Both strings pass through Str.s before storage, so first and last always hold the normalized
     * form used as lookup keys.
     */
    public TupS(String A, String B) {
        super(Str.s(A), Str.s(B));
    }

    @Override
    public String toString() {
        return "TupS{" +
                "first=" + first +
                ", last=" + last +
                '}';
    }
}
