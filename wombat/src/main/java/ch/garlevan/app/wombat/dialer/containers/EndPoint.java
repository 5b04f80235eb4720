/*
 * Describes one dialling endpoint of a given type on an AstServer. It carries a channel limit, an
 * outgoing extension and context, pacing figures, reverse-dialing flags and a find/replace pair
 * for rewriting channel names. The static builders refuse a null server and fill fixed per-type
 * defaults; buildQ feeds buildQ_reverse, which feeds buildQ_stepwise. The object stays mutable
 * through its setters. equals and hashCode work on field values, and asDTO copies the fields and
 * security key into an EndpointDto before passing it to KeySecurity.
 */
package ch.garlevan.app.wombat.dialer.containers;

import ch.garlevan.app.wombat.ui.shared.TU;
import ch.garlevan.app.wombat.ui.shared.dto.EndpointDto;
import ch.garlevan.app.wombat.ui.shared.dto.KeyProtected;
import ch.garlevan.app.wombat.ui.shared.enums.EpType;
import ch.garlevan.app.wombat.ui.svr.KeySecurity;
import ch.garlevan.tpf.gwt.srvHib.containers.SysCols;

import it.garlevan.tpf.Str;

/**
 * Contains the definition of an end point in the system.
 * An endpoint is a Queue or a Phone that will be used by the dialer THE OBJECT BELOW IS MUTABLE!
 * 
 */
public class EndPoint extends SysCols implements KeyProtected {

    private int epId = 0;
    private EpType type = EpType.PHONE;
    private String queueName = "";
    private AstServer astSrv = null;
    /**
     * Defaults to one channel; buildQ and buildEx replace it with the caller's maxCs.
     */
    private int maxChannels = 1;
    private String extension = "";  //Outgoing extension
    private String context = "";    //Outgoing context
    private double boostFactor = 1.0; // Multiplicator
    /**
     * The field default is 2, but buildQ sets 3 and buildEx sets 0.
     */
    private int maxWaitingCalls = 2; // Number of calls that we expect to wait on a queue.
    private boolean reverseDialing = false;
    private boolean stepwiseReverse = false;
    private String securityKey = "";

    private String description = "";
    /**
     * rewriteReverseChannel reads this through getDialFind and skips the rewrite whenever that
     * returns an empty string.
     */
    private String dialFind = "";
    private String dialReplace = "";


    @Override
    public String toString() {
        return "EP#" + getEpId() + ":" + getDebugName() + "[" + getMaxChannels() + "]";
    }

    public static EndPoint buildQ(String qname, AstServer asrv, int maxCs, String extens, String context) {
        // Rejects a null server here because asDTO later dereferences astSrv; both queue variants
        // inherit this check through buildQ.
        if (asrv == null) {
            throw new IllegalArgumentException("AstServer cannot be null");
        }
        
        EndPoint e = new EndPoint();
        e.setQueueName(qname);
        e.setAstSrv(asrv);
        e.setType(EpType.QUEUE);
        e.setMaxChannels(maxCs);
        e.setExtension(extens);
        e.setContext(context);
        // Queue endpoints start with boost 1, three expected waiting calls and both reverse flags
        // off until a variant turns them on.
        e.setBoostFactor(1);
        e.setMaxWaitingCalls(3);
        e.setReverseDialing(false);
        e.setStepwiseReverse(false);
        return e;
    }

    public static EndPoint buildQ_stepwise(String qname, AstServer asrv, int maxCs, String extens, String context) {
        // Goes through buildQ_reverse, so a stepwise endpoint is always reverse as well, and
        // estReverseNotStepwise returns false for it.
        EndPoint e = buildQ_reverse(qname, asrv, maxCs, extens, context);
        e.setStepwiseReverse(true);
        return e;
    }

    public static EndPoint buildQ_reverse(String qname, AstServer asrv, int maxCs, String extens, String context) {
        EndPoint e = buildQ(qname, asrv, maxCs, extens, context);
        e.setReverseDialing(true);
        return e;
    }

    public static EndPoint buildEndpoint1Ch(String cname, AstServer asrv) {
        // Shorthand for a single-channel phone with empty extension and context.
        return buildEx(cname, asrv, 1, "", "");
    }


    public static EndPoint buildEx(String cname, AstServer asrv, int maxCs, String extens, String context) {

        if (asrv == null) {
            throw new IllegalArgumentException("AstServer cannot be null");
        }

        EndPoint e = new EndPoint();
        e.setQueueName(cname);
        e.setAstSrv(asrv);
        e.setType(EpType.PHONE);
        e.setMaxChannels(maxCs);

        e.setExtension(extens);
        e.setContext(context);
        // Phones get boost 0 and no waiting calls, unlike queues; their reverse flags keep the
        // false defaults.
        e.setBoostFactor(0);
        e.setMaxWaitingCalls(0);
        return e;
    }

    /**
     * Sets the debug ID on this object. Useful for code testing
     * @param id
     * @return
     */
    public EndPoint debugId(int id) {
        // Returns this so tests can chain it, as in buildEx(...).debugId(7).
        setEpId(id);
        return this;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        
        final EndPoint ep = (EndPoint)obj;
        
        if (this.epId != ep.epId) return false;
        if (this.type != ep.type) return false;
        if ( !(this.queueName == null ? ep.queueName==null : this.queueName.equals( ep.queueName )) ) return false;
        // The servers match when they are the same object or, if this one is non-null, when it
        // equals the other's.
        if (this.astSrv != ep.astSrv && ( this.astSrv == null || !this.astSrv.equals( ep.astSrv ) )) return false;
        if (this.maxChannels != ep.maxChannels) return false;
        if ( !(this.extension == null ? ep.extension==null : this.extension.equals( ep.extension )) ) return false;

        // Comparing raw bits makes NaN equal to NaN and keeps 0.0 and -0.0 apart, consistent with
        // how the hash treats boostFactor.
        if ( Double.doubleToLongBits( this.boostFactor ) != Double.doubleToLongBits( ep.boostFactor ) ) return false;
        if ( this.maxWaitingCalls != ep.maxWaitingCalls ) return false;
        if ( this.reverseDialing != ep.reverseDialing) return false;
        if ( this.stepwiseReverse != ep.stepwiseReverse) return false;

        if ( !(this.securityKey == null ? ep.securityKey==null : this.securityKey.equals( ep.securityKey )) ) return false;
        if ( !(this.description == null ? ep.description==null : this.description.equals( ep.description )) ) return false;
        if ( !(this.dialFind == null ? ep.dialFind==null : this.dialFind.equals( ep.dialFind )) ) return false;
        if ( !(this.dialReplace == null ? ep.dialReplace==null : this.dialReplace.equals( ep.dialReplace )) ) return false;

        return true;
    }
    
    @Override
	public int hashCode() {
        int hash = 5;
        hash = 71 * hash + this.epId;
        hash = 71 * hash + (this.type != null ? this.type.hashCode() : 0);
        hash = 71 * hash + (this.queueName != null ? this.queueName.hashCode() : 0);
        hash = 71 * hash + (this.astSrv != null ? this.astSrv.hashCode() : 0);
        hash = 71 * hash + this.maxChannels;
        hash = 71 * hash + (this.extension != null ? this.extension.hashCode() : 0);
        hash = 71 * hash + (this.context != null ? this.context.hashCode() : 0);
        // Folds the 64-bit pattern of boostFactor into an int by XOR of its two halves, as
        // Double.hashCode does.
        hash = 71 * hash + (int) (Double.doubleToLongBits(this.boostFactor) ^ (Double.doubleToLongBits(this.boostFactor) >>> 32));
        hash = 71 * hash + this.maxWaitingCalls;

        hash = 71 * hash + (this.reverseDialing ? 1 : 0);
        hash = 71 * hash + (this.stepwiseReverse ? 1 : 0);

        hash = 71 * hash + (this.securityKey != null ? this.securityKey.hashCode() : 0);
        
        hash = 71 * hash + (this.description != null ? this.description.hashCode() : 0);
        hash = 71 * hash + (this.dialFind != null ? this.dialFind.hashCode() : 0);
        hash = 71 * hash + (this.dialReplace != null ? this.dialReplace.hashCode() : 0);
        return hash;
    }    

    @Override
    public String getSecurityKey() {
        return securityKey;
    }

    @Override
    public void setSecurityKey(String securityKey) {
        // A null argument is stored as an empty string, so equals, hashCode and asDTO see a
        // non-null key after any call to this setter.
        if (securityKey == null)  {
            this.securityKey="";
        } else {
            this.securityKey = securityKey;
        }
    }

    public int getEpId() {
        return epId;
    }

    public void setEpId(int epId) {
        this.epId = epId;
    }

    public EpType getType() {
        return type;
    }

    public void setType(EpType type) {
        this.type = type;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getDebugName() {
        // QUEUE and API pass the description and queue name to Str.str, while PHONE passes only
        // the description and a [Ph] tag. A null type makes the switch throw NullPointerException.
        switch (getType()) {
            case QUEUE: return Str.str(description, "[Q:", queueName, "]");
            case PHONE: return Str.str(description, "[Ph]");
            case API:   return Str.str(description, "[API:", queueName, "]");
            default:    return this.toString();
        }

    }

    public AstServer getAstSrv() {
        return astSrv;
    }

    public void setAstSrv(AstServer astSrv) {
        this.astSrv = astSrv;
    }

    public int getMaxChannels() {
        return maxChannels;
    }

    public void setMaxChannels(int maxChannels) {
        this.maxChannels = maxChannels;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public EndpointDto asDTO() {
        EndpointDto ed = new EndpointDto();
        ed.setEpId(getEpId());
        ed.setType( getType() );
        ed.setQueueName( getQueueName() );
        // astSrv must be non-null here. The builders ensure it, but a later setAstSrv(null) makes
        // this line throw.
        ed.setAstId( getAstSrv().asDTO() );
        ed.setMaxChannels( getMaxChannels() );
        ed.setExtension( getExtension() );
        ed.setContext( getContext() );
        ed.setBoostFactor( getBoostFactor() );
        ed.setMaxWaitingCalls( getMaxWaitingCalls() );
        ed.setReverseDialing( isReverseDialing() );
        ed.setStepwiseReverse( isStepwiseReverse() );
        ed.setSecurityKey( getSecurityKey() );
        ed.setDescription( getDescription() );

        ed.setDialFind( getDialFind() );
        ed.setDialReplace( getDialReplace() );

        // Runs only after all own fields are copied, handing this endpoint and the filled DTO to
        // KeySecurity.
        KeySecurity.loadSysColsToDto(this, ed);
        return ed;
    }

    public double getBoostFactor() {
        return boostFactor;
    }

    public void setBoostFactor(double boostFactor) {
        this.boostFactor = boostFactor;
    }

    public int getMaxWaitingCalls() {
        return maxWaitingCalls;
    }

    public void setMaxWaitingCalls(int maxWaitingCalls) {
        this.maxWaitingCalls = maxWaitingCalls;
    }

    public boolean isReverseDialing() {
        return reverseDialing;
    }

    public void setReverseDialing(boolean reverseDialing) {
        this.reverseDialing = reverseDialing;
    }

    public boolean isStepwiseReverse() {
        return stepwiseReverse;
    }

    public void setStepwiseReverse(boolean stepwiseReverse) {
        this.stepwiseReverse = stepwiseReverse;
    }

    public boolean estReverseNotStepwise() {
        // True only when reverse dialing is on and stepwise is off, as buildQ_reverse sets them.
        // buildQ_stepwise endpoints and all non-reverse ones give false.
        return isReverseDialing() && !isStepwiseReverse();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDialFind() {
        return TU.s(dialFind);
    }

    public void setDialFind(String dialFind) {
        this.dialFind = dialFind;
    }

    public String getDialReplace() {
        return TU.s(dialReplace);
    }

    public void setDialReplace(String dialReplace) {
        this.dialReplace = dialReplace;
    }

    /**
     * Re writes a reverse channel name, replacing the dial-find text with the dial-replace text
     * @param originalChannel
     * @return
     */
    public String rewriteReverseChannel(String originalChannel) {
        String find = this.getDialFind();
        String repl = originalChannel;
        // String.replace swaps every literal occurrence, with no regex, so find "A/" and replace
        // "B/" turn "A/101" into "B/101". When find is empty the channel comes back unchanged.
        if (find.length() > 0) {
            repl = originalChannel.replace(find, getDialReplace() );
        }

        return repl;
    }

}
