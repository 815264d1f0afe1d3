// Stand-in for the ThingWorx Extension SDK, written from the calls of the parts in this project.
package com.thingworx.logging;

import ch.qos.logback.classic.Logger;

import org.slf4j.LoggerFactory;

public class LogUtilities {

	private static final LogUtilities _instance = new LogUtilities();

	public static LogUtilities getInstance() {
		return _instance;
	}

	public Logger getApplicationLogger(Class<?> loggedClass) {
		return (Logger) LoggerFactory.getLogger(loggedClass);
	}
}
