/*
 * Holds one dialled call as it moves through the hopper, carrying its call record, trunk,
 * endpoint, channel names, retry count and per-phase timestamps. build creates it in IN_HOPPER
 * and, when a campaign is given, registers it there. updateCallStateMachine then accepts or
 * ignores each reported HopperState, stamping the matching timestamp. Each setState clears
 * possiblyLost and refreshes tstLastSeen, so needsCheckingInCurrentState measures time since the
 * last accepted change. getCurrentNumber picks the number to dial from the record's list using the
 * retry count.
 */
package ch.garlevan.app.wombat.dialer.containers;

import ch.garlevan.app.wombat.ui.shared.enums.HopperState;

import it.garlevan.tpf.U;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container for a call in the hopper. To allow for a hopper automatic
 * processing, each call is passed around with its status in a container.
 * This container follows the call through its lifetime, allowing each
 * component to see it.
 *
 */
public class HopperCall {
    
    static final Logger logger = LoggerFactory.getLogger(HopperCall.class);

    /**
     * Taken from SequentialCtr at construction; removeCallByHopperId in HopperCallList matches
     * calls on this value, and setHcId can overwrite it.
     */
    private int hcId = SequentialCtr.next();

    private CallRecord cr = null; // Call to do
    private HopperState state = HopperState.UNKNOWN;

    private Trunk trunk = null;

    private EndPoint ep = null;

    /**
     * Zero means the phase has not happened yet; updateCallStateMachine and updateTimestampLost
     * test these fields against zero.
     */
    private long tst_schedule = 0;
    private long tst_originate = 0;
    private long tst_connect = 0;
    private long tst_terminate = 0;

    private String astUnique = "";
    private String astChannel = "";
    /**
     * Selects which of the record's numbers getCurrentNumber returns, cycling through them as it
     * grows.
     */
    private int nRetry = 0;
    private String statusExt = ""; // Text representation from Asterisk

    // These are for monitoring
    private long tstLastSeen = 0;
    /**
     * When set, needsCheckingInCurrentState ignores the state and uses a 5 second window; any
     * setState clears it.
     */
    private boolean possiblyLost = false;

    // Sub ep is the channel we are asking for in the dial
    private String subEp = "";

    // Bridged channel is the channel to which we are connected to
    // when the call has been answered
    private String bridgedChannel = "";

    @Override
    public String toString() {
        // getCr() is dereferenced here, so cr must be set before this runs, including through the
        // log calls in updateCallStateMachine that print this object.
        return "#" +hcId + " " + getAstUnique() + "-" + getCr().toString() + "|" + getState() + "." + getStatusExt() + "|" + getTrunk() + "|" + getnRetry();
    }

    public CallRecord getCr() {
        return cr;
    }

    public void setCr(CallRecord cr) {
        this.cr = cr;
    }
    
    public HopperState getState() {
        return state;
    }

    public void setState(HopperState state) {
        this.state = state;
        // Every state assignment, even to the same state, is treated as proof the call is alive:
        // the lost flag is cleared and the last-seen time is reset.
        setPossiblyLost(false);
        updateLastSeen();
    }

    public Trunk getTrunk() {
        return trunk;
    }

    public void setTrunk(Trunk trunk) {
        this.trunk = trunk;
    }

    public int getHcId() {
        return hcId;
    }

    public void setHcId(int hcId) {
        this.hcId = hcId;
    }

    public static HopperCall build(CallRecord cr, HopperCampaign campaign) {
        HopperCall hc = new HopperCall();
        hc.setCr(cr);
        // Going through setState here also stamps tstLastSeen with the creation time.
        hc.setState(HopperState.IN_HOPPER);
        hc.setTrunk(null);

        // With a null campaign the call is built but not registered anywhere.
        if (campaign != null) {
            campaign.addCallToHopper(hc);
        }

        return hc;
    }

    public EndPoint getEp() {
        return ep;
    }

    public void setEp(EndPoint ep) {
        this.ep = ep;
    }

    public long getTst_schedule() {
        return tst_schedule;
    }

    public void setTst_schedule(long tst_schedule) {
        this.tst_schedule = tst_schedule;
    }

    public long getTst_originate() {
        return tst_originate;
    }

    public void setTst_originate(long tst_originate) {
        this.tst_originate = tst_originate;
    }

    public long getTst_connect() {
        return tst_connect;
    }

    public void setTst_connect(long tst_connect) {
        this.tst_connect = tst_connect;
    }

    public long getTst_terminate() {
        return tst_terminate;
    }

    public void setTst_terminate(long tst_terminate) {
        this.tst_terminate = tst_terminate;
    }

    public String getAstUnique() {
        return astUnique;
    }

    public void setAstUnique(String astUnique) {
        this.astUnique = astUnique;
    }

    public String getAstChannel() {
        return astChannel;
    }

    public void setAstChannel(String astChannel) {
        this.astChannel = astChannel;
    }

    public int getnRetry() {
        return nRetry;
    }

    public void setnRetry(int nRetry) {
        this.nRetry = nRetry;
    }

    public String getStatusExt() {
        return statusExt;
    }

    public void setStatusExt(String statusExt) {
        this.statusExt = statusExt;
    }

    public void setTstLastSeen(long tstLastSeen) {
        this.tstLastSeen = tstLastSeen;
    }

    public long getTstLastSeen() {
        return tstLastSeen;
    }

    public void updateLastSeen() {
        setTstLastSeen(System.currentTimeMillis());
    }

    /**
     * True only when strictly more than howMuch milliseconds have passed since last seen; with a
     * 10000 limit, 12000 ms elapsed gives true, exactly 10000 gives false.
     */
    private boolean needsChecking(long howMuch) {
        long diffTime = System.currentTimeMillis() - getTstLastSeen();
        boolean needsReview = false;
        
        if (diffTime > howMuch) {
            needsReview = true;
        }

        return needsReview;
    }

    /**
     * Checks if a call needs review, depending on
     * when it was last seen, and how long can it stay
     * in the state.
     * @return True if the call should be reviewed.
     */
    public boolean needsCheckingInCurrentState() {

        if (isPossiblyLost()) {
            // Up to 5 seconds
            return needsChecking(5000);
        }

        boolean needsReview = false;
        switch (getState()) {
            case REQUESTED:
                needsReview = needsChecking(20000); // 20 seconds
                break;

            case DIALLING:
                needsReview = needsChecking(10000); // 10 seconds
                break;

            case CONNECTED:
            case TRANSFERRED:
                needsReview = needsChecking(15000); // 15 seconds
                break;

            // States not listed, such as IN_HOPPER, SCHEDULED and the RS_ outcome states, never
            // ask for review.
            default:
                // Terminated calls
                break;
        }

        return needsReview;
    }

    /**
     * If true, the call needs to be checked to
     * see if it's still alive.
     * @return Flag value
     */
    public boolean isPossiblyLost() {
        return possiblyLost;
    }

    public void setPossiblyLost(boolean possiblyLost) {
        this.possiblyLost = possiblyLost;
    }

    public String getSubEp() {
        return subEp;
    }

    public void setSubEp(String subEp) {
        this.subEp = subEp;
    }

    public String getBridgedChannel() {
        return bridgedChannel;
    }

    public void setBridgedChannel(String bridgedChannel) {
        this.bridgedChannel = bridgedChannel;
    }

    public boolean updateCallStateMachine(HopperState newState, long tst) {

        HopperState currentState = getState();
        // Stamped before the switch, so even an update that is rejected below counts as a
        // sighting; the lost flag itself is only cleared if a branch calls setState.
        updateLastSeen();

        if (isPossiblyLost()) {
            logger.error("Good news! call {} recovered - not LOST anymore", this);
        }

        switch (newState) {

            case REQUESTED:
                setState(newState);
                setTst_schedule(tst);
                break;

            case DIALLING:
                // Only REQUESTED can move to DIALLING; a repeated DIALLING is ignored without
                // logging, any other source state is logged and ignored.
                if (currentState == HopperState.REQUESTED) {
                    setState(HopperState.DIALLING);
                    setTst_originate(tst);
                } else if (currentState != HopperState.DIALLING) {
                    logger.error("Impossible state DIALLING received in state {} for {}", currentState, this);
                }
                break;

            case CONNECTED:
            case RS_BUSY:
            case RS_NUMBER:
            case RS_NOANSWER:
            case RS_NOAGENT:
            case RS_REJECTED:
                // Outcome states are accepted only from these four states; a CONNECTED update
                // while already CONNECTED re-stamps tst_connect.
                if (currentState == HopperState.RD_AGENTREQ ||
                    currentState == HopperState.REQUESTED ||
                    currentState == HopperState.DIALLING ||
                    currentState == HopperState.CONNECTED) {

                    setState(newState);
                    // Covers calls that skipped DIALLING: originate is set just after schedule so
                    // it is non-zero and ordered, e.g. schedule 1000 gives originate 1001.
                    if (getTst_originate() == 0) {
                        setTst_originate(getTst_schedule() + 1);
                    }
                    setTst_connect(tst);
                } else {
                    logger.error("CONNSIM - Ignoring: new state {} received in state {} for {}", newState, currentState, this);
                }
                break;

            case TRANSFERRED:
                // TRANSFERRED from any other state is dropped silently, with no log line.
                if (currentState == HopperState.CONNECTED) {
                    setState(newState);
                }
                break;

            case UNKNOWN:
                break;

            case SCHEDULED:
            case RD_SCHEDULED:
                // Nothing to do
                break;

            case RD_AGENTREQ:
                setState(newState);
                setTst_schedule(tst);
                break;

            case TERMINATED:
            case RS_TIMEOUT:
            case RS_ERROR:
                if (currentState == HopperState.CONNECTED || currentState == HopperState.TRANSFERRED) {
                    setState(newState);
                    setTst_terminate(tst);
                } else {
                    if (currentState == HopperState.DIALLING || currentState == HopperState.REQUESTED) {
                        // RS_TIMEOUT and RS_ERROR keep their value before connection; only a plain
                        // TERMINATED is turned into RS_REJECTED.
                        if (newState == HopperState.TERMINATED) {
                            // A call terminated before connecting counts as rejected
                            newState = HopperState.RS_REJECTED;
                        }
                        setState(newState);
                        setTst_terminate(tst);
                    } else {
                        // From RD_AGENTREQ only RS_ERROR ends the call; TERMINATED and RS_TIMEOUT
                        // are logged and ignored.
                        if (currentState == HopperState.RD_AGENTREQ && newState == HopperState.RS_ERROR) {
                            setState(newState);
                            setTst_terminate(tst);
                        } else {
                            logger.error("TERMSIM - Ignoring: new state {} received in state {} for {}", newState, currentState, this);
                        }
                    }
                }
                break;

            case RS_LOST:
                logger.warn ("You should not set a call to RS_LOST with an UPDATE.... {}", this);
                // Accepted from any state; the timestamp goes to connect or terminate depending on
                // whether the call ever connected.
                updateTimestampLost(tst);
                setState(newState);
                break;

            default:
                logger.error("Invalid state update {} -> {} for {}", currentState, newState, this);
        }

        boolean stateChanged = false;
        // Compares against the state at entry, so a REQUESTED update on a REQUESTED call returns
        // false even though tst_schedule was rewritten.
        if (getState() != currentState) {
            stateChanged = true;
        }

        return stateChanged;
    }

    public void updateTimestampLost(long tst) {
        // A zero connect time is read as never connected, so the lost time fills that slot and
        // tst_terminate stays zero.
        if (getTst_connect() == 0) {
            // Not even connected
            setTst_connect(tst);
        } else {
            setTst_terminate(tst);
        }
    }

    /**
     * Calculates the number we are going to dial on the call
     * @return Number to dial
     */
    public String getCurrentNumber() {
        List<String> numbers = getCr().getAllNumbers();
        // The retry count wraps over the list, e.g. three numbers and nRetry 4 give index 1; an
        // empty list makes the modulo throw ArithmeticException.
        return numbers.get(U.pos(getnRetry() % numbers.size()));
    }
}
