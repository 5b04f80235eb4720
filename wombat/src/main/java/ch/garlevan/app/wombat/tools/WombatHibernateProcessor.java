/*
 * Ties the base processor to the shared factory from WombatHibUtils.getSessionFactory, and checks
 * security by passing the controller type and an empty string to doAssertSecurityKey.
 */
package ch.garlevan.app.wombat.tools;

import ch.garlevan.tpf.gwt.srv.servlets.ControllerType;
import ch.garlevan.tpf.gwt.srvHib.processors.Hibernate_BaseProcessor;

import org.hibernate.SessionFactory;

public abstract class WombatHibernateProcessor extends Hibernate_BaseProcessor {

    @Override
    public SessionFactory getSessionFactory() {
        return WombatHibUtils.getSessionFactory();
    }

    @Override
    public void assertSecurityContext(ControllerType ct) throws Exception {
        doAssertSecurityKey(ct, "");
    }


}
