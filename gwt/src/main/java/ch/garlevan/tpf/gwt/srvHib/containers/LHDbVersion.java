/*
 * Serializable record of one integer id and three strings, starting at 0 and empty. Registered
 * with Hibernate by BaseHibernateUtil. It does not extend SysCols, so it has no audit columns.
 */
package ch.garlevan.tpf.gwt.srvHib.containers;

import java.io.Serializable;

/**
 * Versione corrente del DB
 */
public class LHDbVersion implements Serializable {

    private int version_id = 0;
    private String lic_version = "";
    private String lic_approved = "";
    private String plex_id = "";

    public int getVersion_id() {
        return version_id;
    }

    public void setVersion_id(int version_id) {
        this.version_id = version_id;
    }

    public String getLic_version() {
        return lic_version;
    }

    public void setLic_version(String lic_version) {
        this.lic_version = lic_version;
    }

    public String getLic_approved() {
        return lic_approved;
    }

    public void setLic_approved(String lic_approved) {
        this.lic_approved = lic_approved;
    }

    public String getPlex_id() {
        return plex_id;
    }

    public void setPlex_id(String plex_id) {
        this.plex_id = plex_id;
    }


}
