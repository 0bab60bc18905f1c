package cz.cuni.cbrecommender.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * Writes the experiment's text results. The file's folder is created when missing.
 */
public class FileManager {

	// overwrites the file with the text
	public static void write(String fileName, String text) throws FileNotFoundException {
		print(fileName, text, false);
	}

	// appends the text to the end of the file
	public static void update(String fileName, String text) throws FileNotFoundException {
		print(fileName, text, true);
	}

	private static void print(String fileName, String text, boolean append) throws FileNotFoundException {
		File file = new File(fileName);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		PrintWriter out = new PrintWriter(new FileOutputStream(file, append));
		out.print(text);
		out.close();
	}

}
