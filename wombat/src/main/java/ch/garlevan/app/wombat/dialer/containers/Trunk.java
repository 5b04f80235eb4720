/*
 * Describes one outbound trunk on a server: its dial string template, capacity, rate-limit
 * settings and security key, with value equality over all of these. build creates a trunk with id
 * 0 and default rate limits. getDialstringForNumber inserts a phone number into the dial string
 * template. asDTO copies the trunk and its server into a TrunkDto.
 */
package ch.garlevan.app.wombat.dialer.containers;

import ch.garlevan.app.wombat.ui.shared.dto.KeyProtected;
import ch.garlevan.app.wombat.ui.shared.dto.TrunkDto;
import ch.garlevan.app.wombat.ui.svr.KeySecurity;
import ch.garlevan.tpf.gwt.srvHib.containers.SysCols;

import it.garlevan.tpf.U;

import java.util.Objects;

public class Trunk extends SysCols implements KeyProtected {

    private int         trunkId         = 0;
    private AstServer   astSrv          = null;
    private String      name            = "";
    private String      dialstring      = "";
    private int         capacity        = 0;
    private String      securityKey     = "";
    private String      description     = "";

    /**
     * Rate-limit settings that build defaults to 100 and 1000; they are copied into the DTO and
     * take part in equals and hashCode.
     */
    private int         rlMaxMsg        = 0;
    private int         rlMsgEvery      = 0;


    static public Trunk build(AstServer aAstSrv, String aName, String aStr, int aCapacity) {
        // A trunk built here always has a server, which asDTO relies on when it calls asDTO on
        // that server.
        if (aAstSrv == null) {
            throw new IllegalArgumentException( "AstServer cannot be null");
        }

        Trunk t =  new Trunk();
        t.setTrunkId(0);
        t.setAstSrv(aAstSrv);
        t.setName(aName);
        t.setDialstring(aStr);
        t.setCapacity(aCapacity);
        t.setRlMaxMsg(100); // default rate limit
        t.setRlMsgEvery(1000);  // default rate limit interval
        return t;
    }

    /**
     * Sets the id directly and returns this, so the call can be chained after build.
     */
    public Trunk debugId(int id) {
        this.trunkId = id;
        return this;
    }


    @Override
    public int hashCode() {
        // Combines the same nine fields that equals compares, using the usual 37 multiplier, so
        // equal trunks get equal hashes; fields inherited from SysCols are not included.
        int hash = 7;
        hash = 37 * hash + this.trunkId;
        hash = 37 * hash + Objects.hashCode(this.astSrv);
        hash = 37 * hash + Objects.hashCode(this.name);
        hash = 37 * hash + Objects.hashCode(this.dialstring);
        hash = 37 * hash + this.capacity;
        hash = 37 * hash + Objects.hashCode(this.securityKey);
        hash = 37 * hash + Objects.hashCode(this.description);
        hash = 37 * hash + this.rlMaxMsg;
        hash = 37 * hash + this.rlMsgEvery;
        return hash;
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so an instance of a subclass never equals a Trunk.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Trunk other = (Trunk) obj;
        if (this.trunkId != other.trunkId) {
            return false;
        }
        if (!Objects.equals(this.astSrv, other.astSrv)) {
            return false;
        }
        if (!Objects.equals(this.name, other.name)) {
            return false;
        }
        if (!Objects.equals(this.dialstring, other.dialstring)) {
            return false;
        }
        if (this.capacity != other.capacity) {
            return false;
        }
        if (!Objects.equals(this.securityKey, other.securityKey)) {
            return false;
        }
        if (!Objects.equals(this.description, other.description)) {
            return false;
        }
        if (this.rlMaxMsg != other.rlMaxMsg) {
            return false;
        }
        if (this.rlMsgEvery != other.rlMsgEvery) {
            return false;
        }
        return true;
    }


    @Override
    public String toString() {
        // Short form such as TK#5|<dialstring>|30.
        return "TK#" + getTrunkId() + "|" + getDialstring() + "|" + getCapacity();
    }


    public int getTrunkId() {
        return trunkId;
    }

    public void setTrunkId(int trunkId) {
        this.trunkId = trunkId;
    }

    public AstServer getAstSrv() {
        return astSrv;
    }

    public void setAstSrv(AstServer astSrv) {
        this.astSrv = astSrv;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDialstring() {
        return dialstring;
    }

    public void setDialstring(String dialstring) {
        this.dialstring = dialstring;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public String getSecurityKey() {
        return securityKey;
    }

    @Override
    public void setSecurityKey(String securityKey) {
        // Null is stored as the empty string, so this setter never leaves a null key for
        // getSecurityKey, equals or hashCode.
        if (securityKey == null)
            this.securityKey = "";
        else
            this.securityKey = securityKey;
    }

    /**
     * Passes the number through U.subst four times, pairing a space, a hyphen and each parenthesis
     * with an empty string. It then calls U.subst on the dial string with the ${num} placeholder
     * and that result.
     */
    public String getDialstringForNumber(String number) {

        // fix the number formatting
        String s = U.subst(number, " ", "");
        s = U.subst(s, "-", "");
        s = U.subst(s, "(", "");
        s = U.subst(s, ")", "");

        return U.subst(getDialstring(), "${num}", s);
    }


    public TrunkDto asDTO() {
        TrunkDto d  = new TrunkDto();
        d.setTrunkId(this.getTrunkId());
        // Requires a non-null server: build guarantees one, but setAstSrv does not check.
        d.setAstId(this.getAstSrv().asDTO());
        d.setCapacity(this.getCapacity());
        d.setDialstring(this.getDialstring());
        d.setName(this.getName());
        d.setSecurityKey(this.getSecurityKey());
        d.setRlMaxMsg(getRlMaxMsg());
        d.setRlMsgEvery(getRlMsgEvery());
        KeySecurity.loadSysColsToDto(this, d);
        return d;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getRlMaxMsg() {
        return rlMaxMsg;
    }

    public void setRlMaxMsg(int rlMaxMsg) {
        this.rlMaxMsg = rlMaxMsg;
    }

    public int getRlMsgEvery() {
        return rlMsgEvery;
    }

    public void setRlMsgEvery(int rlMsgEvery) {
        this.rlMsgEvery = rlMsgEvery;
    }

}
