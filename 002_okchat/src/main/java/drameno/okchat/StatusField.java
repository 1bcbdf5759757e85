/*
 * Canvas showing one status line built from a left value, a right value and extra text, each
 * preceded by a resource-bundle label. Setters replace one part and repaint. paint rebuilds the
 * whole line every time and passes both values through Filter.format with the precision fixed at
 * construction.
 */
package drameno.okchat;

import drameno.okchat.client.Client;

import java.awt.Canvas;
import java.awt.Font;
import java.awt.Graphics;
import java.util.ResourceBundle;

public class StatusField extends Canvas {
   private String defaultPrefix = labels[1];
   String leftValue, rightValue, extraText = "";
   Client client;
   private ResourceBundle bundle;

   private int precision = 0;


   public StatusField(Client client, String rightValue, int precision) {
	   
		boolean borderless = ChatPanel.borderless;

      this.precision = precision;
      this.bundle = client.bundle;
      setFont(new Font(client.fontName, Font.PLAIN, 12));

      this.leftValue = "";

      // The right value is kept only when ChatPanel.borderless is false, with an empty argument
      // replaced by the labels[0] default; in borderless mode it starts empty.
      if (!borderless)
      {
	  	  extraText = "";
     	     if (rightValue.length() == 0)
          	this.rightValue = labels[0];  
	     else
  	          this.rightValue = rightValue;
      }
	  else
		  this.rightValue = "";
		  
      this.client = client;

      // Fixed 105x15 size; paint uses baseline y=13, leaving 2 pixels below the text.
      resize(105, 15);
     setBackground(this.client.primaryColor);
     setForeground(this.client.primaryText);
      this.repaint();
   }

   void setLeftValue(String value) {
      this.leftValue = value;     
      this.repaint();
   }

   void setRightValue(String value) {
      this.rightValue = value;
     	this.repaint();
   }

   void setExtraText(String extra) {
     extraText = extra;     
     this.repaint();
   }

   public void paint(Graphics g) {
        // Bundle text for key labels[4], a space, the formatted left value and the labels[2]
        // separator, then the same pattern for labels[3] and the right value, then labels[5]
        // before the extra text; getString throws if a key is missing.
        g.drawString(new StringBuffer().append(bundle.getString(labels[4]))
                         .append(" ")
                         .append(Filter.format(leftValue, precision))
                         .append(labels[2])
                         .append(bundle.getString(labels[3]))
                         .append(" ")
                         .append(Filter.format(rightValue, precision))
                         .append(labels[2])
                         .append(bundle.getString(labels[5]))
                         .append(labels[2])
                         .append(extraText)
                         .toString(), 4, 13);
   }
   private static String[] labels = {
        "".intern(),
        "".intern(),
        "".intern(),
        "".intern(),
        "".intern(),
        "".intern()
    };
}
