/*
 * Shows a 600 by 20 AWT strip that scrolls entries from the client's activeUsers list right to
 * left on a background thread, drawing each frame off-screen and then copying it to the screen.
 * start() sizes the off-screen image and launches a low-priority thread that runs run(), which
 * loops until the client disconnects. queueMessage() and the thread share hasPending and
 * pendingText: a queued message takes over the strip, blinks, splits in two and slides away before
 * scrolling resumes. reshape() only raises the resized flag, and the loop then rebuilds its
 * graphics, while a click opens linkUrl through the applet context.
 */
package drameno.okchat;

import drameno.okchat.client.Client;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Acts as both the visible component and the Runnable for its own scroll thread, so the fields
 * below are written by AWT callbacks and by that thread alike.
 */
class ScrollBanner extends Canvas
  implements Runnable
{
  /**
   * Supplies the font name, colors, the enabled and connected flags, the activeUsers list and the
   * applet context.
   */
  Client consumer;
  Thread scrollThread;
  public Font textFont;
  Dimension bannerSize;
  Rectangle bounds;
  Image buffer;
  int width;
  int height;
  Graphics bufferGraphics;
  /**
   * Set by reshape() and cleared by the scroll loop once it has rebuilt the screen and buffer
   * graphics.
   */
  boolean resized = false;
  Font boldFont;
  public String currentName;
  /**
   * While true, queueMessage() ignores new text, so only the first message queued is kept until
   * the thread clears the flag.
   */
  boolean hasPending;
  String pendingText;
  public String linkUrl = "";
  /**
   * Scroll speed is scrollStep pixels per frameDelay milliseconds; with 2 and 50 that is 40 pixels
   * a second, and pauseSeconds is the gap after each entry.
   */
  int frameDelay;
  int pauseSeconds;
  int scrollStep;
  /**
   * Position in activeUsers, advanced after each entry or message and wrapped to 0 by the loop.
   */
  int index;
  // [0] link target frame, [1] text shown when there are no entries, [2] thread name
  private static String[] texts = { unmask(""), unmask(""), unmask("") };

  // Constants are stored XOR-masked with a repeating five-value key
  private static String unmask(String masked)
  {
    // Each char is XORed with a key chosen by its position mod 5, so running the result through
    // again restores the input; the output is interned.
    char[] chars = masked.toCharArray();
    for (int pos = 0; pos < chars.length; pos++) {
      int key;
      switch (pos % 5) {
        case 0:
          key = 55;
          break;
        case 1:
          key = 103;
          break;
        case 2:
          key = 53;
          break;
        case 3:
          key = 122;
          break;
        default:
          key = 111;
          break;
      }
      chars[pos] = (char)(chars[pos] ^ key);
    }
    return new String(chars).intern();
  }

  ScrollBanner(Client consumer)
  {
    this.consumer = consumer;
    this.hasPending = false;
    this.textFont = new Font(consumer.fontName, Font.BOLD, 12);
    this.boldFont = new Font(consumer.fontName, Font.BOLD, 12);
    this.currentName = "";
    this.frameDelay = 50;
    this.scrollStep = 2;
    this.pauseSeconds = 1;
    this.index = 0;
    this.bannerSize = new Dimension(600, 20);
    resize(this.bannerSize);
    // Starts two pixels smaller than the component, but start() and a resize later reset it to the
    // full size.
    this.bounds = new Rectangle(0, 0, size().width - 2, size().height - 2);
    repaint();
  }

  /**
   * Only clears to the background, since text is drawn by the scroll thread straight onto the
   * screen.
   */
  public void paint(Graphics graphics) {
    graphics.setColor(this.consumer.tertiaryColor);
    graphics.fillRect(0, 0, size().width, size().height);
  }

  /**
   * Repaint is requested even when the text is dropped because a message is already pending.
   */
  public void queueMessage(String text) {
    if (!this.hasPending) {
      this.pendingText = text;
      this.hasPending = true;
    }
    repaint();
  }

  public Dimension minimumSize()
  {
    return this.bannerSize;
  }

  /**
   * Skips the default clear-then-paint and paints directly, because paint already fills the whole
   * area.
   */
  public void update(Graphics graphics)
  {
    paint(graphics);
  }

  /**
   * Does nothing when linkUrl is empty, ignores a malformed URL and always returns true, so the
   * click is consumed.
   */
  public boolean mouseDown(Event event, int x, int y) {
    if (!this.linkUrl.equals(""))
      try {
        URL url = new URL(this.linkUrl);
        this.consumer.getAppletContext().showDocument(url, texts[0]);
      }
      catch (MalformedURLException e) {
      }
    return true;
  }

  public Dimension preferredSize() {
    return size();
  }

  public void run() {
    int w = this.width;
    int h = this.height;
    // A disabled client ends the thread at once without drawing anything.
    if (this.consumer.enabled) {
      repaint();
    } else {
      return;
    }
    // Keep trying until the off-screen buffer can be created
    if ((w > 0) && (h > 0)) {
      while (true) {
        this.buffer = createImage(w, h);
        if (this.bufferGraphics != null) {
          this.bufferGraphics.dispose();
        }
        if (this.buffer != null) {
          this.bufferGraphics = this.buffer.getGraphics();
          break;
        }
        try {
          Thread.sleep(500L);
        }
        catch (InterruptedException e)
        {
        }
      }
    }

    Graphics screen = getGraphics();
    if (screen == null) {
      this.scrollThread.stop();
      return;
    }
    screen.setColor(this.consumer.tertiaryColor);
    screen.fillRect(0, 0, size().width, size().height);

    this.bufferGraphics.setFont(this.textFont);
    FontMetrics metrics = this.bufferGraphics.getFontMetrics();
    int textHeight = metrics.getHeight();
    int x = w;
    // Centers text vertically: with h 20, height 15 and descent 3, baseline is 20 - 2 - 3 + 1 =
    // 16.
    int baseline = h - (h - textHeight) / 2 - metrics.getDescent() + 1;

    this.linkUrl = "";
    while (true) {
      // Disconnection is the normal way this loop ends.
      if (!this.consumer.connected) {
        this.scrollThread.stop(); return;
      }

      int textWidth = 0;
      int count = this.consumer.activeUsers.size();

      // Wrapping here also covers a list that shrank since the last entry.
      if (this.index >= count) {
        this.index = 0;
      }
      if (this.index < count) {
        String entry = (String)this.consumer.activeUsers.elementAt(this.index);
        // The marker positions decide each branch: an entry either becomes the scrolling
        // currentName or is passed to queueMessage, and the text between the markers becomes
        // linkUrl when linkMark is positive, otherwise linkUrl is cleared.
        int linkMark = entry.indexOf("");
        int endMark = entry.indexOf("");

        if ((linkMark > 0) && (endMark > 0) &&
          (entry.substring(endMark + 1).equals("")))
        {
          this.currentName = entry.substring(0, linkMark);
          this.linkUrl = entry.substring(linkMark + 1, endMark);
        }
        else if ((linkMark > 0) && (endMark > 0) &&
          (entry.substring(endMark + 1).equals("")))
        {
          queueMessage(entry.substring(0, linkMark));
          this.linkUrl = entry.substring(linkMark + 1, endMark);
        }
        else if ((linkMark < 0) && (endMark > 0) &&
          (entry.substring(endMark + 1).equals("")))
        {
          this.currentName = entry.substring(0, endMark);
          this.linkUrl = "";
        }
        else if ((linkMark < 0) && (endMark > 0) &&
          (entry.substring(endMark + 1).equals("")))
        {
          queueMessage(entry.substring(0, endMark));
          this.linkUrl = "";
        }
        else if ((linkMark > 0) && (endMark > 0) &&
          (entry.substring(endMark + 1).equals("")))
        {
          this.currentName = entry.substring(0, endMark);
          this.linkUrl = entry.substring(linkMark + 1, endMark);
        }
        else if ((linkMark > 0) && (endMark > 0) &&
          (entry.substring(endMark + 1).equals("")))
        {
          queueMessage(entry.substring(0, endMark));
          this.linkUrl = entry.substring(linkMark + 1, endMark);
        }

        // Measured even when no branch matched, in which case the previous currentName is measured
        // again.
        textWidth = metrics.stringWidth(this.currentName);
      } else {
        // With an empty list the fallback text scrolls, and textWidth stays 0.
        this.currentName = texts[1];
      }

      // A pending message stops scrolling: it is drawn on even counts only and redrawn every 600
      // ms, so ten passes show it five times over six seconds.
      if (this.hasPending) {
        this.bufferGraphics.setFont(this.boldFont);
        FontMetrics pendingMetrics = this.bufferGraphics.getFontMetrics();
        int pendingWidth = pendingMetrics.stringWidth(this.pendingText);
        int pendingHeight = pendingMetrics.getHeight();
        int pendingX = (w - pendingWidth) / 2;
        // The baseline recomputed for the bold metrics stays in use for later scrolling.
        baseline = h - (h - pendingHeight) / 2 - pendingMetrics.getDescent() + 1;

        int blink = 0;
        while (true) {
          this.bufferGraphics.setColor(this.consumer.tertiaryColor);
          this.bufferGraphics.fillRect(0, 0, size().width, size().height);
          if (blink % 2 == 0) {
            this.bufferGraphics.setColor(this.consumer.borderColor);
            this.bufferGraphics.drawString(this.pendingText, pendingX, baseline);
          }

          screen.drawImage(this.buffer, 0, 0, null);
          try {
            Thread.sleep(600L);
          } catch (InterruptedException e) {
          }
          blink++;
          if (blink >= 10) {
            // Splits at the middle character, so "Hello" becomes "He" and "llo".
            int half = this.pendingText.length() / 2;
            String leftHalf = this.pendingText.substring(0, half);
            String rightHalf = this.pendingText.substring(half);

            int leftX = pendingX;
            // The right half starts one pixel after the left half's measured width.
            int rightX = leftX + pendingMetrics.stringWidth(leftHalf) + 1;
            // Split the message and slide both halves out of view
            while ((leftX > -4) || (rightX < w + 4))
            {
              try {
                Thread.sleep(10L);
              }
              catch (InterruptedException e)
              {
              }
              this.bufferGraphics.setColor(this.consumer.tertiaryColor);
              this.bufferGraphics.fillRect(0, 0, size().width, size().height);
              this.bufferGraphics.setColor(this.consumer.borderColor);
              this.bufferGraphics.drawString(leftHalf, leftX, baseline);
              this.bufferGraphics.drawString(rightHalf, rightX, baseline);
              screen.drawImage(this.buffer, 0, 0, null);
              leftX -= 2;
              rightX += 2;
            }

            this.bufferGraphics.setFont(this.textFont);
            this.hasPending = false;
            this.index += 1;
            // Scrolling resumes at twice the centered start; with w 600 and a 200-pixel message,
            // pendingX is 200 and x becomes 400.
            x = pendingX * 2;
            break;
          }
        }
      }

      // The flag is cleared before the rebuild, so after a failed step that sleeps 1 second and
      // continues, the rebuild is not tried again until the next reshape.
      if (this.resized) {
        this.resized = false;
        w = size().width;
        h = size().height;
        if ((w < 0) || (h < 0)) {
          try {
            Thread.sleep(1000L);
          }
          catch (InterruptedException e)
          {
          }
          continue;
        }
        if (screen != null) screen.dispose();
        screen = getGraphics();

        if (screen == null) {
          this.scrollThread.stop();
          return;
        }

        this.bounds.reshape(0, 0, w, h);

        this.buffer = createImage(w, h);
        if (this.buffer == null) {
          try {
            Thread.sleep(1000L);
          }
          catch (InterruptedException e) {
          }
          continue;
        }

        if (this.bufferGraphics != null) {
          this.bufferGraphics.dispose();
        }
        this.bufferGraphics = this.buffer.getGraphics();
        if (this.bufferGraphics == null) {
          this.scrollThread.stop();
          return;
        }
        this.bufferGraphics.setFont(this.textFont);
        this.bufferGraphics.setColor(this.consumer.tertiaryColor);
        this.bufferGraphics.fillRect(0, 0, size().width, size().height);

        // After a resize the current entry restarts from the new right edge.
        x = w;
      }

      // Nothing is drawn for an empty name; the loop waits a second and re-reads the list.
      if ((this.currentName == null) || (this.currentName.equals("")))
      {
        try
        {
          Thread.sleep(1000L);
        } catch (InterruptedException e) {
        }
        continue;
      }

      // Once the text's right end has passed the left edge, the strip is cleared, the pause runs,
      // index advances and x returns to the right edge.
      if (x < -textWidth) {
        screen.setColor(this.consumer.tertiaryColor);
        screen.fillRect(0, 0, size().width, size().height);
        try {
          Thread.sleep(this.pauseSeconds * 1000);
        } catch (InterruptedException e) {
        }
        x = w;
        this.index += 1;
        screen.setColor(this.consumer.borderColor);
        screen.fillRect(0, 0, size().width, size().height);
        continue;
      }

      // Each frame is composed in the buffer and then copied in one drawImage, so the screen never
      // shows a half-drawn frame.
      this.bufferGraphics.setColor(this.consumer.tertiaryColor);
      this.bufferGraphics.fillRect(0, 0, size().width, size().height);

      this.bufferGraphics.setColor(this.consumer.borderColor);
      this.bufferGraphics.drawString(this.currentName, x, baseline);

      x -= this.scrollStep;
      screen.drawImage(this.buffer, 0, 0, null);
      try {
        Thread.sleep(this.frameDelay);
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * Records the size change for the scroll thread instead of rebuilding the graphics here.
   */
  public void reshape(int x, int y, int w, int h)
  {
    super.reshape(x, y, w, h);
    this.resized = true;
    repaint();
  }

  /**
   * Must run after the component has a peer and a size, since createImage returns null before
   * that; run() reads the width and height captured here.
   */
  public void start() {
    this.width = size().width;
    this.height = size().height;

    this.bounds.reshape(0, 0, this.width, this.height);
    if ((this.width >= 0) && (this.height >= 0))
    {
      this.buffer = createImage(this.width, this.height);
      if (this.buffer != null)
      {
        if (this.bufferGraphics != null) this.bufferGraphics.dispose();
        this.bufferGraphics = this.buffer.getGraphics();
      }
    }

    this.scrollThread = new Thread(this, texts[2]);

    // Minimum priority keeps the animation loop behind the rest of the client.
    this.scrollThread.setPriority(Thread.MIN_PRIORITY);
    this.scrollThread.start();
    repaint();
  }
}
