package com.prilario.app.util;

import java.io.File;

public class FileUtil {

	/**
	 * Deletes the file if it is there.
	 */
	public static void deleteFile(File file) {
		if (file.exists()) {
			file.delete();
		}
	}

}
