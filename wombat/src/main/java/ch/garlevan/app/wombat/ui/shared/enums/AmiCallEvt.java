package ch.garlevan.app.wombat.ui.shared.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum AmiCallEvt {

    /*

Newchannel - fires whenever a channel is created
Newstate - fires whenever the channel state changes
Dial - shows when a call is placed
Link - bridge started, channels linked.  this happens actually *after* state = Up
Unlink - bridge ended, channels unlinked.
Hangup - fires when it's hungup
     *
     */

    NewChannel, // will not tell anything about the callerID, so it is probably useful if we wait a bit before the caller ID has been seen
    Newstate,  // a state changed. If the call is Up the callerID is also visible and we can get the ANI
    Hangup,
    Masquerade,
    Rename,
    LocalBridge,
    Bridge,
    BridgeEnter,
    BridgeLeave,
    BridgeDestroy,
    BlindTransfer,
    AttendedTransfer,
    VarSet,
    ExtensionStatus,
    NewAccountCode,
    NewCallerid,
    Newexten,
    RTCPSent,
    RTCPReceived,
    Registry,
    OriginateResponse,
    UserEvent,
    Status, // used by asterisk for the list of active calls
    DUMMY; // we occasionally see an empty event.


    /**
     * Events in this list are frequent but carry nothing the call tracking needs, so they can be
     * skipped. The list is unmodifiable and throws if changed at runtime.
     */
    public static final List<AmiCallEvt>  BLACKLISTED_EVENTS = Collections.unmodifiableList(
            Arrays.asList(
                    AmiCallEvt.VarSet,
                    AmiCallEvt.ExtensionStatus,
                    AmiCallEvt.NewAccountCode,
                    AmiCallEvt.NewCallerid,
                    AmiCallEvt.Newexten,
                    AmiCallEvt.RTCPSent,
                    AmiCallEvt.RTCPReceived,
                    AmiCallEvt.Registry
            ));


}
