/*
 * Pipes the client's output into an in-memory stream and starts a KeepAliveThread with a 50 ms
 * interval. Each readUTF blocks until the next "160" ping arrives; interrupting the thread ends
 * its sleep loop.
 */
package drameno.okchat.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import drameno.okchat.KeepAliveThread;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import org.junit.jupiter.api.Test;

class KeepAliveTest {

	@Test
	void keepAlivePingsThroughTheClientsSend() throws Exception {
		Client client = new Client();
		PipedInputStream server = new PipedInputStream();
		client.output = new DataOutputStream(new PipedOutputStream(server));
		KeepAliveThread pinger = new KeepAliveThread(client, 50);
		DataInputStream in = new DataInputStream(server);
		assertEquals("160", in.readUTF());
		assertEquals("160", in.readUTF());
		pinger.interrupt();
	}
}
