/*
 * Canvas that paints its text in black on a yellow box with a black outline; setText stores the
 * text and repaints.
 */
package drameno.okchat;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;

public class StatusLabel extends Canvas {
  protected String text;

  public void setText(String t) { 
	    text = t;
	    repaint();
  }

  public void paint(Graphics g) {
        int w = size().width - 1;
        int h = size().height - 1;
        g.setColor(Color.yellow);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.black);
        g.drawRect(0, 0, w, h);
        g.drawString(text, 4, h - 3);
  }
}
