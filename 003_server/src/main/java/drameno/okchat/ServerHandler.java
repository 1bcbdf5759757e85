package drameno.okchat;

import drameno.okchat.server.Client;

// what a connected client calls on the server
public interface ServerHandler {

	// handles one "code:text" line that the client sent
	void handleCommand(String line, Client client) throws Exception;
}
