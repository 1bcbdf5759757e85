package drameno.okchat;

import drameno.okchat.client.Client;

// pings the server every interval (code 160) through the client's own send
public class KeepAliveThread extends Thread {

	private Client client;
	private int interval;

	public KeepAliveThread(Client client, int interval) {
		this.client = client;
		this.interval = interval;
		start();
	}

	public void run() {
		while (true) {
			try {
				sleep(interval);
			} catch (InterruptedException e) {
				return;
			}
			client.sendCommand(160, "");
		}
	}
}
