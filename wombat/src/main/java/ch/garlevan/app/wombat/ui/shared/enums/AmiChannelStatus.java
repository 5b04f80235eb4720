package ch.garlevan.app.wombat.ui.shared.enums;

import java.util.EnumSet;

/**
 * Mirror of asterisk status for transitions.
 */
public enum AmiChannelStatus {

    UNKNOWN,
    DIALING,
    DIALING_OFFHOOK,
    DOWN,
    MUTE,
    OFFHOOK,
    PRERING,
    RESERVED,
    RING,
    RINGING,
    UP,

    END_HUNGUP,
    END_CONGESTION,
    END_OFFHOOK,
    END_BUSY,
    CALL_ENDED,
    ;

    /**
     * Matching ignores case. UNKNOWN is outside the searched range and is never matched by name,
     * so "unknown" and any unrecognised text both fall back to UNKNOWN. A null value throws
     * NullPointerException.
     */
    public static AmiChannelStatus byName(String value) {
        // Some channels have a channel state of -1 and a name. Those are situations when Asterisk
        // says "THIS channel is about to start". We can deregister the channel from our perspective
        AmiChannelStatus res = UNKNOWN;
        // EnumSet.range follows declaration order, so any constant added after CALL_ENDED, or
        // before DIALING, is never matched by name.
        for (AmiChannelStatus st : EnumSet.range(DIALING, CALL_ENDED)) {
            if (value.equalsIgnoreCase(st.name())) {
                res = st;
                break;
            }
        }
        return res;
    }


    /**
     * Maps the numeric channel state codes 0..9; code 7 maps to END_BUSY, which makes
     * isCallTerminated true. Any other code throws, so callers must range-check first or use
     * byChannelStatusOrName.
     */
    public static AmiChannelStatus byChannelStatus(int state) {
        switch (state) {
            case 0: return DOWN;
            case 1: return RESERVED;
            case 2: return OFFHOOK;
            case 3: return DIALING;
            case 4: return RING;
            case 5: return RINGING;
            case 6: return UP;
            case 7: return END_BUSY;
            case 8: return DIALING_OFFHOOK;
            case 9: return PRERING;
            default:
                throw new IllegalArgumentException("Asterisk state: " + state);
        }
    }

    public static boolean isCallTerminated(AmiChannelStatus status) {
        switch (status) {
            case END_BUSY:
            case END_CONGESTION:
            case END_HUNGUP:
            case END_OFFHOOK:
            case CALL_ENDED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the Status of a channel either using the state code or the channelState nam.
     */
    public static AmiChannelStatus byChannelStatusOrName(int state, String name){
        // A negative state, such as -1, means no usable code, so the textual name decides instead;
        // any other out-of-range code still throws.
        if (state >= 0) {
            return byChannelStatus(state);
        } else {
            return byName(name);
        }
    }

}
