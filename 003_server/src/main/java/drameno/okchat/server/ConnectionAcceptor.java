/*
 * Opens a server socket on the given port, then runs as its own thread, accepting connections
 * forever and giving each socket, with the shared handler, to a new Client.
 */
package drameno.okchat.server;

import drameno.okchat.ServerHandler;
import java.io.IOException;
import java.net.ServerSocket;

// listens on the server's port and hands each accepted socket to a new Client
public class ConnectionAcceptor extends Thread {

	private ServerHandler server;
	private ServerSocket serverSocket;

	public ConnectionAcceptor(ServerHandler server, int port) {
		this.server = server;
		try {
			serverSocket = new ServerSocket(port);
		}
		catch (IOException e) {
			System.err.println("cannot listen on port " + port + ": " + e);
			// If the port can't be bound, the thread is never started, so nothing is accepted.
			return;
		}
		start();
	}

	public void run() {
		while (true) {
			try {
				new Client(server, serverSocket.accept());
			}
			catch (IOException e) {
				System.err.println("connection not accepted: " + e);
			}
		}
	}
}
