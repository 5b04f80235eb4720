/*
 * Asks the dialer for a JSON dump and returns it as the response text. The op parameter selects
 * which MsgDumpJson.IncludeReply mode is requested. The reply is awaited for up to five seconds on
 * a queue registered for this call, and that queue is removed in finally.
 */
package ch.garlevan.app.wombat.ui.svr.api;

import ch.garlevan.app.wombat.messages.MsgDumpJson;
import ch.garlevan.app.wombat.ui.shared.msg.api.DumpDialerAsJsonMsg;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;

import it.garlevan.tpf.U;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DumpDialerAsJsonProcessor extends BaseJsonApiProcessor {

	private final static Logger logger = LoggerFactory.getLogger(DumpDialerAsJsonProcessor.class);
	
	DumpDialerAsJsonMsg request = null;
	
	@Override
	public TpfMsg getResponseMsg() {
		return request;
	}

	@Override
	public ProcessorNeeds getNeeds() {
		return BaseApiProcessor.processorWithDbNoSession();
	}

	@Override
	public void setMessage(TpfMsg msg) {
        this.request = (DumpDialerAsJsonMsg) msg;
	}

	@Override
	public void process() throws TpfGwtException {
        PID pid = this.mc.registerExistingThread(DumpDialerAsJsonProcessor.class.getSimpleName());
		PID pidWombat = getPidWombat();
		try {
			// The op value is upper-cased and must name an IncludeReply constant; any other value
			// makes valueOf throw IllegalArgumentException, which is not caught here and leaves
			// process after finally removes the queue.
			MsgDumpJson.IncludeReply op = MsgDumpJson.IncludeReply.valueOf(request.getParm("op").toUpperCase());
			this.mc.send(MsgDumpJson.build(pid, pidWombat, op));
			// A timeout yields null, which fails the instanceof test below.
			Msg msg = this.mc.receive(pid, 5000);
			if (msg instanceof MsgDumpJson) {
				this.setResponseOK(((MsgDumpJson) msg).jsonDump);
			} else {
				// This path is also reported as OK, with the reply, or null, appended to the text.
				this.setResponseOK("Dialer appears to be down - Response: " + msg);
			}
		} catch (InterruptedException e) {
			// Restores the thread's interrupt flag before rethrowing as an ERROR exception.
			Thread.currentThread().interrupt();
			throw TpfGwtException.raise(SvcStatus.ERROR, e.toString(), U.stringifyException(e));
		} finally {
			this.mc.removeQueue(pid);
		}
	}
}
