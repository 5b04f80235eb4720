/*
 * Holds the connection settings of one AMI server: address, port, login, password, a message rate
 * given as maxMsg messages per msgEvery units, a description, a server type and a security key.
 * The build factories fill a new instance through the setters. equals and hashCode compare setting
 * values rather than identity. asDTO and fromDTO copy the settings to and from an AsteriskSrvDto
 * for the UI layer.
 */
package ch.garlevan.app.wombat.dialer.containers;

import ch.garlevan.app.wombat.tools.WombatHibUtils;
import ch.garlevan.app.wombat.ui.shared.dto.AsteriskSrvDto;
import ch.garlevan.app.wombat.ui.shared.dto.KeyProtected;
import ch.garlevan.app.wombat.ui.shared.enums.AmiHeadType;
import ch.garlevan.app.wombat.ui.svr.KeySecurity;
import ch.garlevan.tpf.gwt.srvHib.containers.SysCols;

public class AstServer extends SysCols implements KeyProtected {
    private int asteriskId;
    private String address;
    private int port;
    private String login;
    private String password;
    
    /**
     * These two fields form one rate: asDTO exports maxMsg as msg_per_unit and msgEvery as
     * unit_len, so the defaults below allow 1 message per unit of length 100.
     */
    private int maxMsg;
    private int msgEvery;
    
    private String serverDesc;
    private AmiHeadType serverType;
    private String securityKey;
    
    /**
     * The constructor is protected, so outside code gets instances through build. Every String
     * field starts as "" rather than null, and the port defaults to 5038.
     */
    protected AstServer() {
         asteriskId = 0;
         address = "";
         port = 5038;
         login = "";
         password = "";
         
         maxMsg = 1;
         msgEvery = 100;
         serverDesc = "";
         serverType = AmiHeadType.ASTERISKAMI;
         securityKey = "";
    }

    public int getAsteriskId() {
        return asteriskId;
    }

    public void setAsteriskId(int asteriskId) {
        this.asteriskId = asteriskId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getMaxMsg() {
        return maxMsg;
    }

    public void setMaxMsg(int maxMsg) {
        this.maxMsg = maxMsg;
    }

    public int getMsgEvery() {
        return msgEvery;
    }

    public void setMsgEvery(int msgEvery) {
        this.msgEvery = msgEvery;
    }

    public String getServerDesc() {
        return serverDesc;
    }

    public AmiHeadType getServerType() {
        return serverType;
    }

    public void setServerType(AmiHeadType serverType) {
        this.serverType = serverType;
    }

    public void setServerDesc(String serverDesc) {
        this.serverDesc = serverDesc;
    }

    @Override
    public String getSecurityKey() {
        return securityKey;
    }

    /**
     * The field is only assigned here and in the constructor, and null becomes "", so
     * getSecurityKey never returns null.
     */
    @Override
    public void setSecurityKey(String securityKey) {
        if (securityKey==null) {
            this.securityKey ="";
        } else {
            this.securityKey = securityKey;
        }
    }
    
    /**
     * The id stays 0 and the server type stays ASTERISKAMI, because neither is a parameter. The
     * key goes through setSecurityKey, so a null key is stored as "".
     */
    public static AstServer build(String desc, String address, 
            int port, String login, String password,
            int maxMsg, int msgEvery, String securityKey) {
        AstServer a = new AstServer();
        a.setServerDesc(desc);
        a.setAddress(address);
        a.setPort(port);
        a.setLogin(login);
        a.setPassword(password);
        a.setMaxMsg(maxMsg);
        a.setMsgEvery(msgEvery);        
        a.setSecurityKey(securityKey);
        
        return a;
    }
    
    /**
     * Uses an empty security key.
     */
    public static AstServer build(String desc, String address, 
            int port, String login, String password,
            int maxMsg, int msgEvery) {
        return build(desc,address,port,login,password, maxMsg, msgEvery, "");
    }

    @Override
    public String toString() {
        // For example, host "pbx" on port 5038 gives "WD/AMI-pbx:5038".
        return "WD/AMI-" + getAddress() + ":" + getPort();
    }

    /**
     * Compares eight settings: address, port, login, password, maxMsg, msgEvery, description and
     * security key. asteriskId and serverType are not compared, so two rows with different ids but
     * identical settings are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof AstServer)) {
            return false;
        }
        
        // The argument is passed through WombatHibUtils.initializeAndUnproxy before any of its
        // fields are read directly below.
        final AstServer other = (AstServer) WombatHibUtils.initializeAndUnproxy((AstServer) obj);
        // The getters return the fields unchanged, so the null test and the field comparison see
        // the same value. A null on this side matches only a null on the other side.
        if ((this.getAddress() == null) ? (other.getAddress() != null) : !this.address.equals(other.address)) {
            return false;
        }
        if (this.getPort() != other.getPort()) {
            return false;
        }
        if ((this.getLogin() == null) ? (other.getLogin() != null) : !this.login.equals(other.login)) {
            return false;
        }
        if ((this.getPassword() == null) ? (other.getPassword() != null) : !this.password.equals(other.password)) {
            return false;
        }
        if (this.getMaxMsg() != other.getMaxMsg()) {
            return false;
        }
        if (this.getMsgEvery() != other.getMsgEvery()) {
            return false;
        }
        if ((this.getServerDesc() == null) ? (other.getServerDesc() != null) : !this.serverDesc.equals(other.serverDesc)) {
            return false;
        }
        if ((this.getSecurityKey() == null) ? (other.getSecurityKey() != null) : !this.securityKey.equals(other.securityKey)) {
            return false;
        }
        return true;
    }

    /**
     * Folds the same eight fields that equals compares, starting at seed 7 with multiplier 73, so
     * equal objects get equal hashes. Null Strings contribute 0.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 73 * hash + (this.getAddress() != null ? this.getAddress().hashCode() : 0);
        hash = 73 * hash + this.getPort();
        hash = 73 * hash + (this.getLogin() != null ? this.getLogin().hashCode() : 0);
        hash = 73 * hash + (this.getPassword() != null ? this.getPassword().hashCode() : 0);
        hash = 73 * hash + this.getMaxMsg();
        hash = 73 * hash + this.getMsgEvery();
        hash = 73 * hash + (this.getServerDesc() != null ? this.getServerDesc().hashCode() : 0);
        hash = 73 * hash + (this.getSecurityKey() != null ? this.getSecurityKey().hashCode() : 0);
        
        return hash;
    }


    /**
     * Copies every field, including the id and the server type. It then hands this object and the
     * DTO to KeySecurity.loadSysColsToDto for the inherited SysCols data.
     */
    public AsteriskSrvDto asDTO() {
        AsteriskSrvDto d = new AsteriskSrvDto();
        
        d.setId(getAsteriskId());
        d.setDescription(getServerDesc());
        d.setServerType(getServerType());
        d.setIpAddress(getAddress());
        d.setPort(getPort());
        d.setLogin(getLogin());
        d.setPassword(getPassword());
        d.setMsg_per_unit(getMaxMsg());
        d.setUnit_len(getMsgEvery());
        d.setSecurityKey(getSecurityKey());
        
        KeySecurity.loadSysColsToDto(this, d);
        return d;
        
    }
    
    /**
     * The id is not copied, so the entity keeps its own asteriskId. Null numeric DTO fields become
     * 0 through toInt, and a null key becomes "".
     */
    public void fromDTO(AsteriskSrvDto d) {
        setServerDesc(d.getDescription());
        setServerType(d.getServerType());
        setAddress(d.getIpAddress());
        setPort(toInt(d.getPort()));
        setLogin(d.getLogin());
        setPassword(d.getPassword());
        setMaxMsg(toInt(d.getMsg_per_unit()));
        setMsgEvery(toInt(d.getUnit_len()));
        setSecurityKey(d.getSecurityKey());
    }
    
    /**
     * Unboxes the value, mapping null to 0 so that unboxing cannot throw.
     */
    private int toInt(Integer i) {
        if (i == null) {
            return 0;
        } else {
            return i;
        }
    }
}
