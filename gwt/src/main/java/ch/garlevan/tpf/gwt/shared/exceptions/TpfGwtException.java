package ch.garlevan.tpf.gwt.shared.exceptions;

import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;

/**
 * A basic exception that can be used as a superclass for all the
 * others or just as an exception on his own. It is the main error
 * result will handle semi-automatically.
 * 
 */
@SuppressWarnings("serial")
public class TpfGwtException extends Exception {

    

    /* ************************************* attributes */
    

    /** The status of this exception. */
    public SvcStatus status= SvcStatus.UNDEFINED;

    /** Description of the exception. */
    public String description= "";

    /** Further technical information is to be found here */
    public String techDescription= "";
    


    /**
     * To string override.
     */
    @Override
    public String toString() {
        // Prints only the status and the user description; techDescription is left out of the
        // string.
        return "ReqException:"+ status+ " "+ description;
    }


    /**
     * This method sets up an exception starting from all its fields.
     * Allows for easier inserting in multi-line code blocks.
     * 
     * @param svcStatus
     * @param desc
     * @param toLog
     * @return
     */
    public static TpfGwtException raise(SvcStatus svcStatus, String desc, String toLog) {
        // Always builds the base class, never a subclass, whatever status is passed; the caller
        // still has to throw the result.
        TpfGwtException e= new TpfGwtException();
        e.status= svcStatus;
        e.description= desc;
        e.techDescription= toLog;
        return e;
    }

    /**
     * Builds an ALERT exception with the given description.
     *
     * @param desc description shown to the user
     * @return the exception
     */
    public static TpfGwtException raiseAlert(String desc) {
        // The technical description is set to an empty string, not null.
        return raise(SvcStatus.ALERT, desc, "");
    }

    /**
     * Sets up the error.
     * 
     * @param descr
     * @param log
     */
    public void setErr(String descr, String log) {
        // Overwrites both texts but leaves status unchanged.
        this.description= descr;
        this.techDescription= log;
    }

}
