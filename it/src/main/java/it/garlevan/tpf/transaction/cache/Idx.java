/*
 * Composite key that wraps any number of values so a map can be keyed on several of them at once.
 * build copies the values into a private array and precomputes a hash. Equality compares the
 * arrays element by element, with nested arrays compared by content.
 */
package it.garlevan.tpf.transaction.cache;

import java.util.Arrays;

public class Idx {

    private final Object[] index;
    private final int hashCode;

    private Idx(Object... k) {        
        // The hash starts at Integer.MAX_VALUE and adds element hashes with int overflow, and null
        // elements add nothing. Since addition ignores order, (a,b) and (b,a) share a hash, but
        // equals still tells them apart.
        int xhash=Integer.MAX_VALUE;
        index=new Object[k.length];
        for (int i = 0; i < k.length; i++) {
            Object o=k[i];
            if (o!=null) xhash+=o.hashCode();
            index[i]=o;
        }
        this.hashCode=xhash;
    }

    public static Idx build(Object... k) {
        return new Idx(k);
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Idx other = (Idx) obj;
        // A cheap precheck. Keys with different cached hashes cannot be deep-equal, so deepEquals
        // is skipped for them.
        if (this.hashCode != other.hashCode) {
            return false;
        }
        return Arrays.deepEquals(this.index, other.index);
    }

    @Override
    public String toString() {
        StringBuilder sb=new StringBuilder();
        for(Object o : index) {
            // Null elements render as empty segments, e.g. build("a", null, 3) prints /a//3.
            sb.append("/").append((o==null?"":o.toString()));
        }
        return sb.toString();
    }
}
