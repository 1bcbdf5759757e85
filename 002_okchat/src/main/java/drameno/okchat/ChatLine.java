package drameno.okchat;

import java.awt.Rectangle;

// one drawn line of a ChatCanvas; a long message is wrapped over several lines,
// of which the first holds the height of the whole block
public class ChatLine {
	public String text, message, nick, prefix;
	public int type, state, width, height, bottom, blockHeight, bulletWidth, bulletHeight, linkCount;
	public Rectangle bounds;
}
