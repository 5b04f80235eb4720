/*
 * Compares two lists by equals. diff copies both and moves each old element that is also in the
 * new copy to retained, removing one occurrence from that copy. Old elements not found go to
 * removed, and whatever remains of the new copy becomes added. For example, old [a,b] and new
 * [b,c] give retained [b], removed [a] and added [c].
 */
package ch.garlevan.app.wombat.tools;

import java.util.ArrayList;
import java.util.List;

public class ListDiffer<T> {
    
    public List<T> newList = null;
    public List<T> oldList = null;
    public List<T> added = null;
    public List<T> removed = null;
    public List<T> retained = null;
    
    public void diff( List<T> oldList, List<T> newList ) {
        this.newList = new ArrayList<T>( newList );
        this.oldList = new ArrayList<T>( oldList );
        
        added = new ArrayList<T>();
        removed = new ArrayList<T>();
        retained = new ArrayList<T>();
        
        for( T t : this.oldList ) {
            if( this.newList.contains(t) ) {
                // Non deleted or added.
                retained.add(t);
                // Removing one occurrence handles duplicates: old [a,a] with new [a] gives
                // retained [a] and removed [a].
                this.newList.remove(t);
            } else {
                // Deleted from new list
                removed.add(t);
            }
        }
        
        // All other items from the new list are new :)
        added = this.newList;
    }
}
