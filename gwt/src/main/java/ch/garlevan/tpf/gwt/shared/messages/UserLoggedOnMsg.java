package ch.garlevan.tpf.gwt.shared.messages;

import ch.garlevan.tpf.gwt.shared.containers.GwtLUser;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * userLoggedOnMsg
 *
 * Communicates a successful Logon or Loggoff. Please note
 * that this simple class will be used to hook all kind of
 * Logon plugins.
 */
@SuppressWarnings("serial")
public class UserLoggedOnMsg extends TpfMsg implements IsSerializable {

    /**
     * Attribute
     * 
     * Contains the LUser. Set to null upon loggoff
     */
    public GwtLUser user= null;

    /**
     * Constructor
     */
    public UserLoggedOnMsg() {
        super();
    }

    /**
     * Getter
     */
    @Override
    public String getProcessor() {
        return "ch.garlevan.tpf.gwt.srv.processors.UserLoggedOnProcessor";
    }


    /**
     * Builds a Log in message for a user.
     * 
     * @param me Reference panel
     * @param login a login or an email address
     * @param pass password of the user
     * @return a message that the caller will send to the server
     */
    public static UserLoggedOnMsg doLogon(String me, String login, String pass) {
        // The password travels in the message as given in plain text; no hashing is done here.
        GwtLUser u= new GwtLUser();
        u.stLogin= login;
        u.stPassword= pass;
        UserLoggedOnMsg T= new UserLoggedOnMsg();
        T.toPanel= me;
        T.user= u;
        // Blocks the panel until the server answers the login.
        T.lockUntilComplete= true;
        return T;
    }

    
    /**
     * Builds a logoff message which the server will check
     * 
     * @param me Reference panel
     */
    public static UserLoggedOnMsg doLogoff(String me) {
        // A null user is what tells a logoff apart from a logon.
        UserLoggedOnMsg T= new UserLoggedOnMsg();
        T.toPanel= me;
        T.user= null;
        return T;
    }

}
