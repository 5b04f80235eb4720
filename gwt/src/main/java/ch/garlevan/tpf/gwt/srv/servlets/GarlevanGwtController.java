/*
 * Serves the GWT service call by running a queue of request messages through processors, one after
 * another, sharing one ResourceConsole. Each request is turned into a processor by class name. The
 * console is given the database connection and user session that processor asks for, the start and
 * logon checks run, and then the processor works. Replies marked REPROCESS go back into the queue
 * and the others go to the caller. A failure becomes an error reply for that request, and the
 * queue continues. The console is cleared once the queue is empty.
 */
package ch.garlevan.tpf.gwt.srv.servlets;

import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.shared.svc.TpfGwtService;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import it.garlevan.tpf.U;
import it.garlevan.tpf.transaction.servlets.common.ServletEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * GWT servlet. Orchestrates the processors and collects requests.
 */
public class GarlevanGwtController extends RemoteServiceServlet implements TpfGwtService {

    /**
     * Loaded in init and released in destroy. It supplies the JDBC driver, URL and license data
     * for every call.
     */
    ServletEnvironment ENV = new ServletEnvironment();
    Logger logger = Logger.getLogger(GarlevanGwtController.class.toString());

    @Override
    public void init() throws ServletException {
        ENV.init(this);
    }

    @Override
    public void destroy() {
        ENV.destroy(this);
    }

    @Override
    public List<TpfMsg> runServices(List<TpfMsg> requests) {
        // The GWT RPC entry point. The HTTP request comes from the servlet's per-thread request
        // state.
        return runServices(requests, this.getThreadLocalRequest(), ControllerType.GARLEVAN_GWT_CONTROLLER);
    }

    /**
     * For callers that bring their own HTTP request. Marking the call CONTROLLER_OVER_HTTP makes
     * doAssertSecurityKey skip its key check.
     */
    public List<TpfMsg> runServices(List<TpfMsg> requests_, HttpServletRequest httpRequest) {
        return runServices(requests_, httpRequest, ControllerType.CONTROLLER_OVER_HTTP);
    }

    public List<TpfMsg> runServices(List<TpfMsg> requests_, HttpServletRequest httpRequest, ControllerType controllerType) {

        // Copied because the loop removes and appends messages, which would otherwise change the
        // caller's list.
        List<TpfMsg> requests = new ArrayList<TpfMsg>(requests_);
        List<TpfMsg> answers = new ArrayList<TpfMsg>();

        // One console for the whole queue, so a connection or session opened for one processor is
        // reused by the next, since setDb opens only when none is open.
        ResourceConsole rc = new ResourceConsole();
        rc.httpRequest = httpRequest;
        rc.setLicenseInfo(ENV);

        TpfGwtProcessor p = null;

        int nProcessors = 0;
        while (requests.size() > 0) {

            TpfMsg req = requests.remove(0);

            // Caps the steps at 20, requeued REPROCESS replies included. The 21st message throws
            // straight out of the method.
            if (++nProcessors > 20) {
                throw new RuntimeException("Too many processors requested - might be an infinet loop?");
            }

            logger.fine("Step #" + nProcessors + " - Requested processor: " + req.getProcessor());

            // Passed to onProcessorDispose, so a processor that failed anywhere after its creation
            // can roll back.
            boolean haveErrors = false;
            p = null;

            try {

                p = TpfGwtProcessor.factory(req);

                // Use the env to configure the processor...
                ProcessorNeeds pn = p.getNeeds();
                if (pn.requiresDbConnection) {
                    rc.setDb(ENV.stJdbcDriver, ENV.stJdbcUrl);
                }
                if (pn.requiresUserSession) {
                    rc.setUserContext();
                }

                // Runs after the session setup because both checks read state that setUserContext
                // fills in: the new-context flag and the HTTP session.
                rc.checkStartable(pn.transactionMustBeStartable);
                rc.checkUserLoggedIn(pn.userMustBeloggedIn);

                // setResourceConsole also calls onProcessorInit, so initialization happens before
                // the security check and process.
                p.setResourceConsole(rc);
                p.assertSecurityContext(controllerType);
                p.process();

                List<TpfMsg> lReplies = p.getResponseMessages();

                for (TpfMsg reply : lReplies) {
                    // Example: a processor replying with one OK and one REPROCESS message sends
                    // the first to the client and runs the second as a later step.
                    if (reply.responseStatus == SvcStatus.REPROCESS) {
                        logger.fine("Requeueing msg " + reply.toString());
                        requests.add(reply);
                    } else {
                        logger.fine("Sending to client msg " + reply.toString());
                        answers.add(reply);
                    }
                }

            } catch (Throwable t) {

                logger.severe(U.stringifyException(t));
                haveErrors = true;

                // err keeps the request id and target panel, so the client can match the error to
                // the request that caused it.
                answers.add(TpfGwtProcessor.err(req, t, rc));

            } finally {

                if (p != null) {
                    p.onProcessorDispose(haveErrors);
                }

            }

        }

        // Release the DB connection and the session references.
        rc.blankOut();
        
        return answers;
    }

}
