/*
 * A window that shows ten colour swatch buttons from ColorPalette in two rows of five, plus an
 * optional close button. A click hands the chosen colour back to the ChatPanel passed in, then
 * disposes the window, so each picker is used once. The constructor builds and shows the window,
 * so creating the object is enough to display it. Behaviour depends on the static
 * ChatPanel.flowFlag, which is read both while building and on every click. It also depends on the
 * embedded flag: embedded pickers call setSlotColor with a slot number, and the others call
 * setColor.
 */
package drameno.okchat;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

public class ColorPickerDialog
  extends Frame implements ActionListener
{
  /**
   * Receives the picked colour or the close notice. It is never null-checked, so a null ChatPanel
   * throws NullPointerException on the first handled click.
   */
  private ChatPanel callback;
  Panel buttonPanel = new Panel();
  /**
   * Chooses between the slot-numbered callback and the plain colour callback, and decides whether
   * the close button is wired and added.
   */
  private boolean embedded;
  Button colorSwatch1 = new Button();
  Button colorSwatch2 = new Button();
  Button colorSwatch3 = new Button();
  Button colorSwatch4 = new Button();
  Button colorSwatch5 = new Button();
  Button colorSwatch6 = new Button();
  Button colorSwatch7 = new Button();
  Button colorSwatch8 = new Button();
  Button colorSwatch9 = new Button();
  Button colorSwatch10 = new Button();
  Button closeButton = new Button();
  
  public ColorPickerDialog(Frame owner, String title, ChatPanel chatPanel, boolean embedded)
  {
    this(owner, title, false, chatPanel, embedded);
  }
  
  /**
   * If initComponents throws, the exception is printed and swallowed before show() runs, so the
   * caller gets a window that is not displayed.
   */
  public ColorPickerDialog(Frame owner, String title, boolean modal, ChatPanel chatPanel, boolean embedded)
  {
    this.callback = chatPanel;
    this.embedded = embedded;
    // Without this mask, processWindowEvent would not receive window events when no WindowListener
    // is registered, and the close box would not dispose the window.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    
    setLayout(new BorderLayout());
    try
    {
      // Components must be configured before the panel is added and the window is packed and
      // shown.
      initComponents();
      
      add(new String(""), this.buttonPanel);
      resize(425, 300);
      validate();
      pack();
      show();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Swatches are 40x40 and sit on a grid. Column x is 10 + 50*(n-1), giving 10, 60, 110, 160 and
   * 210. Row y is 30 for swatches 1–5 and 72 for swatches 6–10. For example, swatch 9 is in column
   * 4, so x = 10 + 50*3 = 160 and y = 72.
   */
  private void initComponents()
    throws Exception
  {
    // The flag is copied once here, so this build uses one consistent value even if the static
    // field changes during construction.
    boolean flowFlag = ChatPanel.flowFlag;
    
    this.colorSwatch1.setBackground(ColorPalette.color1);
    this.colorSwatch1.setBounds(new Rectangle(10, 30, 40, 40));
    this.colorSwatch1.addActionListener(this);
    
    this.colorSwatch2.setBackground(ColorPalette.color2);
    this.colorSwatch2.addActionListener(this);
    this.colorSwatch2.setBounds(new Rectangle(60, 30, 40, 40));
    
    this.colorSwatch3.setBackground(ColorPalette.color3);
    this.colorSwatch3.addActionListener(this);
    this.colorSwatch3.setBounds(new Rectangle(110, 30, 40, 40));
    
    this.colorSwatch4.setBackground(ColorPalette.color4);
    this.colorSwatch4.addActionListener(this);
    this.colorSwatch4.setBounds(new Rectangle(160, 30, 40, 40));
    
    this.colorSwatch5.setBackground(ColorPalette.color5);
    this.colorSwatch5.addActionListener(this);
    this.colorSwatch5.setBounds(new Rectangle(210, 30, 40, 40));
    
    this.colorSwatch6.setBackground(ColorPalette.color6);
    this.colorSwatch6.addActionListener(this);
    this.colorSwatch6.setBounds(new Rectangle(10, 72, 40, 40));
    
    this.colorSwatch7.setBackground(ColorPalette.color7);
    this.colorSwatch7.addActionListener(this);
    this.colorSwatch7.setBounds(new Rectangle(60, 72, 40, 40));
    
    this.colorSwatch8.setBackground(ColorPalette.color8);
    this.colorSwatch8.addActionListener(this);
    this.colorSwatch8.setBounds(new Rectangle(110, 72, 40, 40));
    
    this.colorSwatch9.setBackground(ColorPalette.color9);
    this.colorSwatch9.addActionListener(this);
    this.colorSwatch9.setBounds(new Rectangle(160, 72, 40, 40));
    
    this.colorSwatch10.setBackground(ColorPalette.color10);
    this.colorSwatch10.addActionListener(this);
    this.colorSwatch10.setBounds(new Rectangle(210, 72, 40, 40));
      this.closeButton.setFont(new Font(new String(""), Font.BOLD, 12));
      this.closeButton.setBounds(new Rectangle(62, 135, 141, 26));
    
    // The null layout is set only on this path. Otherwise the panel keeps Panel's default
    // FlowLayout, which positions the buttons itself and overrides the setBounds values above.
    if (!flowFlag)
    {
      // The close button is only used when the picker is not embedded
      if (!this.embedded)
      {
        this.closeButton.setLabel(new String(""));
        this.closeButton.addActionListener(this);
      }
      
      this.buttonPanel.setBackground(SystemColor.control);
      this.buttonPanel.setSize(new Dimension(269, 189));
      this.buttonPanel.setLayout(null);
    }
    
    // The screen size is used below to centre the window from a nominal 220-pixel width plus
    // insets. For example, on a 1024-wide screen with 4-pixel side insets, x = (1024 - 228) / 2 =
    // 398.
    Dimension screenSize = getToolkit().getScreenSize();
    
    this.buttonPanel.add(this.colorSwatch1, null);
    this.buttonPanel.add(this.colorSwatch2, null);
    this.buttonPanel.add(this.colorSwatch3, null);
    this.buttonPanel.add(this.colorSwatch4, null);
    this.buttonPanel.add(this.colorSwatch5, null);
    this.buttonPanel.add(this.colorSwatch6, null);
    this.buttonPanel.add(this.colorSwatch7, null);
    this.buttonPanel.add(this.colorSwatch8, null);
    this.buttonPanel.add(this.colorSwatch9, null);
    this.buttonPanel.add(this.colorSwatch10, null);
    // The close button is added only when it was wired above, that is, when flowFlag is off and
    // the picker is not embedded.
    if (!flowFlag)
    {
      if (!this.embedded) {
        this.buttonPanel.add(this.closeButton, null);
      }
      setLocation((screenSize.width - (insets().left + insets().right + 220)) / 2, 
                  (screenSize.height - (insets().top + insets().bottom + 300)) / 2);
      setBackground(new Color(222, 222, 222));
    }
    
    setTitle(new String(""));
  }
  
  /**
   * The close box disposes the window without notifying the callback. The super call keeps normal
   * dispatch to any registered window listeners.
   */
  protected void processWindowEvent(WindowEvent event)
  {
    if (event.getID() == WindowEvent.WINDOW_CLOSING) {
      close();
    }
    super.processWindowEvent(event);
  }
  
  void close()
  {
    dispose();
  }
  
  /**
   * The source is matched by reference against each button. Every handled branch notifies the
   * callback before disposing, then returns.
   */
  public void actionPerformed(ActionEvent event)
  {
    boolean flowFlag = ChatPanel.flowFlag;
    
    Object source = event.getSource();
    // With flowFlag set, swatch clicks fall through to the final return and have no effect.
    if (flowFlag)
    {
      if (source == this.closeButton)
      {
        this.callback.setColor(ColorPalette.color10);
        dispose();
        return;
      }
      return;
    }
    // Closing without a pick tells the callback through onColorPickerClosed rather than sending a
    // colour.
    if (source == this.closeButton)
    {
      this.callback.onColorPickerClosed();
      dispose();
      return;
    }
    // Embedded pickers report the slot number with the colour; the last swatch is slot 0
    if (source == this.colorSwatch1)
    {
      if (this.embedded) {
        this.callback.setSlotColor(1, ColorPalette.color1);
      } else {
        this.callback.setColor(ColorPalette.color1);
      }
      dispose();
      return;
    }
    if (source == this.colorSwatch2)
    {
      if (this.embedded) {
        this.callback.setSlotColor(2, ColorPalette.color2);
      } else {
        this.callback.setColor(ColorPalette.color2);
      }
      dispose();
      return;
    }
    if (source == this.colorSwatch3)
    {
      if (this.embedded) {
        this.callback.setSlotColor(3, ColorPalette.color3);
      } else {
        this.callback.setColor(ColorPalette.color3);
      }
      dispose();
      return;
    }
    if (source == this.colorSwatch4)
    {
      if (this.embedded) {
        this.callback.setSlotColor(4, ColorPalette.color4);
      } else {
        this.callback.setColor(ColorPalette.color4);
      }
      dispose();
      return;
    }
    if (source == this.colorSwatch5)
    {
      if (this.embedded) {
        this.callback.setSlotColor(5, ColorPalette.color5);
      } else {
        this.callback.setColor(ColorPalette.color5);
      }
      dispose();
      return;
    }
    if (source == this.colorSwatch6)
    {
      if (this.embedded) {
        this.callback.setSlotColor(6, ColorPalette.color6);
      } else {
        this.callback.setColor(ColorPalette.color6);
      }
      dispose();
      return;
    }
    if (source == this.colorSwatch7)
    {
      if (this.embedded) {
        this.callback.setSlotColor(7, ColorPalette.color7);
      } else {
        this.callback.setColor(ColorPalette.color7);
      }
      dispose();
      return;
    }
    if (source == this.colorSwatch8)
    {
      if (this.embedded) {
        this.callback.setSlotColor(8, ColorPalette.color8);
      } else {
        this.callback.setColor(ColorPalette.color8);
      }
      dispose();
      return;
    }
    if (source == this.colorSwatch9)
    {
      if (this.embedded) {
        this.callback.setSlotColor(9, ColorPalette.color9);
      } else {
        this.callback.setColor(ColorPalette.color9);
      }
      dispose();
      return;
    }
    // This is the only swatch whose slot number differs from its position: in embedded mode it
    // reports slot 0 instead of 10.
    if (source == this.colorSwatch10)
    {
      if (this.embedded) {
        this.callback.setSlotColor(0, ColorPalette.color10);
      } else {
        this.callback.setColor(ColorPalette.color10);
      }
      dispose();
      return;
    }
  }
}
