/*
 * Record of three strings, all starting empty, registered with Hibernate by BaseHibernateUtil; it
 * does not extend SysCols.
 */
package ch.garlevan.tpf.gwt.srvHib.containers;

public class LHLicense {

    private String id = "";
    private String ek = "";
    private String es = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEk() {
        return ek;
    }

    public void setEk(String ek) {
        this.ek = ek;
    }

    public String getEs() {
        return es;
    }

    public void setEs(String es) {
        this.es = es;
    }

}
