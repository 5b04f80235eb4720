/*
 * Tracks one Asterisk server as the dialer sees it: its AstServer definition, a PID and the
 * manager status, which starts as DISCONNECTED. getStatusResponse turns the server description and
 * status into a status reply. dump writes the PID description and status as a single debug item
 * labelled by the server.
 */
package ch.garlevan.app.wombat.dialer.containers;

import ch.garlevan.app.wombat.AMI.AstManagerProcess;
import ch.garlevan.app.wombat.dialer.DebugDump;
import ch.garlevan.app.wombat.ui.shared.msg.components.AsteriskSrvStatusInfo;
import ch.garlevan.app.wombat.ui.shared.msg.rep.DebugItem;
import ch.garlevan.oss.slicedbread.containers.PID;

import java.util.List;

public class HopperAstServer implements DebugDump {
    
    private AstServer as = null;
    private PID pid = null;
    private AstManagerProcess.ManagerStatus state = AstManagerProcess.ManagerStatus.DISCONNECTED;
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        
        final HopperAstServer ha = (HopperAstServer)obj;
        
        // Server and PID match when they are the same object or are equal; the status enum is
        // compared by identity.
        if (this.getAs() != ha.getAs() && ( this.getAs()==null || !this.as.equals( ha.as ) )) return false;
        if (this.getPid() != ha.getPid() && ( this.getPid()==null || !this.pid.equals( ha.pid ) )) return false;
        if (this.getState() != ha.getState()) return false;     
        
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 79 * hash + (this.getAs() != null ? this.getAs().hashCode() : 0);
        hash = 79 * hash + (this.getPid() != null ? this.getPid().hashCode() : 0);
        hash = 79 * hash + (this.getState() != null ? this.getState().hashCode() : 0);
        return hash;
    }
    
    public static HopperAstServer build(AstServer as, PID pid) {
        HopperAstServer has = new HopperAstServer();
        // state is left alone here, so a freshly built entry reads DISCONNECTED until setState is
        // called.
        has.setAs(as);
        has.setPid(pid);
        return has;
    }

    
    public AstServer getAs() {
        return as;
    }

    public void setAs(AstServer as) {
        this.as = as;
    }

    public PID getPid() {
        return pid;
    }

    public void setPid(PID pid) {
        this.pid = pid;
    }

    public AstManagerProcess.ManagerStatus getState() {
        return state;
    }

    public void setState(AstManagerProcess.ManagerStatus state) {
        this.state = state;
    }
    
    public AsteriskSrvStatusInfo getStatusResponse() {
        // The local variable shadows the field, hence this.as for the server. Both the server and
        // state must be non-null, or this throws.
        AsteriskSrvStatusInfo as = new AsteriskSrvStatusInfo();
        as.astName = this.as.getServerDesc();
        as.state = this.state.toString();
        return as;
    }

    @Override
    public List<DebugItem> dump() {
        StringBuilder sb = new StringBuilder();
        // pid and as must both be set, or building the text throws NullPointerException; the
        // server's toString becomes the item's label.
        sb.append("AstPid:[").append(pid.getDescr()).append("]\n");
        sb.append("Status:").append( state ).append("\n");
        
        return DebugDumper.dumpSingleItem( as.toString(), sb );        
    }
}
