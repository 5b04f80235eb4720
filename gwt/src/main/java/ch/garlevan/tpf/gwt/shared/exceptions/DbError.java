package ch.garlevan.tpf.gwt.shared.exceptions;

import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;

/**
 * Db Error.
 *
 * To be used to signal problems in the dababase. Most probably
 * you've put a string too big for the field to hold.
 */
@SuppressWarnings("serial")
public class DbError extends TpfGwtException {

    /**
     * Class constructor
     */
    public DbError() {
        // super() leaves status UNDEFINED; overwriting it here makes every DbError report
        // ERROR_DB.
        super();
        status = SvcStatus.ERROR_DB;

    }

}
