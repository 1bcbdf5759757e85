/*
 * Shows a small fixed-layout dialog with a text field, an OK button and a Cancel button for
 * sending one line of text to a given recipient. Pressing OK builds a message from a prefix, the
 * recipient and the typed text and hands it to the Client. It then refreshes the client's chat
 * panel, returns focus to that panel's input field and disposes the dialog. Cancel and the
 * window's close control only dispose the dialog, and they do so only while ChatPanel.flag is
 * false.
 */
package drameno.okchat;

import drameno.okchat.client.Client;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;
import java.util.ResourceBundle;

public class InputFrame extends Frame {

	private TextField inputField;
	private Button okButton;
	private Button cancelButton;
	private Label messageLabel;
	private Client client;
	private String recipient;
	private int mode=0;
	private ResourceBundle messages;

// ++ String pool

	private static String[] strings;

	static {
		String[] pool = new String[5];
		pool[0] = decode("");
		pool[1] = decode("");
		pool[2] = decode("");
		pool[3] = decode("");
		pool[4] = decode("");
		strings = pool;
	}

	// XOR each character with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 66;
					break;
				case 1:
					key = 92;
					break;
				case 2:
					key = 46;
					break;
				case 3:
					key = 117;
					break;
				default:
					key = 82;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

// -- String pool

	public InputFrame(Client client,String recipient,int mode) {
	    this.client = client;
	    this.recipient = recipient;
	    this.mode = mode;
		messages = this.client.bundle;

		//find screen size
		Dimension screenDimensions=getToolkit().getScreenSize();

		//form frame
		setForeground(Color.black);
		setBackground(new Color(192,192,192));
		setFont(new Font(client.fontName,Font.BOLD,12));
		setTitle(messages.getString(strings[1]));
		// With no layout manager, the reshape calls below set each component's absolute position
		// and size inside the 235 by 187 frame.
		setLayout(null);
		inputField=new TextField("");
		inputField.setForeground(Color.black);
		inputField.setBackground(Color.white);
		inputField.setFont(new Font(client.fontName,Font.BOLD,10));
		okButton=new Button(messages.getString(strings[0]));
		okButton.setFont(new Font(client.fontName,Font.BOLD,11));
		cancelButton=new Button(messages.getString(strings[2]));
		cancelButton.setFont(new Font(client.fontName,Font.BOLD,11));
		messageLabel=new Label(messages.getString(strings[3]),Label.LEFT);
		messageLabel.setFont(new Font(client.fontName,Font.BOLD,11));

		inputField.reshape(55,65,121,24);
		okButton.reshape(38,100,75,25);
		cancelButton.reshape(121,100,75,25);
		messageLabel.reshape(82,44,82,19);
		resize(235,187);
		add(inputField);
		add(cancelButton);
		add(okButton);
		add(messageLabel);

		//centre and make frame visible
		setLocation((screenDimensions.width-380)/2,(screenDimensions.height-130)/2);
		show();
	}

	public boolean handleEvent(Event event){

		// Cancel and window-close handling sits inside this check, so neither does anything while
		// ChatPanel.flag is set.
		if(!ChatPanel.flag){

		if((event.id==Event.WINDOW_DESTROY)&&!ChatPanel.flag){
			if(event.target==this){
				closeFrame(event.target);
				return super.handleEvent(event);
			}
		}

		if((event.id==Event.ACTION_EVENT)&&!ChatPanel.flag){
			if(event.target==cancelButton){
				closeFrame(event.target);
				return super.handleEvent(event);
			}
			}

		}

		// The OK branch sits outside the flag check, so sending works whatever the flag's value.
		if((event.id==Event.ACTION_EVENT)
		&&(event.target==okButton)){
			sendMessage(event.target);
		}

		return super.handleEvent(event);
	}

	private void sendMessage(Object target){

        // The message is sent first, then the chat panel is refreshed and focused, and the dialog
        // is disposed last.
        client.sendMessage(strings[4]+recipient+""+inputField.getText());

		client.chatPanel.refresh();
		client.chatPanel.inputField.requestFocus();

		dispose();
	}


	private void closeFrame(Object target){
		dispose();
	}      
}
