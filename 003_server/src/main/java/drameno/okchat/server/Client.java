package drameno.okchat.server;

import drameno.okchat.ServerHandler;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

// one connected chat client: reads its lines and hands each to the server,
// writes the server's lines back; both sides use writeUTF/readUTF
public class Client implements Runnable {

	public Socket socket;
	public DataInputStream connection;
	private DataOutputStream out;
	private ServerHandler server;

	public int userSlots;
	public boolean loggedIn;

	private String nick = "";
	private String realName = "";
	private String channel = "";
	private int status;
	private boolean operator, admin;
	private long lastActivity, lastMessageTime;

	public Client(ServerHandler server, Socket socket) throws IOException {
		this.server = server;
		this.socket = socket;
		connection = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
		lastActivity = System.currentTimeMillis();
		new Thread(this).start();
	}

	public void run() {
		try {
			while (true) {
				String line = connection.readUTF();
				long now = System.currentTimeMillis();
				lastActivity = now;
				try {
					server.handleCommand(line, this);
				}
				catch (Exception e) {
					System.err.println("command " + line + " failed: " + e);
				}
				lastMessageTime = now;
			}
		}
		catch (IOException e) {
			// the socket is closed: leave as the client's code 177 does, unless the server destroyed it
		}
		if (loggedIn) {
			try {
				server.handleCommand("177", this);
			}
			catch (Exception e) {
				disconnect();
			}
		}
	}

	public synchronized void send(String line) {
		try {
			out.writeUTF(line);
			out.flush();
		}
		catch (IOException e) {
			// a closed socket ends the reader, which takes the client out
		}
	}

	public void sendCode(int code, String text) {
		send(code + ":" + text);
	}

	public String getName() {
		return nick;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getRealName() {
		return realName;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	// the flags sent after the nick are the user's slots, as at login
	public int getFlags() {
		return userSlots;
	}

	// the info after the name in a channel's client list is the status
	public int getInfo() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setUserInfo(String nick, String realName, String channel, int slots) {
		this.nick = nick;
		this.realName = realName;
		this.channel = channel;
		userSlots = slots;
	}

	public boolean isValid() {
		return loggedIn && ! socket.isClosed();
	}

	// closes the client for good: its reader ends without a leave of its own
	public void destroy() {
		loggedIn = false;
		disconnect();
	}

	public void disconnect() {
		try {
			socket.close();
		}
		catch (IOException e) {
		}
	}

	public boolean isOperator() {
		return operator;
	}

	public void setOperator(boolean operator) {
		this.operator = operator;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public boolean isModerator() {
		return admin;
	}

	// a user with slots may open channels of its own
	public boolean canCreateChannels() {
		return userSlots > 0;
	}

	public long getLastActivity() {
		return lastActivity;
	}

	// the time of the line before the one being handled
	public long getLastMessageTime() {
		return lastMessageTime;
	}

	// answers the client's ping (code 160) with the client's own ping code 166
	public void ping() {
		sendCode(166, " ");
	}

	public void setKeepAlive(boolean on) {
		try {
			socket.setKeepAlive(on);
		}
		catch (IOException e) {
		}
	}

	public String getHost() {
		return socket.getInetAddress().getHostName();
	}

	public int getPort() {
		return socket.getPort();
	}

	public String getIp() {
		return socket.getInetAddress().getHostAddress();
	}
}
