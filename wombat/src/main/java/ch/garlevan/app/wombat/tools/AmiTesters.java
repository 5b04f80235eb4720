/*
 * Runs one-shot checks against an Asterisk Manager Interface. Each launch method connects over
 * TCP, logs in, and may check for a queue or originate a call to the Milliwatt application; it
 * then logs off and closes the socket in a finally block. The socket, streams and readers are
 * instance fields shared by every helper, so an instance should serve one test at a time. Replies
 * are read as blocks of lines ended by an empty line, and any failure reaches the caller as a
 * TechException.
 */
package ch.garlevan.app.wombat.tools;

import ch.garlevan.app.wombat.AMI.AstManagerProcess;
import ch.garlevan.app.wombat.AMI.Commands.tools.MgrAction;
import ch.garlevan.app.wombat.AMI.Containers.AsteriskResponseBlock;
import ch.garlevan.app.wombat.ui.shared.enums.AmiVersion;
import ch.garlevan.app.wombat.ui.shared.msg.PbxTestMsg;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.exceptions.TechException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmiTesters {
    Socket sock = null;
    InputStream input = null;
    OutputStream output = null;
    InputStreamReader inputReader = null;
    BufferedReader reader = null;
    /**
     * Replaced by openSocket with the version parsed from the connection banner.
     */
    AmiVersion dataSourceType = AmiVersion.AMI_10;
    Logger logger = LoggerFactory.getLogger( AmiTesters.class );
    
    boolean logVerbose = true;
    long amiTime = 0;
    boolean connected = false;
    /**
     * Number of reply blocks read while waiting for an action's answer before giving up.
     */
    int MAX_ATTEMPTS = 100;
    
    // ----------------- MAIN METHODS ----------------
    
    public boolean launchServerTest(PbxTestMsg msg) throws TechException {
        
        String user = msg.user;
        String pass = msg.pass;
        String server = msg.server;
        int port = msg.port;
        try {
            amiTime = System.currentTimeMillis();
            connected = connectToAsterisk_noEvents( user, pass, server, port );
            // The login-only test logs off straight after a successful login.
            if ( connected ) {
                disconnectFromAsterisk();
            }
            // False when the PBX rejects the login; in that case no logoff is sent.
            return connected;
        } catch( IOException io) {
            // The IOException is caught first so that socket errors get their own message;
            // everything else gets the generic one.
            throw new TechException("I/O Exception while attempting Asterisk AMI Connection");
        } catch( Throwable t ) {
            throw new TechException("Asterisk AMI Connection Failed.");
        } finally {
            // After a logoff this closes the streams a second time; closing an already closed Java
            // stream or socket has no effect.
            closeSocket();
        }
    }
    
    public boolean launchTrunkTest(PbxTestMsg msg) throws TechException {
        String dialString = msg.dialString;
        boolean ok = false;
        try {
            amiTime = System.currentTimeMillis();
            connected = connectToAsterisk_noEvents( msg.user, msg.pass, msg.server, msg.port );
            if ( connected ) {
               // Dialing runs only after a successful login, so ok stays false otherwise.
               ok = dialExtensionMilliwatt( dialString );
               disconnectFromAsterisk();
            }
            // Reaches logoff only when dialing returns normally; an exception closes the socket
            // without logging off.
            return connected && ok;
        } catch( IOException io) {
            throw new TechException("I/O Exception while attempting Asterisk AMI Connection");
        } catch( Throwable t ) {
            throw new TechException("Asterisk AMI Connection Failed.");
        } finally {
            closeSocket();
        }
    }
    
    public boolean launchEndpointTest(PbxTestMsg msg) throws TechException {
        String dialString = msg.dialString;
        String queue = msg.queue;
        boolean ok = false;
        boolean queueOK = false;
        try {
            amiTime = System.currentTimeMillis();
            connected = connectToAsterisk_noEvents( msg.user, msg.pass, msg.server, msg.port);
            if ( connected ) {
                // ENDPOINTPHONE skips the queue lookup. For any other test type the queue must
                // exist first, or no call is placed and the result is false.
                if( msg.testType == PbxTestMsg.TestType.ENDPOINTPHONE) {
                    queueOK = true;
                } else {
                    queueOK = checkForQueue( queue );
                }
                if( queueOK ) {
                    ok = dialExtensionMilliwatt( dialString );
                }
                // Logs off even when the queue was missing, so a rejected queue still ends the
                // session cleanly.
                disconnectFromAsterisk();
            }
            return connected && ok && queueOK;
        } catch( IOException io) {
            throw new TechException("I/O Exception while attempting Asterisk AMI Connection");
        } catch( Throwable t ) {
            throw new TechException("Asterisk AMI Connection Failed.");
        } finally {
            closeSocket();
        }        
    }
    
    // ---------------- PBX COMMANDS ----------------------
    
    protected boolean connectToAsterisk_noEvents( 
            String user, 
            String secret, 
            String HostName, 
            int Port ) throws IOException {
        
        // Logged at warn level so that connection attempts show up with default log settings.
        logger.warn( "Connecting to {}:{}", HostName, Port );
        stateDisconnected();
        openSocket( HostName, Port );
        // The first block read after the Login action is expected to carry its Response.
        sendSocketOutput( MgrAction.Login(user, secret, false).toString() );
        // The match is case-insensitive, so "Success" and "success" both count as logged in.
        String res = readCompleteBlock().getResponse();
        if( res.equalsIgnoreCase("success") ) {
            logger.warn( "Logged on OK" );
            stateConnected();
            return true;
        } else {
            logger.error( "Error logging on - '" + res + "'");
            return false;
        }
    }
    
    protected void disconnectFromAsterisk() throws IOException {
        // Sends Logoff without reading the reply, then tears the socket down.
        sendSocketOutput( MgrAction.LogOff() );
        closeSocket();
        logger.warn( "Disconnected  from Asterisk");
    }

    /**
     * Discards pending events until a block reports isEmpty, so older output does not get mixed
     * into the reply to the next action.
     */
    protected void drainEvents() throws IOException {
        AsteriskResponseBlock tmp = null;
        while( !(tmp=readCompleteBlock()).isEmpty() ) {
            // read all blocks
        }
    }
    
    /** Dials the given number to the Milliwatt application and returns if the call went OK. */
    protected boolean dialExtensionMilliwatt(String number) throws IOException {
        // Clears queued events first, so the scan below sees mostly output produced after the
        // Originate.
        drainEvents();
        MgrAction m = MgrAction.SyncOriginate(number, "", "", "Milliwatt", "", 60000);
        m.addParm("CallerID", "* WombatDialer *");
        sendSocketOutput( m );
        
        // Blocks with another ActionID, such as unrelated events, are skipped. A quiet socket ends
        // each block after about 500 ms, so 100 attempts take roughly 50 s before the timeout
        // branch.
        for( int i=0; i<MAX_ATTEMPTS; i++ ) {
            AsteriskResponseBlock r = readCompleteBlock();
            // The reply is matched to this Originate through the ActionID carried in the action.
            if( r.getActionID().equalsIgnoreCase(m.getActionID()) ) {
                String res = r.getResponse();
                if( res.equalsIgnoreCase("success")) {
                    logger.debug("Milliwatt OK on '{}",number);
                    return true;
                } else {
                    logger.warn("Error with Milliwatt call on '{}' - {}", number, res  );
                    return false;
                }
            }
        }
        
        logger.warn("Timeout on Milliwatt call on '{}'", number );
        return false;
    }
    
    protected boolean checkForQueue(String queue) throws IOException {
        drainEvents();
        
        // QueueStatus answers with a response, then events, then a completion event, all tagged
        // with this action's ActionID.
        MgrAction m = MgrAction.QueueStatusForQ(queue);
        sendSocketOutput( m );
        
        for( int i=0; i<MAX_ATTEMPTS; i++ ) {
            AsteriskResponseBlock r = readCompleteBlock();
            // Only blocks tagged with this request count. A QueueParams event naming the queue,
            // compared case-insensitively, means the queue exists.
            if( r.getActionID().equalsIgnoreCase(m.getActionID()) ) {
                // Check
                if( r.getEvent().equalsIgnoreCase("QueueParams")
                        && r.getSafe("Queue").equalsIgnoreCase( queue )) {
                    logger.info("Queue {} found", queue );
                    return true;
                } else if( r.getEvent().equalsIgnoreCase( m.getActionComplete()) ) {
                    // The completion event arrived without a matching QueueParams, so the queue is
                    // absent.
                    logger.warn("Queue {} not found @ Actioncomplete", queue );
                    return false;
                }
            }
        }
        
        // 100 blocks went by without a QueueParams or completion event for this action.
        logger.warn("Queue {} not found - too many blocks went by.", queue );
        return false;
    }
    
    
    // ---------------- SOCKET MANAGEMENT ----------------------
    
    private void openSocket( String host, int port ) throws IOException {
        // Any failure here, including an unknown host or a timeout, is rethrown as an IOException
        // that includes the stack trace text.
        try {
            sock = new Socket();
            InetSocketAddress sockaddr = new InetSocketAddress(InetAddress.getByName(host), port);
            // Waits at most 2000 ms for the TCP connect; the error message below reports the same
            // figure.
            sock.connect( sockaddr, 2000);
            input = sock.getInputStream();
            output = sock.getOutputStream();

            inputReader = new InputStreamReader( input, SrvTools.UTF8 );
            reader = new BufferedReader( inputReader );

            // The first line after connecting is the AMI banner, which is parsed into the version.
            // If no line arrives within about 500 ms, an empty string is passed instead.
            dataSourceType = AmiVersion.build(readSocketResponse_blocking());
            
        } catch( Exception e ) {
            throw new IOException( 
                    "Error TCP connecting to: " + host + ":" + port + " timeout: " + 2000 + "ms\n" +
                    U.stringifyException( e )
                    );
        }
    }

    /**
     * Closes the reader chain, then the streams, then the socket. Errors are logged rather than
     * thrown, so it can run from finally blocks; the fields are not reset to null.
     */
    public void closeSocket() {
        try {
            if ( reader != null ) {
                reader.close();
            }
            if ( inputReader != null ) {
                inputReader.close();
            }
            if ( input != null ) {
                input.close();
            }
            if ( output != null ) {
                output.close();
            }
            if ( sock != null ) {
                if ( sock.isConnected() ) {
                    sock.close();
                }
            }
        } catch( Throwable t ) {
            logger.error("Exception trying to close resources", t );
        }

    }    
    
    // ------------------ READERS ------------------------
    
    private String readSocketResponse() throws IOException {
        // ready() returning false gives null at once instead of waiting for data.
        if( reader.ready() ) {
            return reader.readLine();
        } else {
            return null;
        }
    }
    
    /**
     * Read continuously or till the time is not up.
     */
    private String readSocketResponse_blocking() throws IOException {
        // Polls 50 times with a 10 ms sleep, so it gives up after about 500 ms.
        String res = null;
        for( int i = 50; i > 0; i-- ) {
            res = readSocketResponse();
            if( res != null ) {
                return res;
            } else {
                sleep(10);
            }
        }
        // The empty string on timeout is the same value readCompleteBlock takes as the end of a
        // block.
        return "";
    }
    
    private AsteriskResponseBlock readCompleteBlock() throws IOException {
        AsteriskResponseBlock block = new AsteriskResponseBlock();
        
        String curline = null;
        
        final long timeStart = System.currentTimeMillis();
        
        // Every line is added, including the final empty one. A timeout therefore ends the block
        // exactly as a blank separator line would.
        do {
            curline = readSocketResponse_blocking();
            block.addEntry( curline );
        } while(curline.length()>0);

        // Logs the block along with the time spent waiting for it.
        logIO( "BlockRead", timeStart, block );

        return block;
    }
    
    // ------------------- WRITERS --------------------
    
    public boolean sendSocketMessage( MgrAction msg ) {
        // Turns a write failure into false and a DISCONNECTED log entry instead of an exception.
        boolean ret = true;
        try {
            sendSocketOutput(msg);
        } catch( IOException io ) {
            stateDisconnected();
            ret = false;
        }
        return ret;
    }
    
    /**
     * Sends a MgrAction (a Manager message action) to the PBX. 
     * @throws IOException 
     */
    public void sendSocketOutput( MgrAction msg ) throws IOException {
        long timeStart = System.currentTimeMillis();
        sendSocketOutput( msg.toString() );
        logIO( "BlockWrite", timeStart, msg );
    }
    
    /** Write a string to the socket */
    public void sendSocketOutput( String command ) throws IOException {
        // Writes the text as UTF-8 bytes and flushes at once. If no socket was ever opened, it
        // throws instead of dropping the command.
        byte[] commandXX = command.getBytes( SrvTools.UTF8 );
        if ( output != null ) {
            output.write( commandXX );
            output.flush();
        } else {
            logger.error( "Cannot write on closed socket  - " + command );
            throw new IOException( "Out socket not initialized" );
        }
    }    
    
    // ------------------- LOGGERS ----------------------
    
    private void sleep( int ms) {
        // Interruptions are ignored, so the polling loop in readSocketResponse_blocking keeps
        // going.
        try {
            Thread.sleep(ms);
        } catch( Exception e ) {
            
        }
    }    
    
    private void stateDisconnected() {
        trackState( AstManagerProcess.ManagerStatus.DISCONNECTED);
    }
    
    private void stateConnected() {
        trackState( AstManagerProcess.ManagerStatus.CONNECTED);
    }
    
    /**
     * State is not stored; each change is only written to the info log.
     */
    private void trackState( AstManagerProcess.ManagerStatus status) {
        logger.info("New manager status: " + status );
    }
    

    
    /** Logs or displays a send/receive block (and how long it took */
    public void logIO( String msg, long timeMs, AsteriskResponseBlock r ) {
        // Elapsed milliseconds since timeMs, added to the label as "(optime:N)".
        long delta = System.currentTimeMillis() - timeMs;
        msg = msg + " (optime:" + delta + ")";
        logIO( msg, r );
    }
    
    /** Logs or displays a send/receive block */
    public void logIO( String msg, AsteriskResponseBlock r ) {
        // Skips building the message when info logging is off.
        if( logger.isInfoEnabled() ) {
            if( !r.isEmpty() ) {
                logger.info( "{}\n{}", msg, r );
            } else {
                logger.info( "{}" , msg);
            }
        }
    }    
    
    /**
     * Unlike the block overload, this prints timeMs itself, the start timestamp, and not an
     * elapsed time.
     */
    public void logIO( String msg, long timeMs, MgrAction a ) {
        if( logger.isInfoEnabled() ) {
            logger.info( "{}: {}\n{}", msg, timeMs, a);        
        }
    }    
}
