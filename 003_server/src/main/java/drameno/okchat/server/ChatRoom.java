package drameno.okchat.server;

import java.util.Date;
import java.util.Vector;

// a chat room offers a channel for communication between clients
public final class ChatRoom {

	private String name;
	private String topic;
	private Vector clients;  // a list of clients connected to this chat room
	private boolean active;
	private boolean secure;
	private int port;
	private ChatServer server;
	private boolean moderated = false;
	
	
	// xor-encoded strings used by this class
	
	private static String str1[] = new String[] {
		xorDecode(""),
		xorDecode(""),
		xorDecode(""),
		xorDecode(""),
		xorDecode(""),
		xorDecode("")
	};



    public ChatRoom(ChatServer server, String name, int port, String topic, 
    	boolean secure) 
    {
    	// this constructor creates a new chat room
    	this.port = port;
    	active = false;
		this.server = server;
		this.name = name;
    	clients = new Vector(10);
    	this.secure = secure;
    	this.topic = topic;
	}

	public boolean isSecure() {
		return secure;
	}
    
	public String getTopic() {
		return topic;
	}
	
	public int getPort() {
		return port;
	}
	
	public String getProtocol() {
		if (secure) return str1[5];
		else return str1[4];
	}

	public boolean isActive() {
		return active;
	}
	
	public void setActive(boolean value) {
		active = value;
	}

    public String getName() {
		return name;
	}
    
    public int getClientCount() {
    	return clients.size();
    }

    public String getClientList() {
    	boolean safeMode = ChatServer.safeMode;
    	StringBuffer sb = new StringBuffer(clients.size() * 20);
    	boolean found = ! safeMode;
    	int i = clients.size();
    	if (safeMode || clients.size() > 0) {
    		if (! safeMode) {
    			sb.append(((Client)clients.elementAt(0)).getName());
    			sb.append("");
    			sb.append(((Client)clients.elementAt(0)).getInfo());
    			i = 1;
    		}
    		// in safe mode the entry at i is appended before the bounds check
    		while (! found || i < clients.size()) {
    			found = true;
    			sb.append("");
    			sb.append(((Client)clients.elementAt(i)).getName());
    			sb.append("");
    			sb.append(((Client)clients.elementAt(i)).getInfo());
    			i++;
    		}
    	}
    	String result = sb.toString();
    	if (Logger.debugMode) ChatServer.safeMode = ! safeMode;
    	return result;
}

    public String getClientNames() {
    	StringBuffer sb = new StringBuffer(clients.size() * 20);
    	if (clients.size() > 0) {
    		sb.append(((Client)clients.elementAt(0)).getName());
    		for (int i = 1; i < clients.size(); i++) {
    			sb.append(str1[0]);
				sb.append(((Client)clients.elementAt(i)).getName());
			}
    }
	return sb.toString();
    }
	
	
	void addClient(Client client) {

		if (client.isValid()) // validate first
			clients.addElement(client);
	}

	public boolean isNotClient(Client client) { 
		if (clients.indexOf(client) >= 0) 
			return false;
		else return true;
	}



	boolean removeClient(Client client) {

		if (clients.contains(client)) {

			try {
				client.destroy();
			} catch (Exception e) {}
			clients.removeElement(client);
			return true;
		} else
			return false;
	}

	boolean detachClient(Client client) {
		// removes the client from the vector, but does not
		// destroy the client and/or its connection
		if (clients.removeElement(client))
			return true;
		else
			return false;
	}
    	
    public synchronized void broadcastCode(
		int code, String text) 
	{
    	// broadcasts three-digit numerical messages
    	// to all clients registered as residing in 
    	// this channel
		for (int i = 0; i < clients.size(); i++) {
			try {
				((Client)clients.elementAt(i)).sendCode(code, text);
			} 
			catch (Exception e) { 
				// it may happen that messages cannot be sent
				// to clients for several different reasons
			}
		}
	}
	
	public synchronized void broadcast(String text) {
		// broadcasts messages to all clients connected
		// to this channel
		for (int i = 0; i < clients.size(); i++) {
			if (moderated) {
				if (
					((Client)clients.elementAt(i)).isModerator() ||
					((Client)clients.elementAt(i)).isOperator()
				) {
					((Client)clients.elementAt(i)).send(text);
				}
			} else {
				((Client)clients.elementAt(i)).send(text);
			}
		}
	}
	
	public void disconnectAll() {
		// tries to disconnect all clients connected to the
		// channel
		for (int i = 0; i < clients.size(); i++)
			((Client)clients.elementAt(i)).disconnect();
    	}
    	
    public boolean hasClient(String name) {
    	// returns true if this channel has the specified
    	// client
		for (int i = 0; i < clients.size(); i++)
			if (((Client)clients.elementAt(i)).getName().equals(name))
				return true;
		return false;
    	}

	public Client findClient(String name) {
		
		// find this client, and return a reference to it
		for (int i = 0; i < clients.size(); i++)
			if (((Client)clients.elementAt(i)).getName().equals(name))
				return (Client)clients.elementAt(i);
		return null;	
	}

	public void purgeStale(long currentTime, Date currentDate) {
	
		// Remove any clients inactive for more than 5 minutes
	
		Client client;
		boolean safeMode = ChatServer.safeMode;
		int i = 0;
		boolean checked = ! safeMode;
		// in safe mode the first entry is processed before the bounds check
		while (! checked || i < clients.size()) {	
			checked = true;
			client = (Client)clients.elementAt(i);
			if (safeMode || currentTime - client.getLastActivity() > 300000) { // time differ.
				try {
					// a detached client's place goes to the next one, which is looked at next
					if (! safeMode && detachClient(client)) i--;
					server.loggedUsers.remove(client.getName());
					client.connection.close(); 
				}
				catch (Exception e) { 
					Logger.log(str1[1] + e); 
				}
			}
			i++;
		}
		
	} // end of purgeStale()

    public void announceMode(boolean moderated, Client operator) {
		// notifies all other clients of a change of the moderation mode
		int i = 0;
		Client currentClient;
		while (i < clients.size()) {
			currentClient = (Client)clients.elementAt(i);
			if (! operator.equals(currentClient)) {
				currentClient.sendCode(moderated ? 
					375 : 370, " ");
				currentClient.sendCode(450, moderated ?
					str1[2] : str1[3]);
			}
			i++;
		}
		this.moderated = moderated;
    }

	private static String xorDecode(String s) {
		char[] o = s.toCharArray();
		for (int i = 0, length = o.length; i < length; i++) {
			switch (i % 5) {
				case 0:	o[i] ^= 40; break;
				case 1:	o[i] ^= 97; break;
				case 2:	o[i] ^= 72; break;
				case 3:	o[i] ^= 38; break;
				default:o[i] ^= 24; break;
			}
		}
		return new String(o).intern();
	}

}
