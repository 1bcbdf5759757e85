/*
 * Shows a window with two multi-select lists of contact names and moves names between them,
 * logging each move in the owning ChatPanel's vectors. The left list starts with the names from
 * list2, minus the user's own name, and the right list starts with list1. The friends flag decides
 * whether moves are recorded in friendsAdded/friendsRemoved or othersAdded/othersRemoved. It also
 * picks the colours, labels and title. Closing the window through the close button or the window's
 * close control disposes it and re-enables the owner's matching menu.
 */
package drameno.okchat;

import drameno.okchat.client.Client;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;
import java.util.Vector;

class ContactSelectFrame extends Frame
	implements ActionListener, ItemListener{

	/**
	 * Rows-visible count of 10 with multiple selection enabled; moveItems and toggleSelection rely
	 * on several items being selectable at once.
	 */
	List leftList = new List(10, true);
	List rightList = new List(10, true);
	ChatPanel owner;
	Client client;
	/**
	 * True when editing friends and false for the other contact group. It is fixed at construction
	 * and chooses which owner vectors and which menu every later action touches.
	 */
	boolean friends;

	private ResourceBundle messages;

// ++ String pool

	private static String[] strings;

	static {
		String[] pool = new String[10];
		pool[0] = decode("");
		pool[1] = decode("");
		pool[2] = decode("");
		pool[3] = decode("");
		pool[4] = decode("");
		pool[5] = decode("");
		pool[6] = decode("");
		pool[7] = decode("");
		pool[8] = decode("");
		pool[9] = decode("");
		strings = pool;
	}

	// XOR each character with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 30;
					break;
				case 1:
					key = 114;
					break;
				case 2:
					key = 103;
					break;
				case 3:
					key = 94;
					break;
				default:
					key = 78;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

// -- String pool

public ContactSelectFrame(ChatPanel owner,
			  Client client,
			  Vector list1,
			  Vector list2,
			  String userName,
			  boolean friends,
			  int width){

		// The title passed here is replaced by one of the setTitle calls further down.
		super(strings[1]);

		//find screen size

		Dimension screenDimensions=getToolkit().getScreenSize();

		// constants
		this.owner = owner;
		this.friends = friends;
		this.client = client;
		messages = owner.bundle;
				
		GridBagLayout layoutManager =
			new GridBagLayout();

		setFont(new Font(client.fontName,Font.BOLD,14));
		leftList.setFont(new Font(client.fontName,Font.BOLD,14));
		rightList.setFont(new Font(client.fontName,Font.BOLD,14));
		setLayout(layoutManager);
		setBackground(client.primaryColor);
		setForeground(Color.black);

		// The lists sit in grid columns 0 and 2, spanning rows 1 to 6. The buttons stack in column
		// 1, rows 1 to 6, and the labels take row 0. Only the lists get horizontal weight, so they
		// absorb extra width.
		addConstrained(leftList, 0, 1, 1, 6, 1.0, 1.0);
		addConstrained(rightList, 2, 1, 1, 6, 1.0, 1.0);
		leftList.addActionListener(this);
		leftList.addItemListener(this);
		rightList.addActionListener(this);
		rightList.addItemListener(this);

		// list colors
		if (!ChatPanel.flag) {
			if (friends) {
				rightList.setBackground(client.accentText);
				leftList.setBackground(client.accentColor);
			}
			else {
				rightList.setBackground(client.highlightText);
				leftList.setBackground(client.highlightColor);
			}
		}
		else {
			leftList.setBackground(client.highlightColor);
		}

		if (friends) {
			Label requiredLabel = new Label(messages.getString(strings[7]));
			addConstrained(requiredLabel, 0, 0, 1, 1, 0.0, 1.0);

			Label selectedLabel = new Label(messages.getString(strings[3]));
			addConstrained(selectedLabel, 2, 0, 1, 1, 0.0, 1.0);

			setTitle(messages.getString(strings[2]));
			selectedLabel.setForeground(client.primaryText);
			requiredLabel.setForeground(client.primaryText);
		}
		else {
			Label requiredLabel = new Label(messages.getString(strings[8]));
			addConstrained(requiredLabel, 0, 0, 1, 1, 0.0, 1.0);

			Label selectedLabel = new Label(messages.getString(strings[6]));
			addConstrained(selectedLabel, 2, 0, 1, 1, 0.0, 1.0);

			setTitle(messages.getString(strings[0]));
			selectedLabel.setForeground(client.primaryText);
			requiredLabel.setForeground(client.primaryText);
		}

		// move selected items to the right list
		Button b1 = new Button("");
		addConstrained(b1, 1, 1, 1, 1, 0.0, 1.0);
		b1.addActionListener(this);

		// move all items to the right list
		Button b2 = new Button(strings[4]);
		addConstrained(b2, 1, 2, 1, 1, 0.0, 1.0);
		b2.addActionListener(this);

		// move selected items to the left list
		Button b3 = new Button("");
		addConstrained(b3, 1, 3, 1, 1, 0.0, 1.0);
		b3.addActionListener(this);

		// move all items to the left list
		Button b4 = new Button(strings[9]);
		addConstrained(b4, 1, 4, 1, 1, 0.0, 1.0);
		b4.addActionListener(this);

		// invert selection
		Button b5 = new Button("");
		addConstrained(b5, 1, 5, 1, 1, 0.0, 1.0);
		b5.addActionListener(this);

		// close
		Button b6 = new Button(messages.getString(strings[5]));
		addConstrained(b6, 1, 6, 1, 1, 0.0, 1.0);
		b6.addActionListener(this);

		// display lists
		for(int counter=0;(counter<list2.size())&&!ChatPanel.flag;counter++){

			// exclude user's own name
			if (!userName.equals(list2.elementAt(counter))){
				leftList.addItem((String)list2.elementAt(counter));
			}
		}

		for(int counter=0;(counter<list1.size())&&!ChatPanel.flag;counter++){
			rightList.addItem((String)list1.elementAt(counter));
		}

		// pack must run before show so the frame is sized from the grid's preferred sizes.
		pack();

		//centre and make frame visible
		setLocation((screenDimensions.width-380)/2,(screenDimensions.height-130)/2);
		show();
	} 

/**
 * Every call builds a fresh GridBagConstraints, so settings never leak between components. fill
 * BOTH stretches each component to its whole cell area.
 */
void  addConstrained(Component c, int x, int y, int w, int h,
		     double weightx, double weighty 
		     ){

  GridBagLayout layoutManager =(GridBagLayout) getLayout();
  GridBagConstraints gridConstraints = new GridBagConstraints(); 
  gridConstraints.fill=GridBagConstraints.BOTH; 
  gridConstraints.gridx = x;// upper left cell 
  gridConstraints.gridy = y; 
  gridConstraints.gridwidth = w; // span horizontally 
  gridConstraints.gridheight = h; // span vertically 
  gridConstraints.weightx = weightx; 
  gridConstraints.weighty = weighty; 
  add(c); 
  layoutManager.setConstraints(c, gridConstraints); 
 }

	/**
	 * Inverts the selection one index at a time. For example, with three items and only index 1
	 * selected, indices 0 and 2 end up selected.
	 */
	void toggleSelection(List listbox) {
		for (int i=0; i<listbox.getItemCount(); i++)
			if (listbox.isIndexSelected(i))
				listbox.deselect(i);
			else
				listbox.select(i);
	}

	void clearSelection(List listbox) {
		for (int i=0; i<listbox.getItemCount(); i++)
			listbox.deselect(i);
	}

	// direction = 1 = move from the left list to the right list
	// direction = 2 = move from the right list to the left list
	void moveItems(List sourceBox, List destBox, boolean allItems, int direction) {
		// Bulk path: copies every item, then empties the source in one removeAll, so no index
		// shifting occurs while looping.
		if (allItems) {
			for (int i=0; i<sourceBox.getItemCount(); i++) {
				destBox.add(sourceBox.getItem(i));

				if (direction == 1 && friends) {
					owner.friendsAdded.addElement(
						sourceBox.getItem(i));
					owner.friendsRemoved.
						removeElement(
						sourceBox.getItem(i));
				}

				else if (direction == 2 && friends) {
					owner.friendsRemoved.addElement(
						sourceBox.getItem(i));
					owner.friendsAdded.
						removeElement(
						sourceBox.getItem(i));
				}

				else if (direction == 1 && !friends) {
					owner.othersAdded.addElement(
						sourceBox.getItem(i));
					owner.othersRemoved.
						removeElement(
						sourceBox.getItem(i));
				}

				else if (direction == 2 && !friends) {
					owner.othersRemoved.addElement(
						sourceBox.getItem(i));
					owner.othersAdded.
						removeElement(
						sourceBox.getItem(i));
				}
			}

			sourceBox.removeAll();
			return;
		}

		// copy selections to array
		String[] selItems = sourceBox.getSelectedItems();
		int[] selIndices = sourceBox.getSelectedIndexes();

		// for each item, add it to other set
		clearSelection(destBox);
		for (int i = 0; i < selItems.length; i++) {

			if (direction == 1 && friends) {
				destBox.add(selItems[i]);

				owner.friendsAdded.
					addElement(selItems[i]);
				owner.friendsRemoved.
					removeElement(selItems[i]);

				// select newly added item
				destBox.select(destBox.getItemCount() - 1);
				if (i == 0)
					destBox.makeVisible(destBox.getItemCount() - 1);

			}

			else if (direction == 2 && friends) {
				destBox.add(selItems[i]);

				owner.friendsRemoved.
					addElement(selItems[i]);
				owner.friendsAdded.
					removeElement(selItems[i]);
				
				// select newly added item
				destBox.select(destBox.getItemCount() - 1);
				if (i == 0)
					destBox.makeVisible(destBox.getItemCount() - 1);	
			}

			else if (direction == 1 && !friends) {
				destBox.add(selItems[i]);

				owner.othersAdded.
					addElement(selItems[i]);
				owner.othersRemoved.
					removeElement(selItems[i]);

				// select newly added item
				destBox.select(destBox.getItemCount() - 1);
				if (i == 0)
					destBox.makeVisible(destBox.getItemCount() - 1);

			}

			else if (direction == 2 && !friends) {
				destBox.add(selItems[i]);

				owner.othersRemoved.
					addElement(selItems[i]);
				owner.othersAdded.
					removeElement(selItems[i]);
				
				// select newly added item
				destBox.select(destBox.getItemCount() - 1);
				if (i == 0)
					destBox.makeVisible(destBox.getItemCount() - 1);	
			}
		}

		// remove selected items
		for (int i = selIndices.length-1 ; i >= 0; i--)
			sourceBox.remove(selIndices[i]);
	}

	/**
	 * Dispatches on the button label in the order shown, and only the first matching branch runs.
	 */
	public void actionPerformed(ActionEvent evt) {
		String arg = evt.getActionCommand();

		if ("".equals(arg))
			moveItems(leftList, rightList, false, 1);

		else if (strings[4].equals(arg))
			moveItems(leftList, rightList, true, 1);

		else if ("".equals(arg))
			moveItems(rightList, leftList, false, 2);

		else if (strings[9].equals(arg))
			moveItems(rightList, leftList, true, 2);

		else if ("".equals(arg)) {

			// check the left list first
			if (leftList.getSelectedItems().length > 0)
				toggleSelection(leftList);

			// if none, check the right list
			else if (rightList.getSelectedItems().length > 0)
				toggleSelection(rightList);
		}

		else if (messages.getString(strings[5]).equals(arg)){
			dispose();
			if (friends) {
				// The owner's menu is re-enabled on close so the window can be opened again from
				// that menu.
				owner.friendsMenu.enable();
			} else {
				owner.othersMenu.enable();
			}
		}
    }

    /**
     * Selecting in either list clears the other, so every button acts on a single list's
     * selection.
     */
    public void itemStateChanged(ItemEvent evt) {
		List source = (List) evt.getSource();

		// clear selection in the other list
		if (source == leftList)
			clearSelection(rightList);

		else if (source == rightList)
			clearSelection(leftList);
	}

	/**
	 * Uses the older AWT event model. Window-close events run the same dispose and menu re-enable
	 * as the close button, and every event is still passed to the superclass.
	 */
	public boolean handleEvent(Event event){
		if(event.id==Event.WINDOW_DESTROY){
			dispose();
			if (friends) {
				owner.friendsMenu.enable();
			} else {
				owner.othersMenu.enable();
			}
		}

		return super.handleEvent(event);
	}  
 }
