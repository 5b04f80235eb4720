package ch.garlevan.tpf.gwt.srv.servlets;

import ch.garlevan.tpf.gwt.shared.exceptions.JavaError;
import ch.garlevan.tpf.gwt.shared.exceptions.MissingSecKeyError;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsgErrorContainer;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LUser;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Provides a "factory" to create a TpfGwtProcessor from
 * a request, and execute it.
 */
public abstract class TpfGwtProcessor {

    public ResourceConsole resourceConsole = null;

    public static Logger logger = Logger.getLogger(TpfGwtProcessor.class.toString());

    public static TpfGwtProcessor factory( TpfMsg req ) throws TpfGwtException {
        TpfGwtProcessor rp = null;

        try {
            logger.fine("About to create " + req.getProcessor());

            Object o = Class.forName(req.getProcessor()).newInstance();
            rp = (TpfGwtProcessor) o;
            rp.setMessage(req);

            logger = Logger.getLogger( req.getProcessor() );

            return rp;

        } catch (Throwable e) {
            String realException = U.stringifyException(e);
            logger.severe( realException );

            JavaError je = new JavaError();
            je.setErr( "Processor Factory for '" + req.getProcessor() + "'", realException );
            throw je;

        }

    }

    public void setResourceConsole( ResourceConsole rc ) throws TpfGwtException {
        resourceConsole = rc;
        onProcessorInit();
    }

    /*
    Invoked to load the TpfMsg which was transformed into the current processor
     */
    public abstract void setMessage (TpfMsg message);

    /*
    After "process" is executed, this will provide access to the
    responses collected by the processor.
     */
    public abstract List<TpfMsg> getResponseMessages ();

    /*
     Informs the caller of the processor's data needs
     */
    public abstract ProcessorNeeds getNeeds();

    /*
    Where the processor does its work. Provide AT LEAST ONE response message.
     */
    public abstract void process() throws TpfGwtException;

    public static TpfMsg err( TpfMsg in, Throwable t, ResourceConsole rc) {
        TpfMsg errMsg = new TpfMsg();
        errMsg.requestId = in.requestId;
        errMsg.toPanel = in.toPanel;

        TpfMsgErrorContainer errCont = new TpfMsgErrorContainer();

        if (rc.userContext != null) {

            String licensee = rc.userContext.getS("SYS_LIC_user");
            String keys = rc.userContext.getS("SYS_LIC_keys");
            String plex = rc.userContext.getS("SYS_LIC_plex");

            errCont.licensee = licensee+"/"+keys;
            errCont.plex = plex;

        }

        if (t instanceof TpfGwtException) {
            TpfGwtException ee = (TpfGwtException)t;
            errCont.errorText = U.stringifyException( ee );

            errMsg.setError( ee.status, errCont, ee.description);

        } else {
            errCont.errorText = U.stringifyException( t );

            errMsg.setError( SvcStatus.ERROR, errCont, t.toString() );

        }

        return errMsg;

    }

    public List<TpfMsg> msgAsList( TpfMsg m ) {
        List<TpfMsg> l = new ArrayList<TpfMsg>(1);
        l.add(m);
        return l;
    }

    /**
     * Called to initialize the processor - override me!
     * @throws TpfGwtException
     */
    public void onProcessorInit() throws TpfGwtException {
        logger.fine("Processor init  - override me ");
    }

    /**
     * Called to dispose the processor - override me!
     * @param withRollback
     */
    public void onProcessorDispose( boolean withRollback) {
        logger.fine("Processor dispose  - override me - Rollback?" + withRollback);
    }

    /**
     * Called after setResourceConsole() and before process(): checks that the caller
     * may run this processor - override me!
     * @param controllerType
     * @throws Exception
     */
    public void assertSecurityContext( ControllerType controllerType ) throws Exception {
    }

    /**
     * Fails with MissingSecKeyError when the logged-on user lacks the security key.
     * Calls over HTTP are not checked here: they are guarded by the API token.
     * @param controllerType
     * @param securityKey
     * @throws TpfGwtException
     */
    public void doAssertSecurityKey( ControllerType controllerType, String securityKey ) throws TpfGwtException {
        if (controllerType == ControllerType.CONTROLLER_OVER_HTTP) {
            return;
        }

        LUser user = (resourceConsole == null) ? null : resourceConsole.getLUser();
        if (user == null || !user.hasKey(securityKey)) {
            throw new MissingSecKeyError();
        }
    }

}
