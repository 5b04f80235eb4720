/*
 * Reports, starts or stops the dialer through the controller, with the op parameter choosing
 * which. Each request registers two temporary PIDs and unregisters both in finally. getDialerState
 * reports DOWN when no WD/WOMBAT process is registered. Otherwise it sends a STATUS action and
 * waits for a MsgWombatStatus. Every outcome, errors included, is returned as a JSON OK carrying a
 * WombatStatusInfo whose state field describes the result.
 */
package ch.garlevan.app.wombat.ui.svr.api;

import ch.garlevan.app.wombat.messages.MsgWombatStatus;
import ch.garlevan.app.wombat.ui.shared.msg.WombatControllerMsg;
import ch.garlevan.app.wombat.ui.shared.msg.api.DialerStateMsg;
import ch.garlevan.app.wombat.ui.shared.msg.components.WombatStatusInfo;
import ch.garlevan.app.wombat.ui.svr.WombatControllerProcessor;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;

import it.garlevan.tpf.U;

public class DialerStateProcessor extends BaseJsonApiProcessor {

	DialerStateMsg request = null;
	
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
        this.request = (DialerStateMsg) msg;
	}

	@Override
	public void process() throws TpfGwtException {
		String parm = request.getParm("op");
		
		// pid carries controller actions, and pidStatus receives the status reply after a start,
		// so that state query waits on a queue the START action did not use.
		PID pid = registerTemporaryThread();
		PID pidStatus = registerTemporaryThread();
		try {
			if (parm.equalsIgnoreCase("state")) {
				setResponseJsonOK(getDialerState(pid));
			} else if (parm.equalsIgnoreCase("start")) {
				WombatControllerProcessor.performControllerAction(mc, pid, WombatControllerMsg.Action.START);
				// Waits two seconds after START before asking for the state.
				Thread.sleep(2000);
				setResponseJsonOK(getDialerState(pidStatus));
			} else if (parm.equalsIgnoreCase("stop")) {
				WombatControllerProcessor.performControllerAction(mc, pid, WombatControllerMsg.Action.STOP);
				// Stop does not wait for the dialer and answers at once with the state
				// TERMINATION_REQD.
				setResponseJsonOK(getErrorMsg("TERMINATION_REQD"));
			} else {
				setResponseKO("Unknown operation: " + parm);
			}			
		} catch (Throwable e) {
			// Failures still produce a JSON OK response, with the stack trace placed in the state
			// field.
			setResponseJsonOK(getErrorMsg(U.stringifyException(e)));
		} finally {
			unregisterTemporayThread(pid);
			unregisterTemporayThread(pidStatus);
		}
	}
	
	public WombatStatusInfo getDialerState(PID pid) throws InterruptedException {
		// DOWN is returned without sending anything when no process is registered as WD/WOMBAT.
		if (mc.findByDescription("WD/WOMBAT")==null) {
			return getErrorMsg("DOWN");
		} else {
			WombatControllerProcessor.performControllerAction(mc, pid, WombatControllerMsg.Action.STATUS);
			Msg msg = mc.receive(pid, 10000);
			WombatStatusInfo wombatInfo = null;
			// A null reply after the 10-second wait also fails the instanceof test, so a timeout
			// and an unexpected message type both give TIMEOUT_NO_REPLY.
			if (msg instanceof MsgWombatStatus) {
				wombatInfo = ((MsgWombatStatus) msg).wombatInfo; 
			} else {
				wombatInfo = getErrorMsg("TIMEOUT_NO_REPLY");
			}
			return wombatInfo;
		}
	}
	
	public WombatStatusInfo getErrorMsg(String state) {
		WombatStatusInfo info = new WombatStatusInfo();
		info.setState(state);
		return info;
	}
}
