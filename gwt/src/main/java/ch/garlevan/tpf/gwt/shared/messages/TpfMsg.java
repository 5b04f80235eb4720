package ch.garlevan.tpf.gwt.shared.messages;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * This is the most basic implementation of a message between client and
 * server.
 *
 * It might hold fields for all the used objects.
 */
@SuppressWarnings("serial")
public class TpfMsg<T> implements IsSerializable {


    /* ********************************************* Attributes */

    /**
     * The processor that will handle this message on the server side.
     */
    public String getProcessor() {
        // Placeholder that subclasses override with their own processor class name.
        return "------";
    }


    /** ID of this compulsory request */
    public String requestId= "";

    /** If set, will block the panel until the answer comes back */
    public boolean lockUntilComplete= false;

    /** Status of the response */
    public SvcStatus responseStatus= SvcStatus.UNDEFINED;

    /** Message shown to the user about the response */
    public String responseMessage= "";

    /** Where to submit this message on the panel */
    public String toPanel= "";

    /** Container of the error, if any */
    public TpfMsgErrorContainer responseLog= null;



    /* ******************************* methods ***************/

    /**
     * This message will encapsulate an error into a message container.
     *
     * The messageContainer will also feature, in special conditions, a
     * message for the user (only by providing a string).
     *
     * @param errType error type
     * @param ec container of the error
     * @param userMessage a string to be shown to the user, if not empty
     * 
     */
    public void setError(SvcStatus errType, TpfMsgErrorContainer ec, String userMessage)  {
        // This value is overwritten at the end of the method by errType.
        this.responseStatus= SvcStatus.ERROR;
        // A null userMessage throws here; an empty one falls back to the error container's text.
        if (userMessage.length() > 0) {
            this.responseMessage= userMessage;
        } else {
            // ec must not be null here or when the message stores it.
            this.responseMessage= ec.errorText;
        }
        this.responseLog= ec;
        this.responseStatus= errType;
    }



    /**
     * When processing this message, the client might wish to send back an answer
     * to the server. In this case, he can set the requestID to look like the original
     * message he received. The answer will then correctly route to the caller.
     *
     * Please note that the same *message object* can be reused, and sent back, if
     * you need to chat around for a while. This is a way to reuse the same
     * object until completion, while the client can keep track of an id stack,
     * provided by the requestId.
     * 
     * @param MessageToAnswer
     * @return this message
     */
    public TpfMsg asReplyTo(TpfMsg MessageToAnswer) {
        // The new id appends "/" and the current milliseconds to the previous id, so repeated
        // replies grow a path. For example, "a" becomes "a/1700000000000".
        requestId= MessageToAnswer.requestId+ "/"+ System.currentTimeMillis();
        toPanel= MessageToAnswer.toPanel;
        // A reply never blocks the panel, even if the original message did.
        lockUntilComplete= false;
        return this;
    }



    /**
     * String representation of this message
     */
    @Override
    public String toString() {
        // Uses only status and message; requestId and toPanel are left out.
        return responseStatus+ ": "+ responseMessage;
    }






}
