/*
 * Holds one java.util.logging Logger named bgcLog, set up by an eagerly built singleton, and
 * exposes log() to write info messages.
 */
package com.obririx.cocos2d.plugin;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LogHelper {
	/**
	 * Building this instance during class initialisation is what assigns logger_, so log() finds
	 * it set on its first call.
	 */
	private static LogHelper instance_   = new LogHelper();
	private static Logger    logger_;

	private LogHelper() {
		logger_  = Logger.getLogger( "bgcLog" );
		ConsoleHandler consoleHandler = new ConsoleHandler();
		consoleHandler.setFormatter(new SimpleFormatter());
		consoleHandler.setLevel(Level.CONFIG);
		logger_.setLevel(Level.CONFIG);
		logger_.addHandler(consoleHandler);

		logger_.config( "LogHelper::LogHelper() configで出力" );
		logger_.info( "LogHelper::LogHelper() infoで出力" );
	}

	public static void log( String message ) {
		logger_.info( message );
	}
}
