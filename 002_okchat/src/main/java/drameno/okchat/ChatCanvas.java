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
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

class ChatCanvas extends Canvas implements ActionListener, ItemListener {
	
	public boolean ready=false;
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
	
	Vector lines;
	public int lineCount;
	Graphics graphics;

	private FontMetrics primaryFontMetrics;
	private FontMetrics defaultFontMetrics;
	private FontMetrics titleFontMetrics;
	private FontMetrics highlightFontMetrics;

	public ScrollPanel scroll;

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

	ChatCanvas(Client par1, int par2, String par3, int par4, int par5) {
		fontName=par3;
		fontSize=par4;
		filterLevel=par2;
		margin=par5;
		textPadding=2;
		distance=2;
		defaultMode=1;
		
		client=par1;
        
		lines=new Vector(100,100);
		lineCount=0;
        
		setBackground(new Color(200,200,200));
		
		primaryFont=new Font(par3, Font.PLAIN,par4);
		defaultFont=new Font(par3, Font.PLAIN,par4);
		titleFont=new Font(par3, Font.PLAIN,par4);
		highlightFont=new Font(par3, Font.PLAIN,par4);
		
		graphics=client.getGraphics();
		
		primaryFontMetrics=graphics.getFontMetrics(primaryFont);
		defaultFontMetrics=graphics.getFontMetrics(defaultFont);
		titleFontMetrics=graphics.getFontMetrics(titleFont);
		highlightFontMetrics=graphics.getFontMetrics(highlightFont);
		
		lineHeight=(int)Math.max(Math.max(primaryFontMetrics.getHeight(),titleFontMetrics.getHeight()),Math.max(highlightFontMetrics.getHeight(),defaultFontMetrics.getHeight()));
		
		scrollTop=0;
		scrollLeft=0;
		totalHeight=0;
		maxWidth=0;
		selectedCount=0;
		lastSelected=-1;

		// popup
		try {
			userMenu=new java.awt.PopupMenu(strings[10]);
			userItem=new java.awt.MenuItem(strings[11]);
			userItem.addActionListener(this);
			userMenu.add(userItem);
			userItem=new java.awt.MenuItem(strings[4]);
			userItem.addActionListener(this);
			userMenu.add(userItem);
			userMenu.addSeparator();
			java.awt.MenuItem joinItem=new java.awt.MenuItem(strings[6]);
			joinItem.addActionListener(this);
			userMenu.add(joinItem);
			add(userMenu);

			adminMenu=new java.awt.PopupMenu(strings[10]);
			adminItem=new java.awt.MenuItem(strings[7]);
			adminItem.addActionListener(this);
			adminMenu.add(adminItem);
			adminItem=new java.awt.MenuItem(strings[11]);
			adminItem.addActionListener(this);
			adminMenu.add(adminItem);
			adminItem=new java.awt.MenuItem(strings[3]);
			adminItem.addActionListener(this);
			adminMenu.add(adminItem);
			adminMenu.addSeparator();
			ignoreBox=new java.awt.CheckboxMenuItem(strings[9]);
			ignoreBox.addItemListener(this);
			adminMenu.add(ignoreBox);
			blockBox=new java.awt.CheckboxMenuItem(strings[2]);
			blockBox.addItemListener(this);
			adminMenu.add(blockBox);
			add(adminMenu);

			entryMenu=new java.awt.PopupMenu(strings[10]);
			entryItem=new java.awt.MenuItem(strings[7]);
			entryItem.addActionListener(this);
			entryMenu.add(entryItem);
			entryItem=new java.awt.MenuItem(strings[8]);
			entryItem.addActionListener(this);
			entryMenu.add(entryItem);
			add(entryMenu);
			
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

		long mask;
		mask=AWTEvent.MOUSE_EVENT_MASK;
		enableEvents(mask);
		
		mask=AWTEvent.ITEM_EVENT_MASK;
		enableEvents(mask);
		
		minSize=new Dimension(100,100);
		
		this.resize(minSize);
	}
	
	public Font getPrimaryFont(){
		return primaryFont;
	}
	
	Client client;
	
	int textPadding,distance,defaultMode;
	private int lineHeight;

	public int scrollLeft,scrollTop,totalHeight,maxWidth,selectedCount,lastSelected;
	private PopupMenu adminMenu;
	private PopupMenu userMenu;
	private PopupMenu entryMenu;
	private MenuItem adminItem;
	private MenuItem userItem;
	private MenuItem entryItem;
	private CheckboxMenuItem ignoreBox;
	private CheckboxMenuItem blockBox;
	private int contentWidth;

	int lastMouseX;
	int lastMouseY;

	Graphics bufferGraphics;
	Image bufferImage;
	int cachedWidth;
	int cachedHeight;

	public void paint(Graphics g) {
		int containerWidth=size().width;
		int containerHeight=size().height;
		if(containerWidth<=0||containerHeight<=0) {
			return;
		}

		if(bufferGraphics==null||containerWidth!=cachedWidth||containerHeight!=cachedHeight) {
			cachedWidth=containerWidth;
			cachedHeight=containerHeight;
			bufferImage=createImage(containerWidth,containerHeight);
			if(bufferGraphics!=null) {
				bufferGraphics.dispose();
			}
			bufferGraphics=bufferImage.getGraphics();
		}

		bufferGraphics.setColor(Color.white);
		bufferGraphics.fillRect(0,0,containerWidth,containerHeight);

		drawLines(bufferGraphics);

		g.drawImage(bufferImage,0,0,this);
	}
	
	public void applyFont(int par1,String par2){
		fontName=par2;
		fontSize=par1;
		Graphics g=client.getGraphics();
		if(g==null)
			return;
		primaryFont=new Font(par2, Font.PLAIN,par1);
		defaultFont=new Font(par2, Font.PLAIN,par1);
		titleFont=new Font(par2, Font.PLAIN,par1);
		highlightFont=new Font(par2, Font.PLAIN,par1);
		
		ChatLine acl;
		int j1=0;
		int k1=g.getFontMetrics(titleFont).getHeight();
		totalHeight=0;
		maxWidth=0;
		for(int i1=0;i1<lineCount;i1++){
			acl=(ChatLine)lines.elementAt(i1);
			acl.height=Math.max(k1,acl.bulletHeight);
			acl.bottom=j1+acl.height;
			j1+=acl.height;
			totalHeight+=acl.height;
			
			acl.width=g.getFontMetrics(defaultFont).stringWidth(acl.text);
			maxWidth=Math.max(maxWidth,acl.width);
		}
		for(int j2=0;j2<lineCount;j2++){
			acl=(ChatLine)lines.elementAt(j2);
			if(acl.blockHeight<=0)
				continue;
			ChatLine aclxx=acl;
			k1=acl.height;
			for(int k2=j2+1;k2<lineCount;k2++){
				ChatLine aclx2=(ChatLine)lines.elementAt(k2);
				if(aclx2.blockHeight!=0)
					break;
				k1+=aclx2.height;
			}

			aclxx.blockHeight=k1;
		}
		
		
		primaryFontMetrics=graphics.getFontMetrics(primaryFont);
		defaultFontMetrics=graphics.getFontMetrics(defaultFont);
		titleFontMetrics=graphics.getFontMetrics(titleFont);
		highlightFontMetrics=graphics.getFontMetrics(highlightFont);
		
		lineHeight=(int)Math.max(Math.max(primaryFontMetrics.getHeight(),titleFontMetrics.getHeight()),Math.max(highlightFontMetrics.getHeight(),defaultFontMetrics.getHeight()));

		scroll.setRange(maxWidth,totalHeight);
		repaint();
		g.dispose();
	}

	public void addMessage(String par1,int par2,int par3) {
		if(par1==null)
			return;
		if(par1.length()<4)
			return;
		contentWidth=this.size().width;
		
		ChatLine ccl=new ChatLine();
		ChatLine cm=ccl;
		ccl.message=par1;
		ccl.type=par3;
		ccl.height=lineHeight;
		ccl.width=distance;
		
		int j=0;
		StringTokenizer stringtokenizer=new StringTokenizer(par1," ",true);


		while (stringtokenizer.hasMoreTokens()) {
			String s1=stringtokenizer.nextToken();
			boolean bull=false;
			boolean link=false;
			boolean newLine=false;
			int lHeight=lineHeight;
			
			int i2=primaryFontMetrics.stringWidth(s1);
			titleFontMetrics.stringWidth(s1);
			if(client.chatPanel.userCanvas==this&&(s1.startsWith(strings[16])||s1.startsWith(strings[14])||s1.startsWith(strings[15]))) {
					link=true;
					s1.trim();
					highlightFontMetrics.stringWidth(s1);
				s1=(new StringBuffer()).append(s1).append("").toString();
			}
			
			if (ccl.width + i2 > contentWidth) {
				newLine=true;
			}
			if (!stringtokenizer.hasMoreTokens()) {
				boolean appendToExisting=!(newLine&&ccl.text!=null);
				if(newLine&&Character.isSpace(s1.charAt(0))) {
					appendToExisting=true;
				}
				if(newLine&&link) {
					appendToExisting=false;
				}
				if(appendToExisting) {
					if(ccl.text==null){
						ccl.text=(new StringBuffer()).append(" ").append(s1).toString();
					}else{
						ccl.text=(new StringBuffer()).append(ccl.text).append(s1).toString();
					}
					ccl.width+=i2;
					ccl.height=Math.max(ccl.height,lHeight);
					if(bull) {
						ccl.bulletWidth+=i2;
						ccl.bulletHeight=Math.max(ccl.bulletHeight, lHeight);
					}
					if(link) {
						ccl.linkCount++;
					}
				}
				int total=j+ccl.height;
				if(par2>=0)
					insertLine(ccl,par2++);
				else
					insertLine(ccl,par2--);

				// the last word did not fit, so it goes on a line of its own
				if(!appendToExisting) {
					ChatLine next=new ChatLine();
					if(s1.startsWith(" ")) s1=s1.substring(1);
					next.text = (new StringBuffer()).append(" ").append(s1).toString();
					next.width = i2+ distance;
					next.height = Math.max(next.height,lHeight);
					if(bull) {
						next.bulletWidth+=i2;
						next.bulletHeight=Math.max(next.bulletHeight, lHeight);
					}
					if(link) {
						next.linkCount++;
					}
					total+=next.height;
					insertLine(next,par2);
				}
				cm.blockHeight=total;
				repaint();
				break;
			}
			
			
			if (newLine) {
				j+=ccl.height;
				
				if(par2>=0)
					insertLine(ccl,par2++);
				else
					insertLine(ccl,par2--);

				ccl=new ChatLine();
				if(s1.startsWith(" ")) s1=s1.substring(1);
				ccl.text = (new StringBuffer()).append(" ").append(s1).toString();
				ccl.width = i2+ distance;
				ccl.height = Math.max(ccl.height,lHeight);
				if(bull) {
					ccl.bulletWidth+=i2;
					ccl.bulletHeight=Math.max(ccl.bulletHeight, lHeight);
				}
				if(link) {
					ccl.linkCount++;
				}
			} else {
				if(ccl.text==null) {
					ccl.text=s1;
				} else {
					ccl.text=(new StringBuffer()).append(ccl.text).append(s1).toString();
				}
				ccl.width+=i2;
				ccl.height=Math.max(ccl.height,lHeight);
				if(bull) {
					ccl.bulletWidth+=i2;
				}
				if(link) {
					ccl.linkCount++;
				}
			}
			
			
		}
	}
	
	public void setLineState(int o, int s){
		ChatLine ccl=(ChatLine)lines.elementAt(o);
		ccl.state=s;
		if(ccl.blockHeight==0)
			return;
		for(o++;o<lines.size();o++){
			ChatLine ccl2=(ChatLine)lines.elementAt(o);
			if(ccl2.blockHeight!=0)
				break;
			ccl2.state=s;
		}
	}

	public void removeLine(int o){
		if(o<0||o>=lines.size())
			return;
		ChatLine ccl=(ChatLine)lines.elementAt(o);
		if(ccl.state==1)
			setLineState(o,0);
		int o2=1;
		while(o+o2<lines.size()&&((ChatLine)lines.elementAt(o+o2)).blockHeight==0)
			o2++;
		for(int o3=o+o2;o3<lines.size();o3++)
			((ChatLine)lines.elementAt(o3)).bottom-=ccl.blockHeight;
		for(int o3=0;o3<o2;o3++)
			lines.removeElementAt(o);
		
		lineCount-=o2;
		totalHeight-=ccl.blockHeight;
		maxWidth=0;
		for(int o3=0;o3<lines.size();o3++)
			maxWidth=Math.max(maxWidth, ((ChatLine)lines.elementAt(o3)).width-5);
		scroll.setRange(maxWidth,totalHeight);
		
		int step = (int)(totalHeight * 0.01) + 1;
		int page = (totalHeight - size().height) / step;
		scroll.setPosition(2,page,20);
		
		clearSelection();
		repaint();
	}
	
	public synchronized void drawLines(Graphics g) {
		if (lineCount <= 0) {
			return;
		}
		int maxY = scrollTop - 0 + size().height;
		int i=0;

		int lY=0;
		while(i<lineCount&&lY<maxY){
			if(i>=lines.size())
				return;
			ChatLine acl=(ChatLine)lines.elementAt(i);
			int abovetop=acl.bottom-scrollTop;
			if(abovetop<0) {
				i++;
				continue;
			}

			ChatLine by2=acl;
				drawLine(g,by2);
			lY=acl.bottom;
			i++;
		}

		if(i<lineCount) {
			ChatLine by = (ChatLine) lines.elementAt(i);
			drawLine(g, by);
		}

	}

	public Dimension minimumSize() {
		return minSize;
	}

	
	
	
	public void drawLine(Graphics g, ChatLine by) {
        boolean old = ChatPanel.legacyLayout;

		nameText = "";
		messageText = "";
		
		boolean linkContinued = false;
        
		int bottomY = by.bottom - scrollTop;
		
		int topY = bottomY - by.height;
		int leftX = 0;
        int wd = size().width;
        
        boolean isSelected = by.state == 1 || by.state == -2;
        
        if(!old) {
            if(isSelected) {
                g.setColor(new Color(255, 255, 0));
                g.fillRect(leftX, topY, wd - leftX, by.blockHeight);
            } else {
                g.setColor(new Color(255, 255, 255));
                g.fillRect(leftX, topY, wd - leftX, bottomY - topY);
            }
        }
        by.bounds = new Rectangle(leftX, topY, wd - leftX, by.blockHeight);
		
		StringTokenizer strtok = new StringTokenizer(by.text, "", false);
		
        int nickEnd = by.text.indexOf( 124 );
        if (!old &&  nickEnd != -1) {
            if (nickEnd > 2) nameText = by.text.substring( 0 , nickEnd - 2 );
            if (nickEnd < 2) nameText = by.text.substring( 0, nickEnd );
        }
        if (!old && !nameText.equals("")) {
            strtok.nextToken();
            by.nick = nameText.substring(0, nameText.length());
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
        if(!old) {
			if(more) {
				redText = strtok.nextToken();
				try {
					red = Math.max(0, Math.min(255, Integer.parseInt(redText)));
				} catch (NumberFormatException localNumberFormatException) {
				}
			}
			if(strtok.hasMoreTokens()) {
				greenText = strtok.nextToken();
				try {
					green = Math.max(0, Math.min(255, Integer.parseInt(greenText)));
				} catch (NumberFormatException localNumberFormatException) {
				}
			}
			if(strtok.hasMoreTokens()) {
				blueText = strtok.nextToken();
				try {
					blue = Math.max(0, Math.min(255, Integer.parseInt(blueText)));
				} catch (NumberFormatException localNumberFormatException) {
				}
			}
			if(strtok.hasMoreTokens()) {
				messageText = strtok.nextToken();
			}
			more = messageText.equals("");
        }

        if(!old&&!more) {
        g.setFont(primaryFont);
        FontMetrics fm = g.getFontMetrics();

        int fontX = nameX;
		
		int msgY = bottomY - (int)((by.height-fm.getHeight())/2) - fm.getDescent();
		
		int typeValue;
		if (this == client.chatPanel.chatCanvas) {
			if(filterLevel>0)
				nameText=Filter.apply(nameText,filterLevel);
		}
		typeValue = by.type;
        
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
		if(imark>0) {
				g.setColor(new Color(166,166,166));
				fontX=(int)fm.stringWidth(nameText)+fm.charWidth(' ');
				String partial=messageText.substring(0,imark)+strings[0];
				g.setFont(highlightFont);
				g.drawString(partial, fontX, msgY);
				int nick_x = (int)fm.stringWidth(nameText+partial)+fm.charWidth(' ');
				
				g.setColor(new Color(red, green, blue));
				g.setFont(primaryFont);
				
				if(this==client.chatPanel.chatCanvas){
					if(filterLevel>0)
						messageText=Filter.apply(messageText,filterLevel);
				}
				String mesg=messageText.substring(imark+1);
				int nick_i=findMarker(mesg);
				if(nick_i>0&&client.chatPanel.userCanvas==this) {
					
					g.drawString(mesg.substring(0,nick_i), nick_x, msgY);
					g.setColor(new Color(0,0,255));
					g.setFont(highlightFont);
					
					int nick_xx=(int)fm.stringWidth(nameText+partial+mesg.substring(0,nick_i+1));
					String rest=mesg.substring(nick_i);
					int addy_i=rest.indexOf("");
					if(addy_i>1) {
						g.drawString(rest.substring(0,addy_i), nick_xx, msgY);

						by.bounds = new Rectangle(nick_xx,msgY,wd-nick_xx,bottomY-topY);
										
					   g.setColor(new Color(red, green, blue));
					   g.setFont(primaryFont);
					   fontX=(int)fm.stringWidth(nameText+partial+mesg.substring(0,nick_i+1)+rest.substring(0,addy_i+1));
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
				int nick_x=(int)fm.stringWidth(nameText)+fm.charWidth(' ');
					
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

					int nick_xx=(int)fm.stringWidth(nameText+mesg.substring(0, nick_i + 1) );
					String rest = mesg.substring(nick_i);
					int addy_i = rest.indexOf("");
					if(addy_i > 1) {
						mesgText = rest.substring(0, addy_i);
						g.drawString( mesgText , nick_xx + 13, msgY);
						g.setColor(new Color(red, green, blue));
						g.setFont(primaryFont);

						int end_x = (int)fm.stringWidth(nameText+mesg.substring(0, nick_i + 1)+ rest.substring(0, addy_i + 1 ) );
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
            String msgText=nameText;
			int nick_i=findMarker(msgText);
			if(!old&&nick_i>0&&client.chatPanel.userCanvas==this) {
				FontMetrics fm = g.getFontMetrics();
				
				int msgY = bottomY - (int)((by.height-fm.getHeight())/2) - fm.getDescent();
				g.drawString(msgText.substring(0,nick_i), nameX - 4, msgY);
				g.setColor(new Color(0,0,255));
				g.setFont(highlightFont);
				
				int nick_xx=(int)fm.stringWidth(msgText.substring(0,nick_i+1));
				String mesg=msgText.substring(nick_i);
				int addy_i=mesg.indexOf("");
				if(addy_i>1) {
					g.drawString(mesg.substring(0,addy_i), nick_xx, msgY);
					
					g.setColor(new Color(red, green, blue));
					
					g.setFont(primaryFont);
					int fontX=(int)fm.stringWidth(msgText.substring(0,nick_i+1)+mesg.substring(0,addy_i+1));
					g.drawString(mesg.substring(addy_i+1),fontX+1, msgY);
				}
				else
					if(addy_i<0)
						g.drawString(msgText.substring(nick_i),nick_xx, msgY);
			}
			else if(nick_i<0) {
				g.setFont(primaryFont);
				nameText=by.text;
				g.setColor(new Color(red, green, blue));
				
				FontMetrics fm = g.getFontMetrics();
				int msgY = bottomY - (int)((by.height-fm.getHeight())/2) - fm.getDescent();
				if(old||(this==client.chatPanel.chatCanvas&&filterLevel>0)){
					nameText=Filter.apply(nameText,filterLevel);
				}
				g.drawString(nameText, nameX-4, msgY);
				
			}
		}
		
		
        
		try{
        // draw mode icons
		FontMetrics fm = g.getFontMetrics();
        fm.stringWidth(nameText + messageText );
        
        int msgY = bottomY - (int)((by.height-fm.getHeight())/2) - fm.getDescent();
            
        int mode = client.chatPanel.mode;
        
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
	
	private int findMarker(String h){
		if(client.chatPanel.userCanvas==this) {
			int i = h.indexOf(strings[16]);
			if( i < 0 ) i = h.indexOf(strings[14]);
			if( i < 0 ) i = h.indexOf(strings[15]);
			return i;
		}
		else return -1;
	}
	
	
	public void update(Graphics g) {
		paint(g);
	}
	
	public synchronized void insertLine(ChatLine par1, int par2) {
		if (par2 < 0 || par2 > lines.size()) {
			par2 = lines.size();
		}
		if (par2 == 0) {
			par1.bottom = par1.height;
		} else {
			par1.bottom = ((ChatLine) lines.elementAt(par2 - 1)).bottom + par1.height;
		}
		if(lastSelected>=0&&par2<=lastSelected)
			lastSelected++;
		lines.insertElementAt(par1, par2);
		for (int j = par2 + 1; j < lines.size(); j++) {
			((ChatLine) lines.elementAt(j)).bottom += par1.height;
		}
		lineCount++;
		totalHeight += par1.height;
		if(par1.width-5>maxWidth){
			maxWidth=par1.width-5;
		}
		scroll.setRange(maxWidth,totalHeight);
		
		if ((this == client.chatPanel.userCanvas) && ((totalHeight - scrollTop) > size().height)&&!client.chatPanel.chatFrame.pinned) {
			scrollTop = totalHeight - size().height;
			
			repaint();
			
			scroll.setValue(2,0);
		}
		
		int step = (int)(totalHeight * 0.01) + 1;
		int page = (totalHeight - size().height) / step;
		scroll.setPosition(2,page,20);
	}
	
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

	public Dimension preferredSize() {
		return size();
	}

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
	
	public boolean openLink(ChatLine by,int tempX,int tempY) {
		if(this!=client.chatPanel.userCanvas)
			return false;
		int nickX=4;	
		if(by.prefix!=null) {
			nickX+=primaryFontMetrics.stringWidth(by.prefix)+distance;
		}
		nickX=tempX+scrollLeft;
		StringTokenizer strtok=new StringTokenizer(by.text,strings[12],true);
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
					
				}catch(MalformedURLException url2){
					
				}
				return true;
			
			}
		}
		
		return false;
	}

    public boolean handleEvent(Event event) {
		if ((event.id == 1001) && (event.arg == scroll)) {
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

	public void itemStateChanged(ItemEvent arg0) {
		Object obj=arg0.getSource();
		
		String nick = getSelectedText();
		nick =nick.substring(nick.lastIndexOf("")+1);

		if(obj==ignoreBox) {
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
		else if(obj==blockBox) {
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

	public void actionPerformed(ActionEvent arg0) {
		String cmd=arg0.getActionCommand();
		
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
				client.chatPanel.openQuery((Object)"");
			}
			if(cmd.equals(strings[4]))
			{
				client.chatPanel.openChannel((Object)"");
			}
			if(cmd.equals(strings[6]))
			{
				client.chatPanel.leaveChannel();
			}
		}
		else if(this==client.chatPanel.userCanvas) {
			if(cmd.equals(strings[7])&&getSelectedIndex()>=0) {
				quoteSelected();
			}
			if(cmd.equals(strings[8]))
			{
				client.chatPanel.refreshUsers();
			}
		}
	
	}
	
	private void quoteSelected() {
		if(getSelectedIndex()>=0) {
			ChatLine by = (ChatLine) lines.elementAt(getSelectedIndex());
			String old = client.chatPanel.inputField.getText();
			client.chatPanel.inputField.setText( old + " " + by.nick );
			client.chatPanel.inputField.requestFocus();
			client.chatPanel.inputField.setCaretPosition((old + " " + by.nick).length()+2);
			client.chatPanel.userCanvas.clearSelection();
		}
	}
	
	public void processMouseEvent(MouseEvent e) {
		if(e.getClickCount()==0) {
			return;
		}
		int mode = client.chatPanel.mode;
		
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
	
	private void handleLineClick(int x, int y, int indexc, MouseEvent e)
	{
		
		int top=scrollTop+y;
		
		ChatLine by = (ChatLine)lines.elementAt(indexc);
		
		if(by.bottom<=top||by.bottom-by.height>top)
			return;
		
		if(by.linkCount>0)
			if(openLink(by,x,y))
				return;
		
		
		while(by.blockHeight==0&&indexc>=0){
			indexc--;
			by = (ChatLine)lines.elementAt(indexc);
		}

        if(by.state == 1)
		{
			selectedCount--;
			if(selectedCount<0) selectedCount=0;
			if(lastSelected==indexc) lastSelected=-1;
			
			setLineState( indexc, 0);
			repaint();
		}
        else {
				 if(e.getModifiers()!=1)
				 	clearSelection();


				 selectedCount++;
				 setLineState( indexc, 1);
				 lastSelected=indexc;

				 repaint();
			 }
		
	}
	
	public String getSelectedText() {
		if(selectedCount==1) {
			return ((ChatLine)lines.elementAt(lastSelected)).text;
		}
		else
			return "";
	}
	
	public int getSelectedIndex() {
		return lastSelected;
	}

}
