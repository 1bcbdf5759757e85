/*
 * Drives ChatRoom and Client over real loopback sockets. One ConnectionAcceptor, started once,
 * passes every line a client sends into the shared handled queue. Each User connects, logs in and
 * takes its Client object from that queue. The tests then check delivery, broadcasts filtered by
 * role, removal, disconnects and the purge of idle clients.
 */
package drameno.okchat.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import drameno.okchat.ServerHandler;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import sun.misc.Unsafe;

// clients over loopback sockets, accepted by ConnectionAcceptor, in the first commit's ChatRoom
class ChatRoomTest {

	// the lines that the accepted clients hand to the server, with their client
	static BlockingQueue<Object[]> handled = new LinkedBlockingQueue<>();
	static int port;

	@BeforeAll
	static void listen() throws Exception {
		// Port 0 lets the system pick a free port. The probe closes before the acceptor binds that
		// same port.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		// Records each line with the Client that sent it, so tests can tie a socket to its
		// server-side Client.
		ServerHandler handler = (line, client) -> handled.add(new Object[] { line, client });
		new ConnectionAcceptor(handler, port);
	}

	// the user's side of one connection
	static class User {
		/**
		 * Field initializers run before the constructor body, so the socket and streams exist
		 * before the login line is written.
		 */
		Socket socket = new Socket("localhost", port);
		DataInputStream in = new DataInputStream(socket.getInputStream());
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		Client client;

		User() throws Exception {
			// A 5-second read timeout makes a missing message fail the test instead of hanging it.
			socket.setSoTimeout(5000);
			out.writeUTF("100:login");
			// The login line is the first thing this socket sends, so this entry's client is this
			// user's Client.
			Object[] h = handled.poll(5, TimeUnit.SECONDS);
			assertEquals("100:login", h[0]);
			client = (Client)h[1];
			// Marks the client logged in directly, skipping the server's login path.
			client.loggedIn = true;
		}

		String read() throws Exception {
			return in.readUTF();
		}
	}

	@Test
	void clientLinesReachHandlerAndCodesComeBack() throws Exception {
		User u = new User();
		u.out.writeUTF("410:anna hello");
		Object[] h = handled.poll(5, TimeUnit.SECONDS);
		assertEquals("410:anna hello", h[0]);
		// Identity comparison: the line must come from this user's own Client object.
		assertTrue(h[1] == u.client);
		u.client.sendCode(420, "welcome");
		assertEquals("420:welcome", u.read());
	}

	@Test
	void broadcastReachesEveryClientAndModeratedOnlyOperatorsAndModerators() throws Exception {
		// A null server is enough for the room calls made in this test.
		ChatRoom room = new ChatRoom(null, "lobby", 1, "", false);
		User op = new User(), mod = new User(), plain = new User();
		op.client.setOperator(true);
		mod.client.setAdmin(true);
		room.addClient(op.client);
		room.addClient(mod.client);
		room.addClient(plain.client);

		room.broadcast("hello all");
		assertEquals("hello all", op.read());
		assertEquals("hello all", mod.read());
		assertEquals("hello all", plain.read());

		// The announcing operator receives neither line: op's next read is the moderated
		// broadcast.
		room.announceMode(true, op.client);
		for (User u : new User[] { mod, plain }) {
			assertEquals("375: ", u.read());
			assertEquals("450:", u.read());
		}
		// While moderated, plain text reaches only op and mod, but a code line reaches all three.
		room.broadcast("moderated");
		room.broadcastCode(900, "end");
		assertEquals("moderated", op.read());
		assertEquals("900:end", op.read());
		assertEquals("moderated", mod.read());
		assertEquals("900:end", mod.read());
		assertEquals("900:end", plain.read());
	}

	@Test
	void removeClientClosesItAndTakesItOut() throws Exception {
		ChatRoom room = new ChatRoom(null, "lobby", 1, "", false);
		User u = new User();
		room.addClient(u.client);
		assertTrue(room.hasClient(u.client.getName()));

		// Returns true when the client was in the room, and false on the second call.
		assertTrue(room.removeClient(u.client));
		assertEquals(0, room.getClientCount());
		// The room closes the client's socket, so the user's stream hits end of input.
		assertThrows(EOFException.class, u::read);
		assertFalse(room.removeClient(u.client));
		// a client that the server destroyed does not leave a second time
		assertEquals(null, handled.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	void closedSocketLeavesThroughCode177() throws Exception {
		User u = new User();
		// Closing from the user's side makes the server's Client report code 177 to the handler.
		u.socket.close();
		Object[] h = handled.poll(5, TimeUnit.SECONDS);
		assertEquals("177", h[0]);
		assertTrue(h[1] == u.client);
	}

	@Test
	void purgeTakesOutEveryClientInactiveForFiveMinutes() throws Exception {
		// the server as far as a purge uses it: its table of logged users; its constructor stops at its blank strings
		Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		ChatServer server = (ChatServer)((Unsafe)theUnsafe.get(null)).allocateInstance(ChatServer.class);
		// Only the table of logged users is set, because that is all a purge touches.
		server.loggedUsers = new Hashtable();
		ChatRoom room = new ChatRoom(server, "lobby", 1, "", false);
		for (String nick : new String[] { "anna", "bobby", "carl" }) {
			Client c = new User().client;
			c.setUserInfo(nick, "", "lobby", 0);
			server.loggedUsers.put(nick, "0");
			room.addClient(c);
		}

		// 300001 ms ahead is one millisecond past five minutes, so all three clients count as
		// inactive.
		room.purgeStale(System.currentTimeMillis() + 300001, new Date());
		assertEquals(0, room.getClientCount());
		// The purge also drops each nick from the server's logged users.
		assertTrue(server.loggedUsers.isEmpty());
		// each closed connection leaves through code 177
		for (int i = 0; i < 3; i++)
			assertEquals("177", handled.poll(5, TimeUnit.SECONDS)[0]);
	}
}
