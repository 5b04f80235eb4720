/*
 * Holds the outcome of one maintenance module run in public mutable fields: a label, a description
 * and a state. The static factories build ERROR and SKIPPED results. The module-based ones take
 * the label from getUpdateDescription, while the name-based error uses the name it is given.
 */
package ch.garlevan.tpf.dbcreator.dbtest;

public class UpdatePerformed {

    public enum State {
        OK,
        ERROR,
        SKIPPED,
        UNKNOWN
    }

    public String updater = "";
    public String description = "";
    /**
     * Stays UNKNOWN until a factory or a caller assigns a state.
     */
    public State success = State.UNKNOWN;
    

    public static UpdatePerformed buildError( String updaterName, String description ) {
        UpdatePerformed p = new UpdatePerformed();
        p.success = State.ERROR;
        p.updater = updaterName;
        p.description = description;
        return p;
    }

    public static UpdatePerformed buildError( BaseDbMaintModule b, String descr ) {
        UpdatePerformed result = new UpdatePerformed();
        result.success = State.ERROR;
        result.updater = b.getUpdateDescription();
        result.description = descr;
        return result;
    }

    public static UpdatePerformed buildSkipped( BaseDbMaintModule b, String descr ) {
        UpdatePerformed result = new UpdatePerformed();
        result.success = State.SKIPPED;
        result.updater = b.getUpdateDescription();
        result.description = descr;
        return result;
    }

}
