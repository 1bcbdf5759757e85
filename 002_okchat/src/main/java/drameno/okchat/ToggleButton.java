/*
 * Hand-painted AWT button that works as a push button, or as a two-state switch when toggle is
 * set, with an optional image left of the label. Mouse and key handlers update the pressed, armed
 * and hovered flags, draw the new state and post ACTION_EVENT. The button also climbs its parent
 * chain to a PopupWindow, which it asks to show a popup for the command on hover and to release on
 * press, Enter or exit.
 */
package drameno.okchat;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;

public class ToggleButton extends Canvas { 
  
  Image image;
  Color background;
  Color foreground;
  Color hoverBackground;
  Color pressedForeground;
  Color focusColor; 
  Color placeholderColor;

  boolean pressed;
  boolean toggle;
  /**
   * Set on mouseDown for push buttons and cleared on mouseUp; while set it blocks another press
   * and suppresses the hover popup.
   */
  boolean armed;
  boolean enabled = true;
  boolean flat = false;
  boolean hovered = false;

  String label;
  String command;

  int width;
  int height;

  public ToggleButton(Image image, String label, String command, boolean toggle, int width, int height) {
    this.width = width;
    this.height = height;
    this.label = label;
    this.toggle = toggle;
    this.command=command;
    this.image = image;

    this.background = Color.lightGray;
    this.foreground = Color.black;
    this.hoverBackground = this.background;
    this.pressedForeground = Color.black;
    this.focusColor = Color.blue;
    this.placeholderColor = Color.black;
    
    // Blocks until the image loads so later getWidth calls return real sizes.
    if (image != null)
      waitForImage();		

    setFont(new Font(ToggleButton.fontName, Font.PLAIN, 12));
  }

  private void waitForImage() {
    MediaTracker tracker = new MediaTracker(this);

    tracker.addImage(image, 0);

    try {
      tracker.waitForID(0);
    } catch (InterruptedException e) {
    }
  }

  /**
   * Arguments come in y1, x1, y2, x2 order. Dashes 2 pixels long repeat every 5 pixels inside a
   * 2-pixel inset; for example, on a 40-wide button x runs from 2 to 37 and dashes start at 2, 7,
   * …, 32. They use focusColor while hovered and background otherwise, which paints over them.
   */
  public void drawFocusRect(Graphics g, int y1, int x1, int y2, int x2) {
    final int PAT_SIZE = 2;
	y1 += PAT_SIZE;
	y2 -= PAT_SIZE;
	x2 -= PAT_SIZE;
	x1 += PAT_SIZE;

    if (!flat)
    {
	     g.setColor(hovered ? focusColor : background);
			
	     if (enabled) { 
	        for (int i = 0; i < x2-x1; i += PAT_SIZE+3) {
				g.drawLine(x1+i, y1, x1+i+PAT_SIZE, y1);
				g.drawLine(y1+i, y2, x1+i+PAT_SIZE, y2);
      }
				for (int i = 0; i < y2-y1; i += PAT_SIZE+3) {
					g.drawLine(x1, y1+i, x1, y1+i+PAT_SIZE);
					g.drawLine(x2, y1+i, x2, y1+i+PAT_SIZE);
				}
		  }
	  }
   }

   /**
    * Sunken when pressed and not borderless; raised when not flat, or when flat but hovered and
    * enabled. Otherwise the border lines are repainted in background to erase them: while pressed
    * in borderless mode, and only when not hovered in normal mode.
    */
   public void draw3DBorder(Graphics g, int y1, int x1, int y2, int x2) {
	  boolean borderless = ChatPanel.borderless;

		   if (!borderless && pressed)
		   {
           // pressed: up + left dark     
           g.setColor(this.background.brighter());
           g.drawLine(x1, y2, x2-1, y2);
           g.drawLine(x2, y1, x2, y2);
        
	        g.setColor(this.background.darker().darker().darker());
           g.drawLine(x1, y1, x1, y2-1);
           g.drawLine(x1, y1, x2-1, y1);
        
	        g.setColor(this.background.darker());
           g.drawLine(x1+1, y1+1, x1+1, y2-2);
           g.drawLine(x1+1, y1+1, x2-2, y1+1);
		   }
		   else if (!borderless && (flat==false || hovered==true && enabled==true))
		   {
          // raised: inverse of pressed
           g.setColor(this.background.darker().darker().darker());
           g.drawLine(x1, y2, x2-1, y2);
           g.drawLine(x2, y1, x2, y2);
        
	        g.setColor(this.background.darker());
           g.drawLine(x1+1, y2-1, x2-2, y2-1);
           g.drawLine(x2-1, y1+1, x2-1, y2-1);
        
	        g.setColor(this.background.brighter());
           g.drawLine(x1, y1, x1, y2-1);
           g.drawLine(x1, y1, x2-1, y1);
		   }
		   else if (borderless ? pressed : hovered!=true)
		   {
           g.setColor(this.background);
           g.drawLine(x1, y2, x2-1, y2);
           g.drawLine(x2, y1, x2, y2);
        
	        g.setColor(this.background);
           g.drawLine(x1+1, y2-1, x2-2, y2-1);
           g.drawLine(x2-1, y1+1, x2-1, y2-1);
        
	        g.setColor(this.background);
           g.drawLine(x1, y1, x1, y2-1);
           g.drawLine(x1, y1, x2-1, y1);
		   }
   }

	/**
	 * A pressed button draws its label at baseline height-6 instead of height-7, which makes it
	 * look sunken. An unpressed button fills only the area right of the image. A disabled button
	 * draws gray text if the foreground is black, and a twice-brightened foreground otherwise.
	 */
	public void drawLabel(Graphics g, int y1, int x1, int y2, int x2) {
    Font font = new Font(ToggleButton.fontName, Font.PLAIN, 12);
    int imageWidth = image == null ? 0 : image.getWidth(this);

	if (pressed) {
	        g.setColor(this.background);
			g.fillRect(x1+2,y1+2,x2-2,y2-2);

            g.setColor(foreground);
            g.drawString(label, 6+imageWidth+2, height-6);		
		}
		else
		{
		   g.setColor(this.background);
		   g.fillRect(1+imageWidth,y1+1,x2-2-imageWidth,y2-2);

		   if (enabled) {
				if (hovered) {
				   g.setColor(this.hoverBackground);
					g.fillRect(1+imageWidth,y1+1,x2-2-imageWidth,y2-2);
					g.setColor(pressedForeground);
				}
				else
					g.setColor(foreground);
		     }
			  else
				{
					if (foreground.equals(Color.black))
						g.setColor(Color.gray);
					else
						g.setColor(foreground.brighter().brighter());
				}


		   g.drawString(label, 6+imageWidth+2, height-7);		
		}
	}

	public void drawImage(Graphics g, int y1, int x1, int y2, int x2) {
	  // Nothing is drawn until prepareImage reports the image ready. With a label, the image keeps
	  // its natural size; without one, it is stretched over the button.
	  if (prepareImage(image, image.getWidth(this), image.getHeight(this), this)) {
		     if (label!=null) {
		         if (pressed)
				        g.drawImage(image, x1+2, y1+2, image.getWidth(this), image.getHeight(this), Color.lightGray, this);
					else
				        g.drawImage(image, x1+1, y1+1, image.getWidth(this), image.getHeight(this), Color.lightGray, this);
			 }
			 else {

		       if (pressed)
			        g.drawImage(image, x1+2, y1+2, x2-2, y2-2, Color.lightGray, this);
				 else
			        g.drawImage(image, x1+1, y1+1, x2-2, y2-2, Color.lightGray, this);
			 		 }
		  }
		}

		/**
		 * The border is drawn last so it stays on top. Without an image, the placeholder fill
		 * covers the interior, including the label, and the focus dashes are drawn over it.
		 */
		public void paint(Graphics g) 
		{
		   int y2 = size().height - 1;
			  int x2 = size().width - 1;
		    if (label!=null)
		     drawLabel(g, 0, 0, y2, x2);
		 	if (image!=null)
		     drawImage(g, 0, 0, y2, x2);
		   draw3DBorder(g, 0, 0, y2, x2);
			if (image==null)
			{
			   g.setColor(placeholderColor);
				g.fillRect(1,1,x2-1,y2-1);
			    drawFocusRect(g, 0, 0, size().height-1, size().width-1);
			}
		}

		/**
		 * Only push buttons arm and sink here, and toggle buttons change state on mouseUp. The
		 * method returns true even when the press is ignored.
		 */
		public boolean mouseDown(Event event, int x, int y) {

		  if (enabled && !armed && isInside(x, y) && !pressed) {

        notifyContainer();

        if (!toggle) {
          armed = true;
			 pressed = true;
		    repaint();
		  }
		}
      return true;  // consume
	}

	/**
	 * A push button fires only if released inside, so dragging off cancels the click. Painting
	 * goes directly through getGraphics so the new state shows immediately.
	 */
	public boolean mouseUp(Event event, int x, int y) {

	  if (enabled) {
      armed = false;
      Graphics g = getGraphics();

      if (toggle && isInside(x, y)) {
        pressed = !pressed;
		  this.paint(g);
        
		  if (enabled)
		    postEvent(new Event(this, event.when, Event.ACTION_EVENT,
                          event.x, event.y, event.key,
					 event.modifiers, null));
      } else if (pressed) {
          pressed = false;
   			this.paint(g);
  
		  if ((enabled) && isInside(x, y))
		    postEvent(new Event(this, event.when, Event.ACTION_EVENT,
                            event.x, event.y, event.key,
					   event.modifiers, null));
      }
      g.dispose();
      return true;
   } else
      return false;
	}

	/**
	 * Push buttons follow the pointer, rising when dragged out and sinking when dragged back in;
	 * they repaint only on a change.
	 */
	public boolean mouseDrag(Event event, int x, int y) {
	  if (enabled) {
       if (!toggle) {
		  if (isInside(x, y)) {
          if (!pressed) {
          	 pressed = true;
		        repaint();
         }
		  } else if (pressed) {
			  pressed = false;
		     repaint();
         }

		 }
      return true;
   } else
      return false;
   }

   /**
    * Only Enter is handled, and the PopupWindow is released even when the button is disabled. Any
    * other key, or a disabled button, returns false so the event propagates.
    */
   public boolean keyUp(Event event, int key) {
       if (key == '\n')
       {
	     notifyContainer();

		  if (enabled) {
			  if (toggle) {
		        if (!pressed)
			     pressed = true;
				else
				  pressed = false;

				  this.paint(getGraphics());
				  drawFocusRect(getGraphics(), 0, 0, size().height-1, size().width-1);

			     if (enabled)
			        postEvent(new Event(this, event.when, Event.ACTION_EVENT,
                                 event.x, event.y, event.key,
				               event.modifiers, null));
                 } else {
  			       this.paint(getGraphics());

					 if (enabled)
		         postEvent(new Event(this, event.when, Event.ACTION_EVENT,
                               event.x, event.y, event.key,
				               event.modifiers, null));
		     }
      
			  return true;
        }
      }
      return false;
  }


	/**
	 * The popup shows only if the button is not armed, so holding a press started here suppresses
	 * it.
	 */
	public boolean mouseEnter(Event event, int x, int y) {
		hovered = true;

		if (enabled)
		    this.requestFocus();

		Graphics g = getGraphics();
		if (flat)
		   draw3DBorder(g, 0, 0, size().height - 1, size().width - 1); 	 
		if (label!=null)
		   drawLabel(g, 0, 0, size().height - 1, size().width - 1); 	 
      drawFocusRect(g, 0, 0, size().height - 1, size().width - 1);
      g.dispose();
	  
	  if (!armed) {
	    showPopup(x, y);
       return true;
     }

	  return  false;
	}

	/**
	 * Clearing hovered makes the redraw paint the focus dashes in background. Any exception is
	 * swallowed and the event is still consumed.
	 */
	public boolean mouseExit(Event event, int x, int y) {
	  try {
		     hovered = false;
			  Graphics g = getGraphics();
			  if (flat)
				  draw3DBorder(g, 0, 0, size().height - 1, size().width - 1);	  
			  if (label!=null)
				  drawLabel(g, 0, 0, size().height - 1, size().width - 1); 		  
		     drawFocusRect(g, 0, 0, size().height - 1, size().width - 1);
		     g.dispose();
	        notifyContainer();
		  } catch (Exception E) {
		  }

        return true;
	}

   /**
    * Bounds are half-open: on a 40-wide button x=40 is outside.
    */
   protected boolean isInside(int x, int y) {
      if ((x>=0) && (x < size().width) && (y>=0) && (y < size().height))
         return true;
      else
         return false;
   }

  /**
   * Overrides Component.enable without calling super; only the local flag changes.
   */
  public void enable() {
    updateEnabled(true);
  }

  public void disable() {
    updateEnabled(false);
  }

  public void setPlaceholderColor(Color c)
  {
	  this.placeholderColor = c;
	  this.repaint();
  }

  /**
   * Stored only for custom painting; Component's own background is left unchanged and no repaint
   * is requested.
   */
  public void setBackground(Color c)
  {
	  this.background=c;
  }

  public void setForeground(Color c)
  {
	  this.foreground=c;
  }

  public void setFlat(boolean flat)
  {
	  this.flat=flat;
  }


  protected void updateEnabled(boolean state) {

	  if (enabled != state) {
      enabled = state;
      repaint();
    }
  }

  public Dimension preferredSize () {
    return new Dimension(width, height);
  }

  /**
   * Adds each component's location while climbing to the PopupWindow, starting 18 pixels lower.
   * For example, a pointer at (5,3) in a button at (20,40) inside a panel at (0,100) yields
   * (25,161).
   */
  protected void showPopup(int x, int y) 
  { 
    if ((command!=null)) { 
      y+=18;
      Component parent = this;
 
      while (parent != null && !(parent instanceof PopupWindow)) {
        x += parent.location().x;
        y += parent.location().y;

        parent = parent.getParent();
      }
      if (parent instanceof PopupWindow)
        ((PopupWindow) parent).showAt(this, x, y, command);
		  }
  }  
      
  protected void notifyContainer() { 
    Component parent = this;

    while (parent != null && !(parent instanceof PopupWindow)) {
        parent = parent.getParent();
    }
    if (parent instanceof PopupWindow)
      ((PopupWindow) parent).release(this);
  }  
      
  public static int sequence = 0;
  private static String fontName = "".intern();
}
