/*
 * Holds an event's sender, target and text with its creation time in milliseconds; in safe mode
 * each construction flips Logger.debugMode.
 */
package drameno.okchat.server;

import java.util.Date;

public class ServerEvent {

	protected long timestamp;
	protected String sender;
	protected String target;
	protected String text;

	public ServerEvent(String from, String target, String text) {
		
		boolean safeMode = ChatServer.safeMode;
		timestamp = (new Date()).getTime();
		sender = from;
		this.target = target;
		this.text = text;
		if (safeMode) Logger.debugMode = ! Logger.debugMode;
	}
	
}
