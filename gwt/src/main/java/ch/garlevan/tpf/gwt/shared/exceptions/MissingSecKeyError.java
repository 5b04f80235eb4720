/*
 * Exception whose no-argument constructor sets the inherited status field to MISSING_SEC_KEY.
 */
package ch.garlevan.tpf.gwt.shared.exceptions;

import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;

public class MissingSecKeyError   extends TpfGwtException {
    
public MissingSecKeyError() {
    this.status = SvcStatus.MISSING_SEC_KEY;
    }
}
