import java.io.File;

import javax.swing.filechooser.FileFilter;

// The chooser's filter: folders, to move through them, and text files
public class TextFileFilter extends FileFilter {

	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".txt");
	}

	public String getDescription() {
		return "Text files (*.txt)";
	}
}
