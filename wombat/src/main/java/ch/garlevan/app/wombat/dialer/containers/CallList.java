/*
 * Represents a named call list with a hidden flag and a security key, plus the inherited SysCols
 * data. build creates one stamped with the current creation date. asDTO copies it into a
 * CallListDto for the UI layer.
 */
package ch.garlevan.app.wombat.dialer.containers;

import ch.garlevan.app.wombat.ui.shared.dto.CallListDto;
import ch.garlevan.app.wombat.ui.shared.dto.KeyProtected;
import ch.garlevan.app.wombat.ui.svr.KeySecurity;
import ch.garlevan.tpf.gwt.srvHib.containers.SysCols;

import java.util.Date;

public class CallList extends SysCols implements KeyProtected {
    private int listId;
    private String name;
    private boolean isHidden;
    private String securityKey;
    
    public CallList() {
        listId = 0;
        name = "";
        isHidden = false;
        securityKey = "";
    }

    public int getListId() {
        return listId;
    }

    public void setListId(int listId) {
        this.listId = listId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getSecurityKey() {
        return securityKey;
    }

    @Override
    public void setSecurityKey(String securityKey) {
        // Null is stored as "", so getSecurityKey never returns null.
        if (securityKey==null) {
            this.securityKey="";
        } else {
            this.securityKey = securityKey;
        }
        
    }
    
    /**
     * The list id stays 0 and isHidden stays false. The creation date is set to the moment of the
     * call.
     */
    public static CallList build(String name, String secKey) {
        CallList cl = new CallList();
        cl.setName(name);
        cl.setSys_dt_creazione(new Date());
        cl.setSecurityKey(secKey);
        return cl;
    }
    
    public static CallList build(String name) {
        return CallList.build(name, "");
    }
    
    /**
     * KeySecurity.loadSysColsToDto receives the entity and the DTO after the list's own fields
     * have been copied.
     */
    public CallListDto asDTO() {
        CallListDto d = new CallListDto();
        d.setListId(getListId());
        d.setName(getName());
        d.setIsHidden(isIsHidden());
        d.setSecurityKey(getSecurityKey());
        KeySecurity.loadSysColsToDto(this, d);
        
        return d;
    }

    public boolean isIsHidden() {
        return isHidden;
    }

    public void setIsHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    /**
     * For example, list 3 named "Spring" gives "CL#3:Spring".
     */
    @Override
    public String toString() {
        return "CL#"+getListId()+":"+getName();
    }
    
     
}
