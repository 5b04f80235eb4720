/*
 * A combo recipe whose entries come from an HQL query that builds ComboEntry objects directly in
 * its select clause.
 */
package ch.garlevan.app.wombat.ui.svr.combo;

import ch.garlevan.tpf.gwt.shared.containers.ComboEntry;

import java.util.List;

import org.hibernate.Query;

public class ComboFromDB extends ComboRecipe {

    public static ComboFromDB build(String hqlTail) {
        ComboFromDB cfd = new ComboFromDB();
        // With this prefix the tail only needs the constructor arguments, the FROM clause and any
        // ORDER BY.
        cfd.setHql("select new ch.garlevan.tpf.gwt.shared.containers.ComboEntry " + hqlTail);
        return cfd;
    }
    String hql = "";

    public ComboFromDB() {
    }

    public void setHql(String hql) {
        this.hql = hql;
    }

    @Override
    public List<ComboEntry> fetchCombo() {
        // hibSession must be bound first; if it is still null this line throws
        // NullPointerException.
        Query q = hibSession.createQuery(hql);
        return q.list();
    }
}
