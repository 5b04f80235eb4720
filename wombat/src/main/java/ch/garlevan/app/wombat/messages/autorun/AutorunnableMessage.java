/*
 * Base for messages that carry their own work. A subclass supplies process() and getLogger(), and
 * callers run it through processSafely(). A subclass that needs a database must call
 * setupJdbcEnvironment before openConnection, because both JDBC settings start empty.
 */
package ch.garlevan.app.wombat.messages.autorun;

import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.MsgCustom;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.common.exceptions.TechException;

import java.sql.Connection;

import org.slf4j.Logger;

public abstract class AutorunnableMessage extends MsgCustom {
    
    private String jdbcUri = "";
    private String jdbcDriver = "";
    
    /** Allow the message to have a JDBC connection open */
    public Connection conn = null;
    
    public void setupJdbcEnvironment( String jdbcDriver, String jdbcUri ) {
        this.jdbcUri = jdbcUri;
        this.jdbcDriver = jdbcDriver;
    }
    
    public void openConnection() throws TechException {
        conn = SQL.openConnection(jdbcDriver, jdbcUri);
    }    
    
    /**
     * Hides the _real_ process method and closes the connection if any.
     */    
    public Msg processSafely() {
        // Stays null when process() throws, so the caller cannot tell a failed run from one that
        // has no reply.
        Msg ret = null; 
        try {
            ret = process();
        } catch( Throwable t ) {
            getLogger().error("Error processing AutorunnableMessage", t );
        } finally {
            // Runs even after a Throwable, so the connection is released on both paths.
            SQL.closeConnection( conn );
        }
        return ret;
    }
    
    public abstract Msg process() throws Exception;
    public abstract Logger getLogger();

}
