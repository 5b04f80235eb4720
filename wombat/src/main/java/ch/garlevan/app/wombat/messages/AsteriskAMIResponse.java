/*
 * Wraps a block of AMI response data addressed from one pid to another. build attaches the blocks
 * first and then addresses the message through postalize.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.app.wombat.AMI.Containers.ResponseBlocks;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.MsgCustom;

/**
 *
 * Asterisk Response message
 *
 */
public class AsteriskAMIResponse extends MsgCustom {

    private ResponseBlocks amiResponse = null;

    public AsteriskAMIResponse() {
    }

    @Override
    public String toString() {
        // Appends the response blocks' own text, so amiResponse must be set before this is called.
        return super.toString() + " AsteriskAmiResponse " + amiResponse.toString();
    }

    /**
     * Addresses the message by setting the sender and receiver pids separately, with fromPid as
     * sender and toPid as receiver.
     */
    public void postalize(PID fromPid, PID toPid) {
        setFromPid(fromPid);
        setToPid(toPid);
    }

    public static AsteriskAMIResponse build(PID fromPid, PID toPid, ResponseBlocks amiResponse) {
        AsteriskAMIResponse m = new AsteriskAMIResponse();
        m.setAmiResponse(amiResponse);
        m.postalize(fromPid, toPid);
        return m;
    }

    /**
     * @return the amiResponse
     */
    public ResponseBlocks getAmiResponse() {
        return amiResponse;
    }

    /**
     * @param amiResponse the amiResponse to set
     */
    public void setAmiResponse(ResponseBlocks amiResponse) {
        this.amiResponse = amiResponse;
    }
}
