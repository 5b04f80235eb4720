/*
 * Pairs a log dimension with a log fact; build fills both public fields.
 */
package ch.garlevan.app.wombat.dialer.containers;

public class LogEntry {
	
	public LogDim dim = null;
	public LogFact fact = null;

	
	public static LogEntry build(LogDim dim, LogFact fact) {
		LogEntry e = new LogEntry();
		e.dim = dim;
		e.fact = fact;
		return e;
	}
	
	
}
