/*
 * Reads and writes whole text files as US-ASCII.
 */
package charting;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileSystemUtils {

	public static String readTextFromFile2(String path) throws IOException {
		// Loads the whole file in one read. Bytes outside ASCII decode to the replacement
		// character.
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.US_ASCII);
	}

	/** Writes the text, creating the folder first; a failure is printed. */
	public static void writeToAsciiFile(String path, String text) {
		File file = new File(path);
		try {
			// The absolute form is used so that a bare file name still has a parent folder to
			// create. A null parent only occurs at a filesystem root.
			if (null != file.getAbsoluteFile().getParentFile())
				file.getAbsoluteFile().getParentFile().mkdirs();
			// Creates the file or truncates an existing one.
			Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
		} catch (IOException e) {
			e.printStackTrace(System.out);
		}
	}
}
