package ch.garlevan.tpf.gwt.srvHib;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Our singleton-used-like-static configuration object
 */
public class HibernateUtil extends BaseHibernateUtil {

    public HibernateUtil() {
        super();
    }


    @Override
    public void setupLocalConfiguration(Configuration cx) {
        // No local configuration to add
    }


    /**
     * access the (maybe shared) session factory.
     *
     * @return
     */
    public static SessionFactory getSessionFactory() {
        // A new instance on each call is cheap, because the factory it returns is static and
        // shared.
        BaseHibernateUtil hu = new HibernateUtil();
        return hu.getStaticInstance();
    }
}
