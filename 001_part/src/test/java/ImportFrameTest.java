/*
 * Drives ImportFrame through the file chooser nested in its content pane, and checks loading and
 * saving. Every Swing step runs on the event thread through invokeAndWait, so each assertion sees
 * the finished state. Loading selects and approves a file in that chooser. Saving fills the export
 * field, calls SaveToFile and reads the result back.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportFrameTest {

	@TempDir
	Path dir;

	ImportFrame frame;

	@AfterEach
	void close() {
		if (frame != null)
			frame.dispose();
	}

	/**
	 * Depth-first search of the component tree; returns the first JFileChooser found, or null when
	 * none is nested under c.
	 */
	private static JFileChooser chooser(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JFileChooser)
				return (JFileChooser) child;
			if (child instanceof Container) {
				JFileChooser found = chooser((Container) child);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * approveSelection fires the chooser's approve action with f as the selected file, so the
	 * frame's load code runs as for a chosen file.
	 */
	private void approve(File f) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JFileChooser fc = chooser(frame.getContentPane());
			fc.setSelectedFile(f);
			fc.approveSelection();
		});
	}

	@Test
	void loadShowsLinesWithoutEmptyAndCommentLines() throws Exception {
		File f = dir.resolve("messages.txt").toFile();
		// Mixes \r\n and \n endings, a blank line, two lines starting with //, and a last line
		// with no ending; only first, second and third should remain, each followed by \n.
		Files.writeString(f.toPath(), "// header\r\nfirst\r\n\r\nsecond\n// note\nthird");
		File g = dir.resolve("other.txt").toFile();
		Files.writeString(g.toPath(), "fourth\n");
		SwingUtilities.invokeAndWait(() -> frame = new ImportFrame());

		approve(f);
		assertEquals("first\nsecond\nthird\n", frame.textarea.getText());
		assertEquals(f.getPath(), frame.txtImportFile.getText());

		// a second pick replaces the text but keeps the import field
		approve(g);
		assertEquals("fourth\n", frame.textarea.getText());
		assertEquals(f.getPath(), frame.txtImportFile.getText());
	}

	@Test
	void saveWritesUtfFileThatReadsBack() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame = new ImportFrame());
		String name = dir.resolve("chat").toString();
		SwingUtilities.invokeAndWait(() -> {
			frame.textarea.setText("hello\nw\u00f6rld\n");
			frame.txtExportFile.setText(name);
			frame.SaveToFile();
		});
		// The saved file name gets a ".utf8" suffix; readUTF reads one length-prefixed record, so
		// the whole text, including ö, must be in that single record.
		try (DataInputStream in = new DataInputStream(new FileInputStream(name + ".utf8"))) {
			assertEquals("hello\nw\u00f6rld\n", in.readUTF());
		}
	}

	@Test
	void emptyExportNameWritesNothing() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame = new ImportFrame());
		// With the export field left empty, the test checks that no file named ".utf8" appears in
		// the working directory.
		String cwd = System.getProperty("user.dir");
		SwingUtilities.invokeAndWait(() -> {
			frame.textarea.setText("text");
			frame.SaveToFile();
		});
		assertFalse(new File(cwd, ".utf8").exists());
	}
}
