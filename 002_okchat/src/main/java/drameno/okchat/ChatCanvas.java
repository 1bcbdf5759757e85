/*
 * An AWT canvas that stores chat messages as wrapped ChatLine rows in a Vector and paints the
 * visible slice through an off-screen image. addMessage breaks text into rows and passes each to
 * insertLine, which keeps every row's cumulative bottom offset, totalHeight and maxWidth current
 * and pushes the range to the ScrollPanel. removeLine and applyFont recompute the same values. A
 * row with a nonzero blockHeight starts a message block, and the rows after it with zero
 * blockHeight belong to that block; selection, removal and drawing of the highlight all work per
 * block. Scroll events set scrollTop and scrollLeft and repaint, while mouse clicks select blocks,
 * open links and show popup menus whose actions go to client.chatPanel. The scroll field must be
 * assigned before any row is inserted, removed or cleared, because those paths call it.
 */
package drameno.okchat;

import drameno.okchat.client.Client;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

class ChatCanvas extends Canvas implements ActionListener, ItemListener {
	
	public boolean ready=false;
	/**
	 * Scratch values shared between successive drawLine calls; red, green and blue keep their
	 * previous value when a colour token fails to parse, so such a row is drawn in the colour of
	 * the row drawn before it.
	 */
	private String placeholder="";
	private String nameText=" ";
	private String redText="";
    private String greenText="";
    private String blueText="";
    private String messageText="";
	private int red=0;
    private int green=0;
    private int blue=0;
	public String fontName;
	public int fontSize;
	public int margin;
	public int filterLevel;
	
	Font defaultFont;
	Font primaryFont;
	Font titleFont;
	Font highlightFont;
	
	Dimension minSize;
	
	/**
	 * ChatLine rows in display order; lineCount is kept equal to its size by insertLine,
	 * removeLine and clear, and the draw and click loops iterate up to lineCount.
	 */
	Vector lines;
	public int lineCount;
	/**
	 * Graphics of the client captured at construction; applyFont later takes its new font metrics
	 * from this same context.
	 */
	Graphics graphics;

	private FontMetrics primaryFontMetrics;
	private FontMetrics defaultFontMetrics;
	private FontMetrics titleFontMetrics;
	private FontMetrics highlightFontMetrics;

	public ScrollPanel scroll;

	/**
	 * Table of menu labels, link prefixes, log messages and a window target, addressed by index
	 * throughout the class; labels double as action commands in actionPerformed.
	 */
	private static String[] strings;

	static {
		strings = new String[] {
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode("")
		};
	}

	// reverses the XOR encoding of the string table
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int n = 0; n < chars.length; n++) {
			int key;
			switch (n % 5) {
			case 0:
				key = 97;
				break;
			case 1:
				key = 55;
				break;
			case 2:
				key = 62;
				break;
			case 3:
				key = 62;
				break;
			default:
				key = 63;
				break;
			}
			chars[n] = (char) (chars[n] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Needs client.getGraphics() to return a context, since all four font metrics and lineHeight
	 * come from it at construction time.
	 */
	ChatCanvas(Client client, int filterLevel, String fontName, int fontSize, int margin) {
		this.fontName=fontName;
		this.fontSize=fontSize;
		this.filterLevel=filterLevel;
		this.margin=margin;
		textPadding=2;
		distance=2;
		defaultMode=1;
		
		this.client=client;
        
		// Starts with room for 100 rows and grows by 100 at a time.
		lines=new Vector(100,100);
		lineCount=0;
        
		setBackground(new Color(200,200,200));
		
		primaryFont=new Font(fontName, Font.PLAIN,fontSize);
		defaultFont=new Font(fontName, Font.PLAIN,fontSize);
		titleFont=new Font(fontName, Font.PLAIN,fontSize);
		highlightFont=new Font(fontName, Font.PLAIN,fontSize);
		
		graphics=client.getGraphics();
		
		primaryFontMetrics=graphics.getFontMetrics(primaryFont);
		defaultFontMetrics=graphics.getFontMetrics(defaultFont);
		titleFontMetrics=graphics.getFontMetrics(titleFont);
		highlightFontMetrics=graphics.getFontMetrics(highlightFont);
		
		// All four fonts are built from the same name, style and size, and lineHeight takes the
		// tallest of them; addMessage uses it as the starting height of every new row.
		lineHeight=Math.max(Math.max(primaryFontMetrics.getHeight(),titleFontMetrics.getHeight()),Math.max(highlightFontMetrics.getHeight(),defaultFontMetrics.getHeight()));
		
		scrollTop=0;
		scrollLeft=0;
		totalHeight=0;
		maxWidth=0;
		selectedCount=0;
		// -1 means no block is selected; getSelectedText and quoteSelected check this value.
		lastSelected=-1;

		// popup
		try {
			// userMenu serves the chat canvas in mode 0, adminMenu the chat canvas in mode 1, and
			// entryMenu the user canvas. userItem is reused for two items, but both report to this
			// object, which tells them apart by command string. If building any menu throws, the
			// remaining menus stay null and the error is printed.
			userMenu=new PopupMenu(strings[10]);
			userItem=new MenuItem(strings[11]);
			userItem.addActionListener(this);
			userMenu.add(userItem);
			userItem=new MenuItem(strings[4]);
			userItem.addActionListener(this);
			userMenu.add(userItem);
			userMenu.addSeparator();
			MenuItem joinItem=new MenuItem(strings[6]);
			joinItem.addActionListener(this);
			userMenu.add(joinItem);
			add(userMenu);

			adminMenu=new PopupMenu(strings[10]);
			adminItem=new MenuItem(strings[7]);
			adminItem.addActionListener(this);
			adminMenu.add(adminItem);
			adminItem=new MenuItem(strings[11]);
			adminItem.addActionListener(this);
			adminMenu.add(adminItem);
			adminItem=new MenuItem(strings[3]);
			adminItem.addActionListener(this);
			adminMenu.add(adminItem);
			adminMenu.addSeparator();
			ignoreBox=new CheckboxMenuItem(strings[9]);
			ignoreBox.addItemListener(this);
			adminMenu.add(ignoreBox);
			blockBox=new CheckboxMenuItem(strings[2]);
			blockBox.addItemListener(this);
			adminMenu.add(blockBox);
			add(adminMenu);

			entryMenu=new PopupMenu(strings[10]);
			entryItem=new MenuItem(strings[7]);
			entryItem.addActionListener(this);
			entryMenu.add(entryItem);
			entryItem=new MenuItem(strings[8]);
			entryItem.addActionListener(this);
			entryMenu.add(entryItem);
			add(entryMenu);
			
			// The join entry is enabled exactly when the client has autoJoin set.
			if(!client.autoJoin) {
				joinItem.setEnabled(false);
			}
			else{
				joinItem.setEnabled(true);
			}
			
		}
		catch(Exception e) {
			System.out.println(
			strings[5]+e);
		}

		// Enabling mouse events lets processMouseEvent receive clicks even though no MouseListener
		// is registered.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
		
		enableEvents(AWTEvent.ITEM_EVENT_MASK);
		
		minSize=new Dimension(100,100);
		
		this.resize(minSize);
	}
	
	public Font getPrimaryFont(){
		return primaryFont;
	}
	
	Client client;
	
	/**
	 * distance is the left inset added to a row's width when it is started in addMessage.
	 */
	int textPadding,distance,defaultMode;
	private int lineHeight;

	/**
	 * scrollLeft and scrollTop are pixel offsets applied when drawing and hit-testing. totalHeight
	 * is the sum of all row heights, and maxWidth is the widest row width minus 5. Both are sent
	 * to the scroll panel.
	 */
	public int scrollLeft,scrollTop,totalHeight,maxWidth,selectedCount,lastSelected;
	private PopupMenu adminMenu;
	private PopupMenu userMenu;
	private PopupMenu entryMenu;
	private MenuItem adminItem;
	private MenuItem userItem;
	private MenuItem entryItem;
	private CheckboxMenuItem ignoreBox;
	private CheckboxMenuItem blockBox;
	/**
	 * Canvas width captured at the start of addMessage and used as the wrap limit for every row of
	 * that message.
	 */
	private int contentWidth;

	int lastMouseX;
	int lastMouseY;

	/**
	 * Off-screen image and its graphics, kept between paints and rebuilt only when the canvas size
	 * changes.
	 */
	Graphics bufferGraphics;
	Image bufferImage;
	int cachedWidth;
	int cachedHeight;

	public void paint(Graphics g) {
		int containerWidth=size().width;
		int containerHeight=size().height;
		// With no visible area there is nothing to draw and no buffer is made.
		if(containerWidth<=0||containerHeight<=0) {
			return;
		}

		if(bufferGraphics==null||containerWidth!=cachedWidth||containerHeight!=cachedHeight) {
			cachedWidth=containerWidth;
			cachedHeight=containerHeight;
			bufferImage=createImage(containerWidth,containerHeight);
			// The old buffer's graphics is disposed before it is replaced, so only one buffer
			// context is held at a time.
			if(bufferGraphics!=null) {
				bufferGraphics.dispose();
			}
			bufferGraphics=bufferImage.getGraphics();
		}

		bufferGraphics.setColor(Color.white);
		bufferGraphics.fillRect(0,0,containerWidth,containerHeight);

		drawLines(bufferGraphics);

		// Everything is composed off screen and copied in one drawImage, and update calls paint
		// without clearing first, so the screen is never blanked between frames.
		g.drawImage(bufferImage,0,0,this);
	}
	
	/**
	 * Rebuilds the fonts and relays out every row. The new name and size are stored first, but
	 * when the client has no graphics the method returns with the old fonts and layout untouched.
	 * The client graphics obtained here is disposed at the end.
	 */
	public void applyFont(int size,String name){
		fontName=name;
		fontSize=size;
		Graphics g=client.getGraphics();
		if(g==null)
			return;
		primaryFont=new Font(name, Font.PLAIN,size);
		defaultFont=new Font(name, Font.PLAIN,size);
		titleFont=new Font(name, Font.PLAIN,size);
		highlightFont=new Font(name, Font.PLAIN,size);
		
		ChatLine line;
		int bottom=0;
		int height=g.getFontMetrics(titleFont).getHeight();
		totalHeight=0;
		maxWidth=0;
		// Each row's height becomes the title font height or its bulletHeight, whichever is
		// larger, and bottoms accumulate. For example, heights 15 and 18 give bottoms 15 and 33
		// and a totalHeight of 33. Widths are remeasured in the default font from the row text
		// alone.
		for(int i=0;i<lineCount;i++){
			line=(ChatLine)lines.elementAt(i);
			line.height=Math.max(height,line.bulletHeight);
			line.bottom=bottom+line.height;
			bottom+=line.height;
			totalHeight+=line.height;
			
			line.width=g.getFontMetrics(defaultFont).stringWidth(line.text);
			maxWidth=Math.max(maxWidth,line.width);
		}
		// Each block head gets its blockHeight recomputed as its own height plus the heights of
		// the following zero-blockHeight rows. For example, a head followed by two continuation
		// rows of 15 gives 45.
		for(int i=0;i<lineCount;i++){
			line=(ChatLine)lines.elementAt(i);
			if(line.blockHeight<=0)
				continue;
			int blockHeight=line.height;
			for(int j=i+1;j<lineCount;j++){
				ChatLine next=(ChatLine)lines.elementAt(j);
				if(next.blockHeight!=0)
					break;
				blockHeight+=next.height;
			}

			line.blockHeight=blockHeight;
		}
		
		
		// Metrics are refreshed from the graphics kept at construction, and lineHeight follows
		// them so later messages wrap with the new size.
		primaryFontMetrics=graphics.getFontMetrics(primaryFont);
		defaultFontMetrics=graphics.getFontMetrics(defaultFont);
		titleFontMetrics=graphics.getFontMetrics(titleFont);
		highlightFontMetrics=graphics.getFontMetrics(highlightFont);
		
		lineHeight=Math.max(Math.max(primaryFontMetrics.getHeight(),titleFontMetrics.getHeight()),Math.max(highlightFontMetrics.getHeight(),defaultFontMetrics.getHeight()));

		scroll.setRange(maxWidth,totalHeight);
		repaint();
		g.dispose();
	}

	/**
	 * Word-wraps text into rows no wider than the current canvas width and inserts them. Text that
	 * is null or shorter than 4 characters is ignored. A position of 0 or more is the index for
	 * the first row and advances by one per row so the rows stay in order. A negative position
	 * stays negative, and insertLine appends each such row.
	 */
	public void addMessage(String text,int position,int type) {
		if(text==null)
			return;
		if(text.length()<4)
			return;
		contentWidth=this.size().width;
		
		ChatLine line=new ChatLine();
		ChatLine first=line;
		line.message=text;
		line.type=type;
		line.height=lineHeight;
		line.width=distance;
		
		int insertedHeight=0;
		// Spaces are returned as tokens of their own, so they are measured and appended like words
		// and the row keeps the original spacing.
		StringTokenizer words=new StringTokenizer(text," ",true);


		while (words.hasMoreTokens()) {
			String word=words.nextToken();
			boolean bull=false;
			boolean link=false;
			boolean newLine=false;
			int lHeight=lineHeight;
			
			int wordWidth=primaryFontMetrics.stringWidth(word);
			// A word is marked as a link only on the user canvas and only when it starts with one
			// of three table prefixes; linkCount later makes handleLineClick try openLink first.
			if(client.chatPanel.userCanvas==this&&(word.startsWith(strings[16])||word.startsWith(strings[14])||word.startsWith(strings[15]))) {
					link=true;
					word.trim();
				word=(new StringBuffer()).append(word).append("").toString();
			}
			
			// The wrap test compares the width including this token with the limit. For example,
			// with a width of 190, a token of 15 and a limit of 200, 205 is greater than 200, so
			// the token starts a new row.
			if (line.width + wordWidth > contentWidth) {
				newLine=true;
			}
			if (!words.hasMoreTokens()) {
				// For the last token, the token is appended to the current row unless it needs to
				// wrap and the row already has text. A wrapping whitespace token is still
				// appended, while a wrapping link always goes on a row of its own.
				boolean appendToExisting=!(newLine&&line.text!=null);
				if(newLine&&Character.isSpace(word.charAt(0))) {
					appendToExisting=true;
				}
				if(newLine&&link) {
					appendToExisting=false;
				}
				if(appendToExisting) {
					if(line.text==null){
						line.text=(new StringBuffer()).append(" ").append(word).toString();
					}else{
						line.text=(new StringBuffer()).append(line.text).append(word).toString();
					}
					line.width+=wordWidth;
					line.height=Math.max(line.height,lHeight);
					if(bull) {
						line.bulletWidth+=wordWidth;
						line.bulletHeight=Math.max(line.bulletHeight, lHeight);
					}
					if(link) {
						line.linkCount++;
					}
				}
				// total is the height of every row of this message. For example, two wrapped rows
				// of 15 plus a final row of 15 give 30 + 15 = 45, which becomes the first row's
				// blockHeight. Rows other than the first never get blockHeight set here, and the
				// rest of the class treats zero as a continuation row.
				int total=insertedHeight+line.height;
				if(position>=0)
					insertLine(line,position++);
				else
					insertLine(line,position--);

				// the last word did not fit, so it goes on a line of its own
				if(!appendToExisting) {
					ChatLine next=new ChatLine();
					if(word.startsWith(" ")) word=word.substring(1);
					next.text = (new StringBuffer()).append(" ").append(word).toString();
					next.width = wordWidth+ distance;
					next.height = Math.max(next.height,lHeight);
					if(bull) {
						next.bulletWidth+=wordWidth;
						next.bulletHeight=Math.max(next.bulletHeight, lHeight);
					}
					if(link) {
						next.linkCount++;
					}
					total+=next.height;
					insertLine(next,position);
				}
				first.blockHeight=total;
				repaint();
				break;
			}
			
			
			if (newLine) {
				// insertedHeight adds up the heights of the finished rows so the final total
				// covers the whole block.
				insertedHeight+=line.height;
				
				if(position>=0)
					insertLine(line,position++);
				else
					insertLine(line,position--);

				line=new ChatLine();
				// A wrapped token loses one leading space and gets exactly one space in front, so
				// every continuation row starts with a single space, and its width starts at the
				// inset plus the token.
				if(word.startsWith(" ")) word=word.substring(1);
				line.text = (new StringBuffer()).append(" ").append(word).toString();
				line.width = wordWidth+ distance;
				line.height = Math.max(line.height,lHeight);
				if(bull) {
					line.bulletWidth+=wordWidth;
					line.bulletHeight=Math.max(line.bulletHeight, lHeight);
				}
				if(link) {
					line.linkCount++;
				}
			} else {
				if(line.text==null) {
					line.text=word;
				} else {
					line.text=(new StringBuffer()).append(line.text).append(word).toString();
				}
				line.width+=wordWidth;
				line.height=Math.max(line.height,lHeight);
				if(bull) {
					line.bulletWidth+=wordWidth;
				}
				if(link) {
					line.linkCount++;
				}
			}
			
			
		}
	}
	
	/**
	 * Applies state to the row at index and, when that row heads a block, to each following
	 * continuation row up to the next head. index must be within the Vector, or elementAt throws.
	 */
	public void setLineState(int index, int state){
		ChatLine line=(ChatLine)lines.elementAt(index);
		line.state=state;
		if(line.blockHeight==0)
			return;
		for(index++;index<lines.size();index++){
			ChatLine next=(ChatLine)lines.elementAt(index);
			if(next.blockHeight!=0)
				break;
			next.state=state;
		}
	}

	/**
	 * Removes a whole block. An index out of range is ignored. The subtraction uses the row's
	 * blockHeight, so index is expected to be a block head. For example, for a head at 2 with
	 * blockHeight 30 and one continuation row at 3, count is 2, every row from 4 on moves up by
	 * 30, and index 2 is removed twice.
	 */
	public void removeLine(int index){
		if(index<0||index>=lines.size())
			return;
		ChatLine line=(ChatLine)lines.elementAt(index);
		if(line.state==1)
			setLineState(index,0);
		int count=1;
		while(index+count<lines.size()&&((ChatLine)lines.elementAt(index+count)).blockHeight==0)
			count++;
		for(int i=index+count;i<lines.size();i++)
			((ChatLine)lines.elementAt(i)).bottom-=line.blockHeight;
		for(int i=0;i<count;i++)
			lines.removeElementAt(index);
		
		lineCount-=count;
		totalHeight-=line.blockHeight;
		// maxWidth cannot be lowered incrementally, so it is rebuilt from every remaining row.
		maxWidth=0;
		for(int i=0;i<lines.size();i++)
			maxWidth=Math.max(maxWidth, ((ChatLine)lines.elementAt(i)).width-5);
		scroll.setRange(maxWidth,totalHeight);
		
		// The position is the overflow measured in steps of 1% of totalHeight plus one. For
		// example, a totalHeight of 1000 and a view 300 high give a step of 11 and a page of 700 /
		// 11 = 63.
		int step = (int)(totalHeight * 0.01) + 1;
		int page = (totalHeight - size().height) / step;
		scroll.setPosition(2,page,20);
		
		clearSelection();
		repaint();
	}
	
	/**
	 * Skips rows whose bottom lies above scrollTop and draws the rest until a drawn row's bottom
	 * reaches scrollTop plus the view height, then also draws the next row if there is one. It is
	 * synchronized with insertLine, so rows are not inserted while this loop runs.
	 */
	public synchronized void drawLines(Graphics g) {
		if (lineCount <= 0) {
			return;
		}
		int maxY = scrollTop + size().height;
		int i=0;

		int lY=0;
		while(i<lineCount&&lY<maxY){
			if(i>=lines.size())
				return;
			ChatLine line=(ChatLine)lines.elementAt(i);
			int abovetop=line.bottom-scrollTop;
			if(abovetop<0) {
				i++;
				continue;
			}

			drawLine(g,line);
			lY=line.bottom;
			i++;
		}

		if(i<lineCount) {
			drawLine(g, (ChatLine) lines.elementAt(i));
		}

	}

	public Dimension minimumSize() {
		return minSize;
	}

	
	
	
	/**
	 * Paints one row at its scrolled position. Under the non-legacy layout it fills the
	 * background, sets the row bounds used elsewhere, reads an optional name and three colour
	 * tokens from the text, and draws the name coloured by line.type and the message in the parsed
	 * colour. On the user canvas, link text is drawn in blue with the highlight font. Mode or user
	 * icons are drawn last.
	 */
	public void drawLine(Graphics g, ChatLine line) {
        boolean old = ChatPanel.legacyLayout;

		nameText = "";
		messageText = "";
		
		boolean linkContinued = false;
        
		int bottomY = line.bottom - scrollTop;
		
		int topY = bottomY - line.height;
		int leftX = 0;
        int wd = size().width;
        
        // States 1 and -2 are both drawn highlighted; a selected row fills its whole block height,
        // while others fill only their own height.
        boolean isSelected = line.state == 1 || line.state == -2;
        
        if(!old) {
            if(isSelected) {
                g.setColor(new Color(255, 255, 0));
                g.fillRect(leftX, topY, wd - leftX, line.blockHeight);
            } else {
                g.setColor(new Color(255, 255, 255));
                g.fillRect(leftX, topY, wd - leftX, bottomY - topY);
            }
        }
        line.bounds = new Rectangle(leftX, topY, wd - leftX, line.blockHeight);
		
		StringTokenizer strtok = new StringTokenizer(line.text, "", false);
		
        // The name is the text before a marker character. When the marker sits past index 2, two
        // more characters are dropped; for example, a marker at index 7 gives characters 0 to 4.
        // When the marker is at index 2, no name is taken.
        int nickEnd = line.text.indexOf( 124 );
        if (!old &&  nickEnd != -1) {
            if (nickEnd > 2) nameText = line.text.substring( 0 , nickEnd - 2 );
            if (nickEnd < 2) nameText = line.text.substring( 0, nickEnd );
        }
        // A row with a name skips one token, records the name as line.nick for quoteSelected, and
        // is drawn 10 pixels further right.
        if (!old && !nameText.equals("")) {
            strtok.nextToken();
            line.nick = nameText;
            linkContinued=true;
        }

		int nameX;
		if(old) {
			nameX = 0;
		} else if(linkContinued) {
			nameX = -scrollLeft+(leftX+4)+10;
		} else {
			nameX = -scrollLeft+(leftX+4);
		}

		// the next tokens hold the red, green and blue parts of the text colour, then the message
		boolean more = strtok.hasMoreTokens();
        // Each colour part is clamped to 0–255, so 300 becomes 255 and -5 becomes 0. Under the
        // legacy layout nothing is parsed, and more only says whether the text has any token.
        if(!old) {
			if(more) {
				redText = strtok.nextToken();
				try {
					red = Math.max(0, Math.min(255, Integer.parseInt(redText)));
				} catch (NumberFormatException e) {
				}
			}
			if(strtok.hasMoreTokens()) {
				greenText = strtok.nextToken();
				try {
					green = Math.max(0, Math.min(255, Integer.parseInt(greenText)));
				} catch (NumberFormatException e) {
				}
			}
			if(strtok.hasMoreTokens()) {
				blueText = strtok.nextToken();
				try {
					blue = Math.max(0, Math.min(255, Integer.parseInt(blueText)));
				} catch (NumberFormatException e) {
				}
			}
			if(strtok.hasMoreTokens()) {
				messageText = strtok.nextToken();
			}
			// From here on, more is true when the message part is empty, so the first branch below
			// draws name plus message and the second draws only the name text.
			more = messageText.equals("");
        }

        if(!old&&!more) {
        g.setFont(primaryFont);
        FontMetrics fm = g.getFontMetrics();

        int fontX = nameX;
		
		// The baseline centres the font inside the row. For example, a bottom of 45, a row height
		// of 20, a font height of 16 and a descent of 4 give 45 - 2 - 4 = 39.
		int msgY = bottomY - (line.height-fm.getHeight())/2 - fm.getDescent();
		
		int typeValue;
		// The name passes through Filter only on the chat canvas and only when filterLevel is
		// positive.
		if (this == client.chatPanel.chatCanvas) {
			if(filterLevel>0)
				nameText=Filter.apply(nameText,filterLevel);
		}
		typeValue = line.type;
        
        // The message type picks the colour of the name; types 0, 1 and any unknown value use the
        // plain colour.
        switch (typeValue) {
        case 2:
            g.setColor(ColorPalette.actionColor);
            g.drawString(nameText, fontX, msgY);
            break;
        case 3:
            g.setColor(ColorPalette.noticeColor);
            g.drawString(nameText, fontX, msgY);
            break;
        case 4:
            g.setColor(ColorPalette.kickColor);
            g.drawString(nameText, fontX, msgY);
            break;
        case 5:
        case 6:
            g.setColor(ColorPalette.modeColor);
            g.drawString(nameText, fontX, msgY);
            break;
        case 7:
            g.setColor(ColorPalette.partColor);
            g.drawString(nameText, fontX, msgY);
            break;
        case 8:
            g.setColor(ColorPalette.topicColor);
            g.drawString(nameText, fontX, msgY);
            break;
        case 9:
            g.setColor(ColorPalette.serverInfoColor);
            g.drawString(nameText, fontX, msgY);
            break;
        case 0:
        case 1:
        default:
            g.setColor(ColorPalette.plainColor);
            g.drawString(nameText, fontX, msgY);
            break;
        }
		
		int imark = messageText.indexOf("");
		// When a marker lies past the start, the part before it is drawn grey in the highlight
		// font with a table suffix, and the remainder is drawn in the row colour after the width
		// of both.
		if(imark>0) {
				g.setColor(new Color(166,166,166));
				fontX=fm.stringWidth(nameText)+fm.charWidth(' ');
				String partial=messageText.substring(0,imark)+strings[0];
				g.setFont(highlightFont);
				g.drawString(partial, fontX, msgY);
				int nick_x = fm.stringWidth(nameText+partial)+fm.charWidth(' ');
				
				g.setColor(new Color(red, green, blue));
				g.setFont(primaryFont);
				
				if(this==client.chatPanel.chatCanvas){
					if(filterLevel>0)
						messageText=Filter.apply(messageText,filterLevel);
				}
				String mesg=messageText.substring(imark+1);
				// findMarker returns a position only on the user canvas, so the blue link split
				// below happens only there.
				int nick_i=findMarker(mesg);
				if(nick_i>0&&client.chatPanel.userCanvas==this) {
					
					g.drawString(mesg.substring(0,nick_i), nick_x, msgY);
					g.setColor(new Color(0,0,255));
					g.setFont(highlightFont);
					
					int nick_xx=fm.stringWidth(nameText+partial+mesg.substring(0,nick_i+1));
					String rest=mesg.substring(nick_i);
					int addy_i=rest.indexOf("");
					if(addy_i>1) {
						g.drawString(rest.substring(0,addy_i), nick_xx, msgY);

						// When a link is drawn, the row bounds shrink to start at the link's x
						// position.
						line.bounds = new Rectangle(nick_xx,msgY,wd-nick_xx,bottomY-topY);
										
					   g.setColor(new Color(red, green, blue));
					   g.setFont(primaryFont);
					   fontX=fm.stringWidth(nameText+partial+mesg.substring(0,nick_i+1)+rest.substring(0,addy_i+1));
					   g.drawString(rest.substring(addy_i+1),fontX+1, msgY);
				   }
				   else
					   if(addy_i<0)
						g.drawString(mesg.substring(nick_i),nick_xx, msgY);
					}
				else
					if(nick_i<0)
						g.drawString(messageText.substring(imark+1), nick_x, msgY);
		}
		else if(imark<0) {
				g.setFont(primaryFont);
				g.setColor(new Color(red, green, blue));
				int nick_x=fm.stringWidth(nameText)+fm.charWidth(' ');
					
				if(this==client.chatPanel.chatCanvas){
					if(filterLevel>0)
						messageText=Filter.apply(messageText,filterLevel);
				}
				
				String mesg = messageText.substring(imark+1);
				int nick_i=findMarker(mesg);
				
				if( nick_i > 0 && client.chatPanel.userCanvas == this) {
					String mesgText = mesg.substring(0, nick_i);
					g.drawString( mesgText, nick_x + 11, msgY);
					g.setColor(new Color(0, 0, 255));
					g.setFont(highlightFont);

					int nick_xx=fm.stringWidth(nameText+mesg.substring(0, nick_i + 1) );
					String rest = mesg.substring(nick_i);
					int addy_i = rest.indexOf("");
					if(addy_i > 1) {
						mesgText = rest.substring(0, addy_i);
						g.drawString( mesgText , nick_xx + 13, msgY);
						g.setColor(new Color(red, green, blue));
						g.setFont(primaryFont);

						int end_x = fm.stringWidth(nameText+mesg.substring(0, nick_i + 1)+ rest.substring(0, addy_i + 1 ) );
						mesgText = rest.substring(addy_i+1);
						g.drawString( mesgText, end_x + 13, msgY);
					}
					else if( addy_i < 0 ) {
						mesgText = mesg.substring(nick_i);
						g.drawString( mesgText, nick_xx + 11 , msgY);
					}
				}
				else if( nick_i < 0) {
					
                    		if(client.chatPanel.chatCanvas==this)
                    		g.drawString(messageText.substring(imark+1), nick_x + 11, msgY);
                    	 else if(client.chatPanel.userCanvas==this&&linkContinued)
                    		g.drawString(messageText.substring(imark+1), nick_x + 11, msgY);
                    					else
									g.drawString(messageText.substring(imark+1), nick_x - 5, msgY);

				}
		}
            
        }
        else if(more) {
            // This branch draws the row without a parsed message: on the user canvas a link inside
            // the name text is split out in blue, otherwise the whole raw text is drawn in the
            // current colour.
            String msgText=nameText;
			int nick_i=findMarker(msgText);
			if(!old&&nick_i>0&&client.chatPanel.userCanvas==this) {
				FontMetrics fm = g.getFontMetrics();
				
				int msgY = bottomY - (line.height-fm.getHeight())/2 - fm.getDescent();
				g.drawString(msgText.substring(0,nick_i), nameX - 4, msgY);
				g.setColor(new Color(0,0,255));
				g.setFont(highlightFont);
				
				int nick_xx=fm.stringWidth(msgText.substring(0,nick_i+1));
				String mesg=msgText.substring(nick_i);
				int addy_i=mesg.indexOf("");
				if(addy_i>1) {
					g.drawString(mesg.substring(0,addy_i), nick_xx, msgY);
					
					g.setColor(new Color(red, green, blue));
					
					g.setFont(primaryFont);
					int fontX=fm.stringWidth(msgText.substring(0,nick_i+1)+mesg.substring(0,addy_i+1));
					g.drawString(mesg.substring(addy_i+1),fontX+1, msgY);
				}
				else
					if(addy_i<0)
						g.drawString(msgText.substring(nick_i),nick_xx, msgY);
			}
			else if(nick_i<0) {
				g.setFont(primaryFont);
				nameText=line.text;
				g.setColor(new Color(red, green, blue));
				
				FontMetrics fm = g.getFontMetrics();
				int msgY = bottomY - (line.height-fm.getHeight())/2 - fm.getDescent();
				// Filtering here also applies under the legacy layout whatever canvas this is, but
				// uses filterLevel as given.
				if(old||(this==client.chatPanel.chatCanvas&&filterLevel>0)){
					nameText=Filter.apply(nameText,filterLevel);
				}
				g.drawString(nameText, nameX-4, msgY);
				
			}
		}
		
		
        
		// Any exception while drawing the icons is printed with a table message, and the text
		// already drawn stays.
		try{
        // draw mode icons
		FontMetrics fm = g.getFontMetrics();
        
        int msgY = bottomY - (line.height-fm.getHeight())/2 - fm.getDescent();
            
        int mode = client.chatPanel.mode;
        
        // The chat canvas shows one of two icons for chatPanel.mode 0 or 1; the user canvas shows
        // the user icon only on rows that carried a name.
        if(!old) {
			if(this==client.chatPanel.chatCanvas&&mode==1)
                g.drawImage(client.chatPanel.modeOneIcon,1, msgY - 12, this);
			else if(this==client.chatPanel.chatCanvas&&mode==0)
				g.drawImage(client.chatPanel.modeZeroIcon,1, msgY - 12, this);
			else if(this==client.chatPanel.userCanvas&&linkContinued)
				g.drawImage(client.chatPanel.userIcon,1,  msgY - 9, this);
        }
            
        }catch(Exception e1){
            System.out.println( strings[1] + e1 );
		}
		
	}
	
	/**
	 * On the user canvas, returns the position of the first of three link prefixes found, trying
	 * them in a fixed order rather than taking the earliest position; elsewhere returns -1.
	 */
	private int findMarker(String text){
		if(client.chatPanel.userCanvas==this) {
			int i = text.indexOf(strings[16]);
			if( i < 0 ) i = text.indexOf(strings[14]);
			if( i < 0 ) i = text.indexOf(strings[15]);
			return i;
		}
		else return -1;
	}
	
	
	public void update(Graphics g) {
		paint(g);
	}
	
	/**
	 * Inserts a row and keeps the layout consistent. An index below 0 or past the end means
	 * append. The row's bottom is the previous row's bottom plus its height, and every later row
	 * moves down by that height. For example, with bottoms 15 and 30, inserting a 15-high row at 1
	 * gives it 30 and moves the old row to 45.
	 */
	public synchronized void insertLine(ChatLine line, int index) {
		if (index < 0 || index > lines.size()) {
			index = lines.size();
		}
		if (index == 0) {
			line.bottom = line.height;
		} else {
			line.bottom = ((ChatLine) lines.elementAt(index - 1)).bottom + line.height;
		}
		// A row inserted at or before the selected index pushes the selection down by one, so
		// lastSelected still names the same row.
		if(lastSelected>=0&&index<=lastSelected)
			lastSelected++;
		lines.insertElementAt(line, index);
		for (int j = index + 1; j < lines.size(); j++) {
			((ChatLine) lines.elementAt(j)).bottom += line.height;
		}
		lineCount++;
		totalHeight += line.height;
		if(line.width-5>maxWidth){
			maxWidth=line.width-5;
		}
		scroll.setRange(maxWidth,totalHeight);
		
		// On the user canvas, new content that overflows the view scrolls to the bottom unless the
		// chat frame is pinned.
		if ((this == client.chatPanel.userCanvas) && ((totalHeight - scrollTop) > size().height)&&!client.chatPanel.chatFrame.pinned) {
			scrollTop = totalHeight - size().height;
			
			repaint();
			
			scroll.setValue(2,0);
		}
		
		int step = (int)(totalHeight * 0.01) + 1;
		int page = (totalHeight - size().height) / step;
		scroll.setPosition(2,page,20);
	}
	
	/**
	 * Only rows in state 1 are reset; rows in state -2 keep their state and highlight.
	 */
	public void clearSelection() {
		for (int i = 0; i < lines.size(); i++) {
			ChatLine line = (ChatLine) lines.elementAt(i);
			if (line.state == 1) {
				line.state = 0;
			}
		}
		lastSelected = -1;
		selectedCount = 0;
	}

	/**
	 * Reports the current size, so a layout manager keeps whatever size the canvas already has.
	 */
	public Dimension preferredSize() {
		return size();
	}

	/**
	 * Empties every row and resets heights, widths, scroll offsets and the selection count, then
	 * tells the scroll panel the range is empty.
	 */
	public void clear() {
		lines.removeAllElements();
		totalHeight = 0;
		maxWidth = 0;
		scroll.setRange(maxWidth,totalHeight);
		lineCount = 0;
		scrollTop = 0;
		scrollLeft = 0;
		selectedCount = 0;
		repaint();
	}
	
	/**
	 * On the user canvas, looks for a token of the row text containing a link prefix after its
	 * first character. It trims the token, drops its last character, may add a prefix, and asks
	 * the applet context to show the URL in a table target. It returns true once such a token is
	 * found, even if the URL is malformed, so the click is treated as handled.
	 */
	public boolean openLink(ChatLine line,int tempX,int tempY) {
		if(this!=client.chatPanel.userCanvas)
			return false;
		int nickX=4;	
		if(line.prefix!=null) {
			nickX+=primaryFontMetrics.stringWidth(line.prefix)+distance;
		}
		nickX=tempX+scrollLeft;
		StringTokenizer strtok=new StringTokenizer(line.text,strings[12],true);
		String mesg;
		
		while(strtok.hasMoreTokens()){
			mesg=strtok.nextToken();
			if(mesg.toLowerCase().indexOf(strings[16])>0||mesg.toLowerCase().indexOf(strings[14])>0||mesg.toLowerCase().indexOf(strings[15])>0){
				mesg=mesg.trim();
				try{
					if(mesg.toLowerCase().indexOf(strings[14])>0||mesg.toLowerCase().indexOf(strings[15])>0||mesg.toLowerCase().indexOf(strings[16])>0)
						mesg=mesg.substring(0,mesg.length()-1);
					if(mesg.toLowerCase().indexOf(strings[14])>0&&mesg.toLowerCase().indexOf(strings[15])>0||mesg.toLowerCase().indexOf(strings[16])>0)
						mesg=(new StringBuffer()).append(strings[14]).append(mesg.substring(0,mesg.length()-1)).toString();
					
					URL url=new URL(mesg);
					client.getAppletContext().showDocument(url,strings[13]);
					
				}catch(MalformedURLException e){
					
				}
				return true;
			
			}
		}
		
		return false;
	}

    /**
     * Scroll panel updates arrive as old-style action events whose key holds the new offset;
     * modifiers equal to 1 mean horizontal, anything else vertical.
     */
    public boolean handleEvent(Event event) {
		if ((event.id == Event.ACTION_EVENT) && (event.arg == scroll)) {
			if (event.modifiers == 1) {
				scrollLeft = event.key;
			} else {
				scrollTop = event.key;
			}
			repaint();
			return true;
		}
		return super.handleEvent(event);
    }

	/**
	 * The nick is the selected block's text after the last marker. The own nickname is never
	 * added. Each check box keeps a pair of lists mutually exclusive: checking adds the nick to
	 * one list and removes it from the other, and the indexOf guard keeps duplicates out.
	 */
	public void itemStateChanged(ItemEvent event) {
		Object source=event.getSource();
		
		String nick = getSelectedText();
		nick =nick.substring(nick.lastIndexOf("")+1);

		if(source==ignoreBox) {
			if(nick.equals(client.nickname)) return; // do not ignore uhself
			if(ignoreBox.getState()) {
				if(client.chatPanel.friends.indexOf(nick)<0) {
					client.chatPanel.friends.addElement(nick);
					client.chatPanel.notFriends.removeElement(nick);
				}
			}
			else {
				if(client.chatPanel.notFriends.indexOf(nick)<0) {
					client.chatPanel.notFriends.addElement(nick);
					client.chatPanel.friends.removeElement(nick);
				}
			}
		}
		else if(source==blockBox) {
			if(nick.equals(client.nickname)) return; // do not block uhself (heh!)
			if(blockBox.getState()) {
				if(client.chatPanel.ignored.indexOf(nick)<0) {
					client.chatPanel.ignored.addElement(nick);
					client.chatPanel.notIgnored.removeElement(nick);
				}
			}
			else {
				if(client.chatPanel.notIgnored.indexOf(nick)<0) {
					client.chatPanel.notIgnored.addElement(nick);
					client.chatPanel.ignored.removeElement(nick);
				}
			}
		}
		
	}

	/**
	 * Routes a menu command by the role of this canvas and chatPanel.mode. Commands are compared
	 * with the same table entries used as item labels. In mode 0 the three checks are independent
	 * ifs rather than a chain.
	 */
	public void actionPerformed(ActionEvent event) {
		String cmd=event.getActionCommand();
		
        // In mode 1, one command appends the selected nick between spaces to the input field and
        // moves focus there, one opens a chat with the selected text, and one focuses this canvas.
        if(client.chatPanel.mode==1&&client.chatPanel.chatCanvas==this) {
			if(cmd.equals(strings[7])) {
				String usr = getSelectedText();
				usr = usr.substring(usr.lastIndexOf("")+1);
				String old = client.chatPanel.inputField.getText();
				client.chatPanel.inputField.setText( old + " " + usr + " ");
				client.chatPanel.inputField.requestFocus();
				client.chatPanel.inputField.setCaretPosition((old + " " + usr).length()+2);
			} else if(cmd.equals(strings[11])) {
				client.chatPanel.openChat(getSelectedText());
			} else if(cmd.equals(strings[3])) {
				client.chatPanel.focusCanvas(this,true);
			}  
		}
		else if(client.chatPanel.mode==0&&client.chatPanel.chatCanvas==this)
		{
			if(cmd.equals(strings[11]))
			{
				client.chatPanel.openQuery("");
			}
			if(cmd.equals(strings[4]))
			{
				client.chatPanel.openChannel("");
			}
			if(cmd.equals(strings[6]))
			{
				client.chatPanel.leaveChannel();
			}
		}
		else if(this==client.chatPanel.userCanvas) {
			// On the user canvas, quoting needs a selection, and another command refreshes the
			// user list.
			if(cmd.equals(strings[7])&&getSelectedIndex()>=0) {
				quoteSelected();
			}
			if(cmd.equals(strings[8]))
			{
				client.chatPanel.refreshUsers();
			}
		}
	
	}
	
	/**
	 * Appends the selected row's nick to the input field. line.nick is set only by drawLine, so
	 * the row must have been drawn with a name. The user canvas selection is cleared afterwards,
	 * whichever canvas called this.
	 */
	private void quoteSelected() {
		if(getSelectedIndex()>=0) {
			ChatLine line = (ChatLine) lines.elementAt(getSelectedIndex());
			String old = client.chatPanel.inputField.getText();
			client.chatPanel.inputField.setText( old + " " + line.nick );
			client.chatPanel.inputField.requestFocus();
			client.chatPanel.inputField.setCaretPosition((old + " " + line.nick).length()+2);
			client.chatPanel.userCanvas.clearSelection();
		}
	}
	
	/**
	 * Replaces AWT's mouse handling for this canvas. Events with a click count of 0 are ignored. A
	 * single non-popup click reselects under the pointer, a popup trigger reselects and then shows
	 * the menu for this canvas, and a double click quotes the selection.
	 */
	public void processMouseEvent(MouseEvent e) {
		if(e.getClickCount()==0) {
			return;
		}
		int mode = client.chatPanel.mode;
		
		// The y coordinate is shifted down by 11 pixels before hit-testing, and every row is
		// tested.
		if(e.getClickCount()==1&&e.getSource()==this) {
			if(!e.isPopupTrigger()) {
				clearSelection();
				for(int i=0; i<lineCount; i++) {
					handleLineClick(e.getX(),e.getY()+11,i,e);
				}
			}
		}
		
		if(e.isPopupTrigger())
		{
			clearSelection();
			for(int i=0; i<lineCount; i++) {
				handleLineClick(e.getX(),e.getY()+11,i,e);
			}
			String nick = getSelectedText();
			nick=nick.substring(nick.lastIndexOf("")+1);
			// In mode 1 the check boxes show whether the nick is in the friends and ignored lists,
			// and are disabled for the own nickname.
			if((client.chatPanel.chatCanvas==this)&&mode>-1)
			{
				if(mode==1)
				{
					if(nick.equals(client.nickname))
					{
						ignoreBox.setEnabled(false);
						blockBox.setEnabled(false);
					}
					else
					{
						ignoreBox.setEnabled(true);
						blockBox.setEnabled(true);
					}
					
					if(client.chatPanel.friends.indexOf(nick)>-1)
						ignoreBox.setState(true);
					else
						ignoreBox.setState(false);
					if(client.chatPanel.ignored.indexOf(nick)>-1)
						blockBox.setState(true);
					else				
						blockBox.setState(false);
					adminMenu.show(e.getComponent(),e.getX(),e.getY());
				}
				else if(mode==0)
				{
					userMenu.show(e.getComponent(),e.getX(),e.getY());
				}
			}
			else if(client.chatPanel.userCanvas==this)
			{
				entryMenu.show(e.getComponent(),e.getX(),e.getY());
			}
		}
		
		if(e.getClickCount()==2)
			quoteSelected();
		
		lastMouseX=e.getX();
		lastMouseY=e.getY();
		
	}
	
	/**
	 * Handles one row for a click. The y coordinate becomes a content coordinate, and the row is
	 * hit when bottom minus height is at most that value and bottom is greater. For example, with
	 * a scrollTop of 100 and a y of 25, the value is 125, and a row with a bottom of 135 and a
	 * height of 15 (120 to 135) is hit.
	 */
	private void handleLineClick(int x, int y, int indexc, MouseEvent e)
	{
		
		int top=scrollTop+y;
		
		ChatLine line = (ChatLine)lines.elementAt(indexc);
		
		if(line.bottom<=top||line.bottom-line.height>top)
			return;
		
		// Rows with links try openLink first, and a handled link skips selection.
		if(line.linkCount>0)
			if(openLink(line,x,y))
				return;
		
		
		// A hit on a continuation row walks back to the head of its block, so selection always
		// refers to the head's index.
		while(line.blockHeight==0&&indexc>=0){
			indexc--;
			line = (ChatLine)lines.elementAt(indexc);
		}

        // Clicking a selected block deselects it. Otherwise the block is selected, and other
        // selections are cleared unless the modifiers are exactly Shift.
        if(line.state == 1)
		{
			selectedCount--;
			if(selectedCount<0) selectedCount=0;
			if(lastSelected==indexc) lastSelected=-1;
			
			setLineState( indexc, 0);
			repaint();
		}
        else {
				 if(e.getModifiers()!=InputEvent.SHIFT_MASK)
				 	clearSelection();


				 selectedCount++;
				 setLineState( indexc, 1);
				 lastSelected=indexc;

				 repaint();
			 }
		
	}
	
	/**
	 * Returns the selected head's text only when exactly one block is selected; otherwise it
	 * returns an empty string.
	 */
	public String getSelectedText() {
		if(selectedCount==1) {
			return ((ChatLine)lines.elementAt(lastSelected)).text;
		}
		else
			return "";
	}
	
	/**
	 * -1 when nothing is selected, otherwise the index of the last selected block head.
	 */
	public int getSelectedIndex() {
		return lastSelected;
	}

}
