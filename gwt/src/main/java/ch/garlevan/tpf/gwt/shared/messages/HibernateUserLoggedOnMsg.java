package ch.garlevan.tpf.gwt.shared.messages;

import ch.garlevan.tpf.gwt.shared.containers.GwtLUser;

import com.google.gwt.user.client.rpc.IsSerializable;

@SuppressWarnings("serial")
public class HibernateUserLoggedOnMsg extends UserLoggedOnMsg implements IsSerializable {
    

    /** Class constructor. */
    public HibernateUserLoggedOnMsg() {
        super();
    }

    @Override
    public String getProcessor() {
        // Overrides the parent processor, so this message is routed to the Hibernate-specific
        // processor class named here.
        return "ch.garlevan.tpf.gwt.srvHib.processors.HibernateUserLoggedOnProcessor";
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
        // Static methods are not overridden: this doLogon is separate from UserLoggedOnMsg.doLogon
        // and builds the Hibernate subtype.
        GwtLUser u= new GwtLUser();
        u.stLogin= login;
        u.stPassword= pass;
        HibernateUserLoggedOnMsg T= new HibernateUserLoggedOnMsg();
        T.toPanel= me;
        T.user= u;
        // The panel is blocked until the login answer comes back.
        T.lockUntilComplete= true;
        return T;
    }

        
    /**
     * Builds a logoff message which the server will check
     * 
     * @param me Reference panel
     */
    public static UserLoggedOnMsg doLogoff(String me) {        
        // A null user marks the message as a logoff; lockUntilComplete keeps its false default.
        HibernateUserLoggedOnMsg T= new HibernateUserLoggedOnMsg();
        T.toPanel= me;
        T.user= null;
        return T;
    }


}
