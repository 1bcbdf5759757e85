/*
 * A Swing window lets the user pick a text file in an embedded file chooser, shows its non-empty,
 * non-comment lines in an editable text area, and saves that area's text to a file. When a file is
 * approved in the chooser, its path goes into docText, the import field is filled if it is blank,
 * and loadFile runs. The Save button calls SaveToFile, which reads the export field and the text
 * area. Loading reads only docText and never the import field, so it always uses the path most
 * recently approved in the chooser.
 */
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ImportFrame extends JFrame {

	String[] daten;
	JTextArea textarea;
	JFrame frame;
	JTextField txtSeparotor;
	String docText;
	JTextField txtImportFile;
	JTextField txtExportFile;

	public ImportFrame() {

		try {
			// Any exception from building the GUI is only printed, so the window may be left
			// partly built.
			buildGui();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		// The constructor builds and shows the window itself, so no reference needs to be kept.
		new ImportFrame();
	}

	private void buildGui() throws Exception {

		textarea = new JTextArea();
		JPanel northPanel = new JPanel();
		JPanel centerPanel = new JPanel();
		JPanel southPanel = new JPanel();
		JPanel eastPanel = new JPanel();

		JButton btnImport = new JButton("Save");
		btnImport.addActionListener(new SaveListener());

		// --------------------------------------------------------------------
		JLabel lbImportFile = new JLabel("import file:");
		txtImportFile = new JTextField(20);

		JLabel lbExportFile = new JLabel("export file:");
		txtExportFile = new JTextField(20);

		// --------------------------------------------------------------------
		String cwd = System.getProperty("user.dir");
		JFileChooser fc = new JFileChooser(cwd);
		// The chooser sits inside the center panel rather than opening as a dialog, so its approve
		// and cancel buttons send action events to this listener.
		fc.addActionListener(new FileChooserListener(fc, ImportFrame.this));
		fc.setFileFilter(new TextFileFilter());

		// --------------------------------------------------------------------
		northPanel.add(lbImportFile);
		northPanel.add(txtImportFile);
		northPanel.add(lbExportFile);
		northPanel.add(txtExportFile);
		centerPanel.add(fc);

		// ---------------------------------------------------------------------
		JScrollPane displayScrollPane = new JScrollPane(textarea);
		displayScrollPane.setPreferredSize(new Dimension(500, 300));
		southPanel.add(displayScrollPane);
		southPanel.add(btnImport);

		// ---------------------------------------------------------------------
		getContentPane().add("North", northPanel);
		getContentPane().add("Center", centerPanel);
		getContentPane().add("South", southPanel);

		setTitle("Setup for okChat messages");
		pack();
		setVisible(true);
	}

	class SaveListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			SaveToFile();
		}
	}

	class FileChooserListener implements ActionListener {

		final JFileChooser fileChooser;

		FileChooserListener(JFileChooser fileChooser, ImportFrame owner) {
			this.fileChooser = fileChooser;
		}

		public void actionPerformed(ActionEvent e) {

			String state = e.getActionCommand();

			// Cancel sends "CancelSelection", which is ignored here.
			if (state.equals("ApproveSelection")) {
				File f = fileChooser.getSelectedFile();

				// Directories and paths that are not regular files are skipped, so loadFile only
				// opens a real file.
				if (f == null || !f.isFile())
					return;

				String doc = f.getPath();
				System.out.println("Selected File: " + doc);

				docText = doc;

				// A path the user already typed is left in place, because this field is only for
				// display.
				if (txtImportFile.getText().equals("")) {
					txtImportFile.setText(doc);
				}
				loadFile();
			}
		}
	}

	// Shows the chosen file in the text area, skipping empty lines and "//" comment lines
	private void loadFile() {

		// The area is cleared first, so each load replaces the previous contents instead of adding
		// to them.
		textarea.setText("");

		try {

			// RandomAccessFile.readLine turns each byte into one character, so multi-byte UTF-8
			// text is not decoded as UTF-8.
			RandomAccessFile file = new RandomAccessFile(docText,
					"r");
			String text;
			do {
				// readLine returns the line without its terminator and returns null at end of
				// file, which ends the loop.
				String s = file.readLine();
				if (s == null)
					break;
				s = s.trim();
				text = "";

				// For example, "  // note" trims to "// note" and is skipped, while "  hi " trims
				// to "hi" and is appended as "hi\n".
				if (s.length() > 0 && !s.startsWith("//")) {

					text = s;

					if (s.endsWith("\r\n")) {
						text = s.substring(0, s.length() - 2);
						textarea.append(text + "\n");
					} else if (s.endsWith("\n\r")) {
						text = s.substring(0, s.length() - 2);
						textarea.append(text + "\n");
					} else if (s.endsWith("\n")) {
						text = s.substring(0, s.length() - 1);
						textarea.append(text + "\n");
					} else if (s.endsWith("\r")) {
						text = s.substring(0, s.length() - 1);
						textarea.append(text + "\n");
					}

					if (text.length() > 0)
						textarea.append(text + "\n");

				}
			} while (true);

			file.close();

		} catch (Exception e) {
		}
	}

	public void SaveToFile() {

		String text = textarea.getText();
		// lineCount is only printed and does not affect what is saved.
		int lineCount = textarea.getLineCount();

		System.out.println("TEXT=" + lineCount);

		DataOutputStream out = null;

		// ------------------------------------------------------------------
		String filenametosave = txtExportFile.getText();

		// A blank export name opens a small dialog titled with the request, and the method returns
		// without writing anything.
		if (filenametosave.equals("")) {
			JDialog dialog = new JDialog(ImportFrame.this, "Write the name to save please");
			dialog.setSize(300, 80);
			dialog.setVisible(true);
			return;
		}

		// ".utf8" is added to the typed name, so "msgs" becomes "msgs.utf8", and FileOutputStream
		// overwrites any existing file with that name.
		File fileOUT = new File(filenametosave + ".utf8");
		try {
			out = new DataOutputStream(new FileOutputStream(fileOUT));
		} catch (Exception exp) {
			System.out.println("ERROR : Could not open file: " + exp);
		}
		try {
			// writeUTF writes a two-byte length followed by modified UTF-8. Text longer than 65535
			// encoded bytes throws UTFDataFormatException, which this catch prints.
			out.writeUTF(text);
		} catch (Exception _exp) {
			System.out.println("ERROR: Could not write or read from file :"
					+ _exp);
		}
		try {
			out.close();
		} catch (Exception _exp) {
			System.out.println("ERROR: Could not write or read from file :"
					+ _exp);
		}

	}

}
