package ch.garlevan.app.wombat.ui.shared.enums;

import ch.garlevan.tpf.gwt.shared.containers.ColoredVal;
import ch.garlevan.tpf.gwt.shared.containers.LocalizedVal;

public enum HopperState implements LocalizedVal, ColoredVal {

	//IN THE HOPPER
    /**
     * Record is new in the hopper
     */
    UNKNOWN,

    /** The call can be submitted for originate and we have not done it yet
     */
    IN_HOPPER,

    /**
 * Request scheduled, may be requested if the campaign is in open hours
     */
    SCHEDULED,

	/**
	 * Trigger by Hopper Reschedule rule
	 */
	RD_SCHEDULED,

   /**
     * Request scheduled and REQUESTED to the PBX
     */
    REQUESTED,

    /**
     * Someone is DIALLING this number. This requires that the call is no longer on Retry
     */
    DIALLING,

    /**
     * This row is linked to an active call that Wombat is following.
     */
    CONNECTED,

    /**
     * The connected call has been transferred
     */
    TRANSFERRED,

    /**
     * Call has been connected, CDRs updates are pending
     */
    TERMINATED,

    /**
     * Wombat detected that a specific call is still riging, and is now keeping it into a stauts
     * of global attention.
     */
    RD_AGENTREQ,

	/**
	 * The CDR says the call was successful, but we have no call associated to it. This is valid to be rescheduled
	 */
	RD_RESERVED,

    /** Hanged up because found blacklisted
     */
    RS_BLACKLIST,

    /**
     * The call was hung up for an error during the preparation
     */
    RS_ERROR,

    /** There was a bridge and the agent didn't confirm
     * The ISDN reason was 18, 19 or 20
     */
    RS_NOANSWER,

    /** Phone is busy or cause code is 17
     */
    RS_BUSY,


    /**
     * The number could not be used.
     * ISDN cause codes were 1,2,3,22,23,26,27,28,29,31
     */
    RS_NUMBER,

    /**
     * The call was not accepted by the PBX
     * ISDN cause code was 21 that often is interpreted as 'rejected'
     */
    RS_REJECTED,

    /** Hagned up because there weren't candidates (QueueMember=0)
     * Log entry was like NONE, -, %, confidence=100
     */
    RS_NOAGENT,
    
    /**
     * The agent rejected the call with /CampaignLogger/RejectedCall
     */
    RS_AGENTSKIP,

    /** Hanged up because nobody has responded
     * The call was set as expired and is dropped because of drop factors
     * or limits on the dialing window.
     */
    RS_TIMEOUT,

    /** The agent is not available, or there was a serious asterisk error
     * Campaign logger wrote an event like AGENT, 8210, ...
     */
    RS_AGENT,

    /** Campaign hang up on timeout with RS_LOST
     */
    RS_LOST,
    ;


    /**
     * Live states are those still pending or in progress. Null counts as not live. UNKNOWN,
     * IN_HOPPER, TERMINATED and all RS_ states are not live.
     */
    public static boolean isLive(final HopperState hs) {
    	if (hs == null) {
    		return false;
    	}
    	switch (hs) {
		case CONNECTED:
		case DIALLING:
		case RD_AGENTREQ:
		case RD_RESERVED:
		case REQUESTED:
		case SCHEDULED:
		case RD_SCHEDULED:
		case TRANSFERRED:
			return true;
		default:
			return false;
		
		}
    }
    
    /**
     * Null-safe, because the comparison uses ==.
     */
    public static boolean isTransferred(final HopperState hs) {
    	return hs == HopperState.TRANSFERRED;
    }
    
    /**
     * This is a subset of isLive that excludes connected, transferred and RD_AGENTREQ/RD_RESERVED
     * states. Null returns false.
     */
    public static boolean isDialling(final HopperState hs) {
    	if (hs == null) {
    		return false;
    	}
    	switch (hs) {
    	case DIALLING:
    	case REQUESTED:
    	case SCHEDULED:
	case RD_SCHEDULED:
    		return true;
    	default:
    		return false;
    	}
    }

    public static boolean isConnected(final HopperState hs) {
        if (hs == null) {
            return false;
        }
        switch (hs) {
            case CONNECTED:
            case TRANSFERRED:
                return true;
            default:
                return false;
        }
    }

    /**
     * True for RS_ outcomes that allow a retry. RS_BLACKLIST is the only RS_ state excluded. Null
     * returns false.
     */
    public static boolean isReschedule(final HopperState hs) {
    	if (hs == null) {
    		return false;
    	}
    	switch(hs) {
    	case RS_AGENT:
    	case RS_BUSY:
    	case RS_NOAGENT:
    	case RS_REJECTED:
    	case RS_LOST:
    	case RS_NUMBER:
    	case RS_TIMEOUT:
    		case RS_AGENTSKIP:
	case RS_ERROR: 
		case RS_NOANSWER:
    		return true;
    	default:
    		return false;
    	}
    }
    
    
	    /**
	     * Codes that are not listed stay RS_ERROR. For example, 17 maps to RS_BUSY, 21 to
	     * RS_REJECTED, and 0 or 16 to TERMINATED.
	     */
	    public static HopperState byISDNCode(final int code) {
	        HopperState hs = HopperState.RS_ERROR;
	        
	        switch (code) {    case 1:
	        case 2:
	        case 3:
	        case 22:
	        case 23:
	        case 26:
	        case 27:
	        case 28:
	        case 29:
	        case 31:
	            hs = HopperState.RS_NUMBER;
	            break;
	        case 17:
	            hs = HopperState.RS_BUSY;
	            break;
	        case 18:
	            hs = HopperState.RS_NOANSWER;
	            break;
	        case 19:
	        case 20:
	            hs = HopperState.RS_NOANSWER;
	            break;
	        case 21:
	            hs = HopperState.RS_REJECTED;
	            break;
	        case 16:
	        case 0:
	            hs = HopperState.TERMINATED;
	            break;

	        }
	        return hs;
	    }
    
    
    /**
     * Frame codes 0..8 each have their own mapping; any other value stays RS_ERROR.
     */
    public static HopperState byChanFrameStatus(final int chanFrame) {
    	HopperState state = HopperState.RS_ERROR;
    	switch(chanFrame) {
                case 1: state = HopperState.TERMINATED; break;
                case 2: state = HopperState.RS_NOANSWER; break;
                case 3: state = HopperState.RS_NOANSWER; break;
                case 4: state = HopperState.CONNECTED; break;
                case 5: state = HopperState.RS_BUSY; break;
                case 6: state = HopperState.RS_ERROR; break;
                case 0: state = HopperState.RS_NUMBER; break;
                case 7: state = HopperState.RS_REJECTED; break;
                case 8: state = HopperState.RS_REJECTED; break;
    	}
    	return state;
    }

    /**
     * When we fail to connect to asterisk to fetch a channel, but we know about also the channel
     * being reset. In this case we need to mark a number somehow in the DB... This function converts a channel
     * end status from the db into an hopper reply
     */
    public static HopperState byAmiChannelState(final AmiChannelStatus st) {
        // States of calls that are still in progress map to DIALLING, UP maps to CONNECTED, and
        // each END_ state maps to an RS_ outcome. A null value throws.
        switch (st) {
            case UNKNOWN : return HopperState.UNKNOWN;
            case CALL_ENDED: return HopperState.TERMINATED;
            case UP: return HopperState.CONNECTED;
            case RING: return HopperState.DIALLING;
            case END_CONGESTION: return HopperState.RS_REJECTED;
            case END_HUNGUP: return HopperState.RS_NOANSWER;
            case RINGING: return HopperState.DIALLING;
            case END_OFFHOOK: return HopperState.RS_REJECTED;
            // dialing
            case DIALING: return HopperState.DIALLING;
            case DIALING_OFFHOOK: return HopperState.DIALLING;
            case DOWN : return HopperState.DIALLING;
            case OFFHOOK : return HopperState.DIALLING;
            case RESERVED : return HopperState.DIALLING;
            case PRERING : return HopperState.DIALLING;
            case MUTE : return HopperState.DIALLING;
            case END_BUSY : return HopperState.RS_BUSY;

            default: return HopperState.UNKNOWN;
        }
    }


	@Override
	public String asDecodedColor() {
		// States without a color of their own fall back to "red", as do all RS_ and scheduled
		// states.
		switch (this) {
			case RD_AGENTREQ: return "pink";
			case REQUESTED: return "blue";
			case DIALLING: return "orange";
			case CONNECTED: return "green";
			case TERMINATED: return "black";
			case RD_RESERVED: return "purple";
		}
		return "red";
	}
	
	
	/**
	 * Every constant has a key here; the name() fallback only applies to constants added later
	 * without a label.
	 */
	public String asLocalizedLabel()  {
		switch (this) {
		case RD_AGENTREQ: return "hst_agent";
		case REQUESTED: return "hst_requested";
		case DIALLING: return "hst_dialling";
		case CONNECTED: return "hst_connected";
		case TERMINATED: return "hst_terminated";
		case RD_RESERVED: return "hst_reserved";
		
		case UNKNOWN: return "hst_unknown";
		case IN_HOPPER: return "hst_in_hopper";
		case SCHEDULED: return "hst_scheduled";
		case RD_SCHEDULED: return "hst_rd_scheduled";
	    case RS_BLACKLIST: return "hst_rs_blacklist";
	    case RS_ERROR: return "hst_rs_error";
	    case RS_NOANSWER: return "hst_rs_noanswer";
	    case RS_BUSY: return "hst_rs_busy";
	    case RS_NUMBER: return "hst_rs_number";
	    case RS_REJECTED: return "hst_rs_rejected";
	    case RS_NOAGENT: return "hst_rs_noagent";
	    case RS_AGENTSKIP: return "hst_rs_agentskip";
	    case RS_TIMEOUT: return "hst_rs_timeout";
	    case RS_AGENT: return "hst_rs_agent";
	    case RS_LOST: return "hst_rs_lost";
		case TRANSFERRED: return "hst_transferred";
		default:return name(); 
		}
	} 
	
}
