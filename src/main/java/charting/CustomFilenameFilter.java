package charting;

import java.io.File;
import java.io.FilenameFilter;

/** Accepts the files whose names end with the extension, such as ".tst". */
public class CustomFilenameFilter implements FilenameFilter {

	public String extn;

	public CustomFilenameFilter(String extension) {
		this.extn = extension;
	}

	@Override
	public boolean accept(File dir, String name) {
		return name.toLowerCase().endsWith(extn.toLowerCase());
	}
}
