/*
 * Creates processor objects by class name and runs each against one stored request, servlet
 * context and JDBC connection, logging each run's duration. Call init first; until then every
 * processor receives nulls. runClasses and runClass(Class) both end in runClass(String).
 */
package it.garlevan.tpf.transaction.servlets;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.exceptions.OptiLockException;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.common.exceptions.UserException;
import it.garlevan.tpf.common.interfaces.TpfProcessorInterface;

import java.sql.Connection;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassRunnerLite {
	private final Logger logger = LoggerFactory.getLogger(it.garlevan.tpf.transaction.servlets.ClassRunnerLite.class);
	HttpServletRequest loc_request = null;
	ServletContext loc_context = null;
	Connection loc_conn = null;

	public void init(HttpServletRequest request, ServletContext context, Connection connection) {
		loc_conn = connection;
		loc_context = context;
		loc_request = request;		
	}

	/**
	 * 
	 * @param classes
	 * @throws UserException
	 * @throws TechException
	 * @throws OptiLockException
	 */
	public void runClasses(List<Class> classes) throws UserException, TechException, OptiLockException
	{
		// Classes run in list order; an exception from one ends the loop, so the rest never run.
		for (Class className: classes) {
			runClass(className);
		}
	}

	/**
	 * 
	 * @param classObject
	 * @throws UserException
	 * @throws TechException
	 * @throws OptiLockException
	 */
	public void runClass(Class classObject) throws UserException, TechException, OptiLockException
	{
		runClass(classObject.getCanonicalName());
	}

	/**
	 * 
	 * @param className
	 * @throws UserException
	 * @throws TechException
	 * @throws OptiLockException
	 */
	public void runClass(String className) throws UserException, TechException, OptiLockException {
		long t1 = 0;
		long elapsedTime = 0;
		logger.info("Class: "+className);

		// The cast throws ClassCastException when the created object does not implement
		// TpfProcessorInterface.
		TpfProcessorInterface classObject = (TpfProcessorInterface)U.newInstance(className);

		// Timing starts after instantiation, so only doRun is measured: t1 = 1000 and an end of
		// 1250 log 250 ms.
		t1 = System.currentTimeMillis();
		classObject.doRun(loc_request, loc_context, loc_conn);
		elapsedTime = System.currentTimeMillis() -t1;
		logger.info("  Subclass '"+className+"' runs in "+elapsedTime+"  ms");
	}

}
