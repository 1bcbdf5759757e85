package drameno.okchat;

import java.awt.Event;
import java.awt.Frame;

// the window that holds the chat screen when it is not embedded in the applet
public class ChatFrame extends Frame {

	// while pinned, new messages do not scroll the messages to the end
	public boolean pinned;
	private ChatPanel panel;

	// the number is the one the client passes: the frame does not use it
	public ChatFrame(int unused, ChatPanel panel) {
		this.panel = panel;
		panel.chatFrame = this;
	}

	public boolean handleEvent(Event event) {
		if (event.id == Event.WINDOW_DESTROY) {
			panel.leaveChannel();
			return true;
		}
		return super.handleEvent(event);
	}
}
