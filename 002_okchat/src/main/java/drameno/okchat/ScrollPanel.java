package drameno.okchat;

import java.awt.BorderLayout;
import java.awt.Event;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

// a ChatCanvas with its scroll bars; bar 1 is the horizontal one, bar 2 the vertical one.
// Moving a bar posts an action event to the canvas: arg is this panel, key the new value,
// modifiers 1 for the horizontal bar.
public class ScrollPanel extends Panel implements AdjustmentListener {

	private ChatCanvas canvas;
	private Scrollbar horizontal = new Scrollbar(Scrollbar.HORIZONTAL);
	private Scrollbar vertical = new Scrollbar(Scrollbar.VERTICAL);

	public ScrollPanel(ChatCanvas canvas) {
		this.canvas = canvas;
		canvas.scroll = this;
		setLayout(new BorderLayout());
		add("Center", canvas);
		add("East", vertical);
		add("South", horizontal);
		horizontal.addAdjustmentListener(this);
		vertical.addAdjustmentListener(this);
	}

	private Scrollbar bar(int which) {
		return which == 1 ? horizontal : vertical;
	}

	// the content's width and height in pixels
	public void setRange(int width, int height) {
		horizontal.setValues(horizontal.getValue(), canvas.size().width, 0, Math.max(width, canvas.size().width));
		vertical.setValues(vertical.getValue(), canvas.size().height, 0, Math.max(height, canvas.size().height));
	}

	// moves the bar, and the canvas with it, to a position counted in steps of a hundredth of its range
	public void setPosition(int which, int steps, int unitIncrement) {
		Scrollbar b = bar(which);
		b.setUnitIncrement(unitIncrement);
		b.setValue(steps * ((int)(b.getMaximum() * 0.01) + 1));
		post(b);
	}

	public void setValue(int which, int value) {
		bar(which).setValue(value);
	}

	public void adjustmentValueChanged(AdjustmentEvent e) {
		post((Scrollbar)e.getAdjustable());
	}

	private void post(Scrollbar b) {
		Event event = new Event(canvas, Event.ACTION_EVENT, this);
		event.key = b.getValue();
		event.modifiers = b == horizontal ? 1 : 0;
		canvas.postEvent(event);
	}
}
