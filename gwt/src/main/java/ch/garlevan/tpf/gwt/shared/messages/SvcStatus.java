/*
 * Status codes carried by messages and exceptions; UNDEFINED is the default for both until
 * something sets another value.
 */
package ch.garlevan.tpf.gwt.shared.messages;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Status returned from the server
 */
public enum SvcStatus implements IsSerializable {

    UNDEFINED,
    OK,
    LOGIN_REQD,
    LOGIN_ERROR,
    ALERT,
    ERROR_CONSTRAINT,
    ERROR_OPTILOCK,
    ERROR_LLM,
    ERROR_DB,
    ERROR_JAVA,
    ERROR,
    REPROCESS,
    MISSING_SEC_KEY,


    

}
