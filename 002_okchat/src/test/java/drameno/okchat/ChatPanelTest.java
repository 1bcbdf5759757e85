/*
 * Puts a Client in a visible host frame and a ChatPanel in a ChatFrame. The tests then feed server
 * lines, stream data, clicks and button events, and check the resulting lists, canvases and
 * windows. Server lines take the form "code:text". The assertions show 300 adding a channel, 200
 * and 220 adding users, 240 removing one, 900 and 450 writing chat lines. close disposes every
 * frame so windows from one test do not reach the next.
 */
package drameno.okchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import drameno.okchat.client.Client;
import java.awt.EventQueue;
import java.awt.Event;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// the applet shown in a window as its host shows it, with its chat screen in a ChatFrame
class ChatPanelTest {

	Client client;
	ChatPanel panel;
	Frame host;

	interface Step {
		void run() throws Exception;
	}

	/**
	 * invokeAndWait takes a Runnable, which cannot throw checked exceptions; the one-element array
	 * carries a failure out of the lambda so it is rethrown in the test thread.
	 */
	static void onScreen(Step step) throws Exception {
		Exception[] failure = new Exception[1];
		EventQueue.invokeAndWait(() -> {
			try {
				step.run();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
	}

	@BeforeEach
	void show() throws Exception {
		onScreen(() -> {
			client = new Client();
			client.bundle = new MessageBundle();
			// as readParameters sets them when no parameter names a font
			client.fontSize = 12;
			host = new Frame();
			host.add(client);
			host.setSize(300, 200);
			host.setVisible(true);
			panel = new ChatPanel(client, 0);
			client.chatPanel = panel;
			// The ChatFrame constructor sets panel.chatFrame, so this frame replaces the one the
			// ChatPanel constructor made; the frame ignores the 270.
			ChatFrame frame = new ChatFrame(270, panel);
			frame.add("Center", panel);
			frame.setSize(900, 600);
			frame.setVisible(true);
		});
	}

	@AfterEach
	void close() throws Exception {
		onScreen(() -> {
			for (Frame f : Frame.getFrames())
				f.dispose();
		});
	}

	/**
	 * Joins the text of every drawn line, so a wrapped message reads back with its break points
	 * run together.
	 */
	static String text(ChatCanvas canvas) {
		StringBuilder sb = new StringBuilder();
		for (Object line : canvas.lines)
			sb.append(((ChatLine)line).text);
		return sb.toString();
	}

	@Test
	void serverLinesChangeTheScreen() throws Exception {
		onScreen(() -> {
			client.handleServerLine("300:lobby");
			client.handleServerLine("200:anna|0");
			client.handleServerLine("220:bobby|1");
			client.handleServerLine("900:the server speaks");
		});
		assertEquals("lobby", panel.channels.getItem(0));
		assertTrue(client.activeUsers.contains("anna|0"));
		assertTrue(client.activeUsers.contains("bobby|1"));
		assertTrue(text(panel.userCanvas).contains("bobby|1"));
		assertTrue(text(panel.chatCanvas).contains("the server speaks"));

		// The 240 line takes bobby out of both activeUsers and userCanvas, while anna stays in
		// both.
		onScreen(() -> client.handleServerLine("240:bobby|1"));
		assertFalse(client.activeUsers.contains("bobby|1"));
		assertFalse(text(panel.userCanvas).contains("bobby|1"));
		assertTrue(text(panel.userCanvas).contains("anna|0"));
	}

	@Test
	void messageReaderHandsStreamLinesToTheScreen() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeUTF("900:read from the stream");
		// The line is written with writeUTF, as the server sends it; join(5000) waits up to five
		// seconds for the reader thread to end before the check.
		new MessageReader(client, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))).join(5000);
		assertTrue(text(panel.chatCanvas).contains("read from the stream"));
	}

	@Test
	void longMessageWrapsOverSeveralLinesAndTheViewFollows() throws Exception {
		// 9999 characters are far wider than the 900-pixel frame, so the text must wrap. Spaces
		// are stripped before comparing because they can fall at the break points.
		String message = "word ".repeat(2000).trim();
		onScreen(() -> panel.showMessage(message));
		int width = panel.chatCanvas.size().width;
		assertTrue(panel.chatCanvas.lines.size() > 1);
		for (Object line : panel.chatCanvas.lines)
			assertTrue(((ChatLine)line).width <= width);
		assertEquals(message.replace(" ", ""), text(panel.chatCanvas).replace(" ", ""));
		// the lines fill the chat canvas's own width, and its scroll bar takes the view to the end
		assertTrue(((ChatLine)panel.chatCanvas.lines.elementAt(0)).width > width / 2);
		assertTrue(panel.chatCanvas.scrollTop > 0);
	}

	// the window of that kind that a button opened; a closed one is disposed
	static <T extends Frame> T shown(Class<T> kind) {
		for (Frame f : Frame.getFrames())
			if (kind.isInstance(f) && f.isDisplayable())
				return kind.cast(f);
		return null;
	}

	@Test
	void contactListsChangeTheListsThatDropMessages() throws Exception {
		onScreen(() -> {
			client.nickname = "me";
			// the server's form: nick, separator, slots; the user's own entry comes with 200
			client.handleServerLine("200:me|0");
			client.handleServerLine("220:anna|0");
			client.handleServerLine("220:bobby|1");
			panel.action(new Event(panel.friendsMenu, Event.ACTION_EVENT, null), null);
		});
		// The first displayable ContactSelectFrame is the one the Friends button just opened.
		ContactSelectFrame friendsFrame = shown(ContactSelectFrame.class);
		assertFalse(panel.friendsMenu.isEnabled());
		// Only anna and bobby are offered, without the two-character "|0" or "|1" suffix; the
		// user's own entry "me" is absent.
		assertEquals("anna", friendsFrame.leftList.getItem(0));
		assertEquals("bobby", friendsFrame.leftList.getItem(1));
		assertEquals(2, friendsFrame.leftList.getItemCount());

		onScreen(() -> {
			// Moving anna into friends also puts her on hiddenSenders, the same Vector, so her 450
			// line is dropped while bobby's is shown.
			friendsFrame.leftList.select(0);
			friendsFrame.actionPerformed(new ActionEvent(friendsFrame, ActionEvent.ACTION_PERFORMED, ""));
		});
		assertTrue(panel.hiddenSenders.contains("anna"));
		onScreen(() -> {
			client.handleServerLine("450:anna : hidden words");
			client.handleServerLine("450:bobby : shown words");
		});
		assertFalse(text(panel.chatCanvas).contains("hidden words"));
		assertTrue(text(panel.chatCanvas).contains("shown words"));

		// Moving anna back and closing the window takes her off hiddenSenders, adds her to
		// notFriends and enables the Friends button again.
		onScreen(() -> {
			friendsFrame.rightList.select(0);
			friendsFrame.moveItems(friendsFrame.rightList, friendsFrame.leftList, false, 2);
			friendsFrame.handleEvent(new Event(friendsFrame, Event.WINDOW_DESTROY, null));
		});
		assertFalse(panel.hiddenSenders.contains("anna"));
		assertTrue(panel.notFriends.contains("anna"));
		assertTrue(panel.friendsMenu.isEnabled());

		// The Others list edits ignored, which is the same Vector as blockedUsers; index 1 of the
		// names offered is bobby.
		onScreen(() -> panel.action(new Event(panel.othersMenu, Event.ACTION_EVENT, null), null));
		ContactSelectFrame others = shown(ContactSelectFrame.class);
		onScreen(() -> {
			others.leftList.select(1);
			others.moveItems(others.leftList, others.rightList, false, 1);
		});
		assertTrue(panel.blockedUsers.contains("bobby"));
	}

	@Test
	void colourSwatchReachesChatPanel() throws Exception {
		onScreen(() -> {
			// The assertions show swatch 3 of the picker made with false colouring the input
			// field, and swatch 4 of the one made with true writing kickColor.
			ColorPickerDialog picker = new ColorPickerDialog(null, "", panel, false);
			picker.actionPerformed(new ActionEvent(picker.colorSwatch3, ActionEvent.ACTION_PERFORMED, ""));
			ColorPickerDialog embedded = new ColorPickerDialog(null, "", panel, true);
			embedded.actionPerformed(new ActionEvent(embedded.colorSwatch4, ActionEvent.ACTION_PERFORMED, ""));
		});
		assertEquals(ColorPalette.color3, panel.inputField.getForeground());
		assertEquals(ColorPalette.color4, ColorPalette.kickColor);
	}

	// a mouse event on the last pixel row of a canvas's line; the canvas adds 11 to the row that it is given
	static MouseEvent clickOn(ChatCanvas canvas, int line, int clickCount) {
		// Subtracts 1 from the line's bottom, then the canvas's offset of 11 and the scroll
		// position; for example, bottom 40 with scrollTop 0 gives y 28.
		int y = ((ChatLine)canvas.lines.elementAt(line)).bottom - 1 - 11 - canvas.scrollTop;
		return new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, 0, 20, y, clickCount, false);
	}

	@Test
	void clicksSelectTheClickedLineAndDoubleClickQuotesIt() throws Exception {
		onScreen(() -> {
			panel.showMessage("first line");
			panel.showMessage("second line");
			panel.showMessage("third line");
			panel.chatCanvas.dispatchEvent(clickOn(panel.chatCanvas, 1, 1));
		});
		assertEquals(1, panel.chatCanvas.getSelectedIndex());
		assertEquals("second line", panel.chatCanvas.getSelectedText());

		onScreen(() -> {
			client.handleServerLine("200:anna|0");
			client.handleServerLine("220:bobby|1");
			ChatCanvas users = panel.userCanvas;
			users.paint(users.getGraphics());
			users.dispatchEvent(clickOn(users, 0, 1));
			users.dispatchEvent(clickOn(users, 0, 2));
		});
		// A double click on a user line puts a space followed by that line's nick into the input
		// field.
		assertEquals(" " + ((ChatLine)panel.userCanvas.lines.elementAt(0)).nick, panel.inputField.getText());
	}

	// presses Reply in bobby's private window, types the text into the input window that opens and
	// presses its button: 1 is Cancel, 2 is OK
	void reply(String text, int button) throws Exception {
		onScreen(() -> {
			PopupWindow window = (PopupWindow)client.windows.get("bobby");
			// Component 2 of the PopupWindow is its Reply button; component 0 of the InputFrame is
			// its text field.
			window.action(new Event(window.getComponent(2), Event.ACTION_EVENT, null), null);
			InputFrame input = shown(InputFrame.class);
			((java.awt.TextField)input.getComponent(0)).setText(text);
			input.getComponent(button).dispatchEvent(new ActionEvent(input.getComponent(button), ActionEvent.ACTION_PERFORMED, ""));
		});
	}

	@Test
	void replyIsSentOnOkAndDroppedOnCancel() throws Exception {
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// The private output stream is swapped by reflection, so everything the client sends lands
		// in the byte buffer.
		java.lang.reflect.Field output = Client.class.getDeclaredField("output");
		output.setAccessible(true);
		output.set(client, new DataOutputStream(sent));
		onScreen(() -> panel.showPrivateMessage("bobby", true, "hello\n"));
		// Cancel closes the input window and sends nothing. OK sends one record holding the nick
		// directly followed by the text, with no separator.
		reply("never mind", 1);
		assertEquals(null, shown(InputFrame.class));
		assertEquals(0, sent.size());

		reply("hello back", 2);
		assertEquals(null, shown(InputFrame.class));
		assertEquals("bobbyhello back", new DataInputStream(new ByteArrayInputStream(sent.toByteArray())).readUTF());
	}

	@Test
	void privateWindowClosesWhenItsUserLeaves() throws Exception {
		onScreen(() -> {
			client.handleServerLine("220:bobby|1");
			panel.showPrivateMessage("bobby", true, "hello\n");
		});
		assertTrue(client.windows.containsKey("bobby"));
		// The 240 line for bobby also takes his private window out of client.windows.
		onScreen(() -> client.handleServerLine("240:bobby|1"));
		assertFalse(client.windows.containsKey("bobby"));
	}
}
