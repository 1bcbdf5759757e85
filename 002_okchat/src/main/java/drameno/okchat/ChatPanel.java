package drameno.okchat;

import drameno.okchat.client.Client;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.image.BufferedImage;
import java.util.ResourceBundle;
import java.util.Vector;

// the chat screen: the messages (chatCanvas), the list of users (userCanvas), the channels,
// the input field, the banner, the status and the buttons of the contact lists and colours
public class ChatPanel extends Panel {

	public static boolean borderless, flag, flowFlag, legacyLayout;

	public Client client;
	public int mode;
	public ChatCanvas chatCanvas, userCanvas;
	public TextField inputField = new TextField(60);
	// blank placeholders for the icons drawn before the lines
	public Image modeOneIcon = blankIcon(), modeZeroIcon = blankIcon(), userIcon = blankIcon();
	public ChatFrame chatFrame;
	public ResourceBundle bundle;
	public String serverName, serverInfo;

	// the ignore box of a line and the friends lists edit the same list, whose senders are hidden;
	// the block box and the others lists edit the list whose private messages are dropped
	public Vector friends = new Vector(), friendsAdded = friends, hiddenSenders = friends;
	public Vector notFriends = new Vector(), friendsRemoved = notFriends;
	public Vector ignored = new Vector(), othersAdded = ignored, blockedUsers = ignored;
	public Vector notIgnored = new Vector(), othersRemoved = notIgnored;

	public Button friendsMenu = new Button("Friends"), othersMenu = new Button("Others");
	private Button colorButton = new Button("Colour"), quitButton = new Button("Quit");
	Choice channels = new Choice();
	private ScrollBanner banner;
	private StatusField statusField;
	private StatusLabel statusLabel = new StatusLabel();

	public ChatPanel(Client client, int mode) {
		this.client = client;
		this.mode = mode;
		bundle = client.bundle;
		client.activeUsers = new Vector();
		// holds the pinned state while the screen is embedded; the client's own ChatFrame replaces it
		new ChatFrame(mode, this);

		userCanvas = new ChatCanvas(client, 1, client.fontName, client.fontSize, 2);
		chatCanvas = new ChatCanvas(client, 1, client.fontName, client.fontSize, 2);
		banner = new ScrollBanner(client);
		statusField = new StatusField(client, "", 0);
		statusLabel.setText("");
		statusLabel.resize(120, 15);

		Panel east = new Panel(new BorderLayout());
		east.add("North", channels);
		east.add("Center", new ScrollPanel(userCanvas));

		Panel south = new Panel(new FlowLayout(FlowLayout.LEFT));
		south.add(inputField);
		south.add(statusLabel);
		south.add(statusField);
		south.add(friendsMenu);
		south.add(othersMenu);
		south.add(colorButton);
		south.add(quitButton);

		setLayout(new BorderLayout());
		add("North", banner);
		add("Center", new ScrollPanel(chatCanvas));
		add("East", east);
		add("South", south);
	}

	private static Image blankIcon() {
		return new BufferedImage(12, 12, BufferedImage.TYPE_INT_ARGB);
	}

	public void activate() {
		banner.start();
		inputField.requestFocus();
	}

	public void showMessage(String text) {
		chatCanvas.addMessage(text, -1, 0);
	}

	public void setChannel(String channel) {
		addChannel(channel);
		channels.select(channel);
		statusLabel.setText(channel);
		statusLabel.repaint();
	}

	public void addChannel(String channel) {
		for (int i = 0; i < channels.getItemCount(); i++)
			if (channels.getItem(i).equals(channel))
				return;
		channels.add(channel);
	}

	public void removeChannel(String channel) {
		try {
			channels.remove(channel);
		} catch (IllegalArgumentException e) {
		}
	}

	// a user who joins now is drawn as an action line, the others as plain lines
	public void addUser(String name, boolean joined) {
		if (client.activeUsers.contains(name))
			return;
		client.activeUsers.addElement(name);
		userCanvas.addMessage(name, -1, joined ? 2 : 0);
		statusField.setLeftValue("" + client.activeUsers.size());
	}

	public void removeUser(String name) {
		client.activeUsers.removeElement(name);
		userCanvas.removeLine(findUser(name));
		statusField.setLeftValue("" + client.activeUsers.size());
	}

	public void renameUser(String oldName, String newName) {
		removeUser(oldName);
		addUser(newName, false);
	}

	// a user who is kicked
	public void updateUser(String name) {
		setUserType(name, 4);
	}

	// a user who moved to another channel
	public void markUser(String name) {
		setUserType(name, 7);
	}

	private void setUserType(String name, int type) {
		int line = findUser(name);
		if (line >= 0) {
			((ChatLine)userCanvas.lines.elementAt(line)).type = type;
			userCanvas.repaint();
		}
	}

	private int findUser(String name) {
		for (int i = 0; i < userCanvas.lines.size(); i++)
			if (name.equals(((ChatLine)userCanvas.lines.elementAt(i)).text.trim()))
				return i;
		return -1;
	}

	public void showPrivateMessage(String nick, boolean show, String line) {
		PopupWindow window = (PopupWindow)client.windows.get(nick);
		if (window == null) {
			window = new PopupWindow(chatFrame, client, nick);
			client.windows.put(nick, window);
		}
		window.addLine(line);
		if (show)
			window.show();
	}

	public void openChat(String nick) {
		new InputFrame(client, nick.trim(), mode);
	}

	public void openQuery(Object nick) {
		openChat(nick.toString());
	}

	public void focusCanvas(ChatCanvas canvas, boolean clearSelection) {
		if (clearSelection)
			canvas.clearSelection();
		canvas.requestFocus();
		canvas.repaint();
	}

	// asks the server for its channels again
	public void openChannel(Object channel) {
		client.sendCommand(300, "");
	}

	// the client disconnects on an action event of the chat screen
	public void leaveChannel() {
		client.action(new Event(this, Event.ACTION_EVENT, null), null);
	}

	public void refreshUsers() {
		client.activeUsers.removeAllElements();
		userCanvas.clear();
		client.sendCommand(200, client.channel);
	}

	public void refresh() {
		userCanvas.repaint();
		chatCanvas.repaint();
	}

	// the colour of the text that the user writes
	public void setColor(Color color) {
		inputField.setForeground(color);
	}

	// the colour of the chat lines of one type (0 to 9)
	public void setSlotColor(int slot, Color color) {
		switch (slot) {
			case 2: ColorPalette.actionColor = color; break;
			case 3: ColorPalette.noticeColor = color; break;
			case 4: ColorPalette.kickColor = color; break;
			case 5: case 6: ColorPalette.modeColor = color; break;
			case 7: ColorPalette.partColor = color; break;
			case 8: ColorPalette.topicColor = color; break;
			case 9: ColorPalette.serverInfoColor = color; break;
			default: ColorPalette.plainColor = color; break;
		}
		refresh();
	}

	public void onColorPickerClosed() {
		refresh();
	}

	// the names that a contact list offers: the nicks of the channel's users, without the
	// flag suffix of their entries, that are not on the list yet
	private Vector others(Vector list) {
		Vector result = new Vector();
		for (int i = 0; i < client.activeUsers.size(); i++) {
			String entry = (String)client.activeUsers.elementAt(i);
			String nick = entry.substring(0, entry.length() - 2);
			if (! list.contains(nick))
				result.addElement(nick);
		}
		return result;
	}

	public boolean action(Event event, Object arg) {
		if (event.target == inputField) {
			client.sendMessage(inputField.getText());
			inputField.setText("");
		} else if (event.target == friendsMenu) {
			friendsMenu.disable();
			new ContactSelectFrame(this, client, friends, others(friends), client.nickname, true, 0);
		} else if (event.target == othersMenu) {
			othersMenu.disable();
			new ContactSelectFrame(this, client, ignored, others(ignored), client.nickname, false, 0);
		} else if (event.target == colorButton) {
			new ColorPickerDialog(chatFrame, "", this, false);
		} else if (event.target == quitButton) {
			leaveChannel();
		} else
			return false;
		return true;
	}
}
