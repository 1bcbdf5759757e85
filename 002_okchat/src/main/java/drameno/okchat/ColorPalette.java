/*
 * Mutable static colours shared by every user of the class: color1 to color10 are the picker's
 * swatches, and the named ones belong to chat line types. ChatPanel.setSlotColor overwrites the
 * line colours and then repaints both canvases.
 */
package drameno.okchat;

import java.awt.Color;

// the colours of the colour picker's swatches and of the chat line types
public class ColorPalette {
	public static Color color1 = Color.black;
	public static Color color2 = Color.darkGray;
	public static Color color3 = Color.red;
	public static Color color4 = new Color(160, 0, 0);
	public static Color color5 = Color.orange;
	public static Color color6 = new Color(0, 128, 0);
	public static Color color7 = Color.blue;
	public static Color color8 = new Color(0, 0, 128);
	public static Color color9 = Color.magenta;
	public static Color color10 = new Color(128, 0, 128);

	/**
	 * Slot 0, slot 1 and any slot outside 2 to 9 write plainColor; slots 5 and 6 both write
	 * modeColor.
	 */
	public static Color plainColor = Color.black;
	public static Color actionColor = new Color(128, 0, 128);
	public static Color noticeColor = new Color(0, 0, 160);
	public static Color kickColor = Color.red;
	public static Color modeColor = new Color(0, 128, 0);
	public static Color partColor = Color.gray;
	public static Color topicColor = new Color(0, 128, 128);
	public static Color serverInfoColor = new Color(160, 80, 0);
}
