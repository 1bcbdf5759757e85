/*
 * The constructor builds a read-only, vertically scrolled text area with an OK button, packs the
 * window and shows it. Pressing OK or closing the window disposes it.
 */
package drameno.okchat;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Event;
import java.awt.Frame;
import java.awt.TextArea;

// shows a notice of the server (code 610) until it is closed
public class InfoDialog extends Frame {

	private Button okButton = new Button("OK");

	public InfoDialog(String text) {
		setLayout(new BorderLayout());
		TextArea area = new TextArea(text, 5, 40, TextArea.SCROLLBARS_VERTICAL_ONLY);
		area.setEditable(false);
		add("Center", area);
		add("South", okButton);
		pack();
		show();
	}

	/**
	 * Any other event falls through to Frame's default handling.
	 */
	public boolean handleEvent(Event event) {
		if (event.id == Event.WINDOW_DESTROY || (event.id == Event.ACTION_EVENT && event.target == okButton)) {
			dispose();
			return true;
		}
		return super.handleEvent(event);
	}
}
