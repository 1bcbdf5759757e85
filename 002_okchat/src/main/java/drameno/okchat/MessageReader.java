package drameno.okchat;

import drameno.okchat.client.Client;

import java.io.DataInputStream;
import java.io.IOException;

public class MessageReader extends Thread {
  Client client;
  DataInputStream input = null;

  public MessageReader(Client client, DataInputStream input) {
	this.client = client;
	this.input = input;
	start();
  }

  public void run() {
    int mode = SoundPlayer.playMode;
    String response = null;
    boolean talking = true;

    while (talking) {
      try { 
        if ((response = input.readUTF()) != null) {
	   client.handleServerLine(response);
	}
      } catch (IOException e) {
	 client.disconnect(MessageReader.errorMessage);	
      }
	  while (!client.active) // wait until the client is active again
        if (mode == 0) // in the normal play mode stop reading instead of waiting
           return;
    }
  }
  private static String errorMessage = "".intern();
}
