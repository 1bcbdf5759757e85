/*
 * A private-message window for one nick: a read-only text area, Reply and Close buttons, and a
 * hidden yellow hint label, all at fixed pixel positions. addLine appends the text as given, so
 * callers supply their own line endings. Reply opens an InputFrame addressed to the nick. Close
 * disposes the window and drops it from client.windows, so a later message builds a new one.
 */
package drameno.okchat;

import drameno.okchat.client.Client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.Window;

// the window of the private messages with one user, kept in client.windows under the nick;
// its ToggleButtons show their hint here while the mouse is over them
public class PopupWindow extends Window {

	private Client client;
	private String nick;
	private TextArea text = new TextArea("", 8, 40, TextArea.SCROLLBARS_VERTICAL_ONLY);
	private ToggleButton replyButton, closeButton;
	private Label hint = new Label();

	public PopupWindow(Frame owner, Client client, String nick) {
		super(owner);
		this.client = client;
		this.nick = nick;
		// With no layout manager, each child keeps size zero until its setBounds call below.
		setLayout(null);
		setBackground(Color.lightGray);
		hint.setBackground(Color.yellow);
		hint.setVisible(false);
		replyButton = new ToggleButton(client.chatPanel.userIcon, "Reply", "Private message to " + nick, false, 80, 24);
		closeButton = new ToggleButton(client.chatPanel.userIcon, "Close", "Close", false, 80, 24);
		// The add order fixes the child indexes: hint 0, text 1, Reply 2, Close 3; ChatPanelTest
		// reaches Reply through getComponent(2).
		add(hint);
		add(text);
		add(replyButton);
		add(closeButton);
		text.setEditable(false);
		text.setBounds(5, 5, 330, 150);
		replyButton.setBounds(5, 160, 80, 24);
		closeButton.setBounds(90, 160, 80, 24);
		setSize(340, 190);
	}

	public void addLine(String line) {
		text.append(line);
	}

	public void showAt(Component button, int x, int y, String command) {
		hint.setText(command);
		// The label is sized after its text is set, so a longer hint gets a wider label.
		hint.setBounds(x, y, hint.getPreferredSize().width, hint.getPreferredSize().height);
		hint.setVisible(true);
	}

	public void release(Component button) {
		hint.setVisible(false);
	}

	public boolean action(Event event, Object arg) {
		if (event.target == replyButton) {
			new InputFrame(client, nick, client.chatPanel.mode);
			return true;
		}
		if (event.target == closeButton) {
			hide();
			dispose();
			client.windows.remove(nick);
			return true;
		}
		return false;
	}
}
