/*
 * Parses and rebuilds a hierarchical state path such as "A_B:2", where each underscore-separated
 * element is a label with an optional integer after its last colon. create splits the text into
 * StateTuple items, kept in order, and toString writes them back. getRegisteredName builds the
 * label-only prefix name for a given depth, with depth 0 named ROOT.
 */
package ch.garlevan.tpf.gwt.shared.containers;

import ch.garlevan.tpf.gwt.shared.GU;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * A state object, as used by the TemplatePageFramework.
 * 
 * The object's name is a list of states separated by "_", each of them
 * optionally followed by ":" and a numeric value.
 * 
 * There is a special state "ROOT"., which is implicitly assumed
 * to exist.
 */
public class TpfState implements IsSerializable {

    public static final String SEPARATORE_STATI = "_";
    public static final String SEPARATORE_ATTRIBUTI = ":";

    
    public static class StateTuple {
        public String label = "";
        public int value = 0;
        
        public static StateTuple create( String val) {
            StateTuple t = new StateTuple();
            // Only the final colon splits, so "A:B:3" gives label "A:B" and value 3; a non-numeric
            // tail becomes 0 through GU.cint.
            int c = val.lastIndexOf(SEPARATORE_ATTRIBUTI);
            if ( c > -1 ) {
                t.label = val.substring(0,c);
                t.value = GU.cint( val.substring(c+1));
            } else {
                t.label = val;
                t.value = 0;
            }
            return t;
        }

        @Override
        public String toString() {
            // A zero value is dropped, so "X:0" prints as "X".
            if (value != 0)
                return label + SEPARATORE_ATTRIBUTI + value;
            else
                return label;
            
        }
        
        
    } // end struct class.
    
    List<StateTuple> lST = new ArrayList(10);

    
    public void addElement( StateTuple st ) {
        lST.add(st);
    }

    public int getNElements() {
        return lST.size();
    }
    
    public StateTuple getTuple( int index ) {
        return lST.get(index);
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for ( StateTuple st : lST ) {            
            sb.append( st.toString() );
            // Each element is followed by the separator, giving "A_B:2_"; create accepts this
            // because split discards trailing empty strings.
            sb.append( SEPARATORE_STATI);
        }
        return sb.toString();
    }
    
    public static TpfState create( String s ) {
        TpfState O = new TpfState();
        String [] sElems = s.split(TpfState.SEPARATORE_STATI);
        for ( String elem : sElems ) {
            O.addElement( StateTuple.create(elem) );
        }
        return O;
    }

    public String getRegisteredName(int i) {
        // Only labels are joined and values are skipped: for tuples A:1 then B:2, i=2 yields
        // "A_B". An i above the element count throws.
        if ( i == 0 ) return "ROOT";
        StringBuilder sb = new StringBuilder();
        for (int j=0; j < i; j++) {
            if ( j > 0) {
                sb.append("_");
            }
            sb.append( lST.get(j).label);
            
        }
        return sb.toString();
    }
    
}
