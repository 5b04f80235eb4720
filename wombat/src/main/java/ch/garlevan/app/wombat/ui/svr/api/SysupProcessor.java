/*
 * Answers a system-up API call with a JSON status document holding JVM memory in whole megabytes,
 * a fixed state tag and the time taken by a database query over all AstServer rows. The framework
 * calls setMessage, then process, then getResponseMessages. The same SysupMsg object serves as
 * both request and reply, so setMessage must run first. The needs ask for a database but no
 * session.
 */
package ch.garlevan.app.wombat.ui.svr.api;

import ch.garlevan.app.wombat.ui.shared.msg.api.SysupMsg;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.JspMessage;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SysupProcessor extends BaseApiProcessor {

	private static final Logger logger = LoggerFactory.getLogger(SysupProcessor.class);
	
	SysupMsg request = null;
	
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
		this.request = (SysupMsg)msg;
	}

	String responseType = "";
	String fileName = "";
	
	@Override
	public void process() throws TpfGwtException {				
		Runtime rt = Runtime.getRuntime();
		SystemUpJson json = new SystemUpJson();
		
		json.ramFreeMb = inMegs(rt.freeMemory());
		json.ramMaxMb = inMegs(rt.maxMemory());
		json.ramTotalMb = inMegs(rt.totalMemory());
		json.state = "WBTUP";
		
		// Only the query and list call are timed, so db_access_ms excludes the memory readings
		// above.
		long ini = System.currentTimeMillis();
		
		List<?> lst = super.hibSess.createQuery("from AstServer a").list();
		logger.info("N astserver trovati: {}", lst.size());
		
		json.db_access_ms = (int)(System.currentTimeMillis() - ini);
		
		setResponseJsonOK(json);
	}
	
	/**
	 * Integer division truncates, so 1,572,864 bytes gives 1, not 2.
	 */
	private static int inMegs(long i) {
		return (int)(i / (1024 * 1024));
	}
	
	@Override
	public List<TpfMsg> getResponseMessages() {
		TpfMsg msg = this.getResponseMsg();
		
		msg.responseMessage = super.resp_descr;
		msg.responseStatus = super.resp_svcStatus;
		// For JSP-style messages the JSON text set by setResponseJsonOK in resp_descr becomes the
		// HTTP body itself.
		if (msg instanceof JspMessage) {
			JspMessage jmsg = (JspMessage)msg;
			jmsg.htmlOut = super.resp_descr;
			jmsg.contentType = "application/json";
			jmsg.fileName = this.fileName;
		}
		super.response.add(msg);
		return super.response;
	}
	
	/**
	 * Internal class to create and return a good JSON document
	 */
	public static class SystemUpJson {
		public String state = "";
		public int ramFreeMb = 0;
		public int ramTotalMb = 0;
		public int ramMaxMb = 0;
		public int db_access_ms = 0;
		/**
		 * Stamped when the object is built, so it records the moment process ran.
		 */
		public String generatedOn = new Date().toString();
		public String version = "25.02.5/38 - 2026.10.22-10:34 - 6735b6ff47d@rel_25_02_m";
	}
}
