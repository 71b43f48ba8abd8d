/*
 * Stand-in for the maker's com.bruhnNewtech.commons util library, which can't be had.
 */
package com.bruhnNewtech.commons.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public final class FileUtil {

	private FileUtil() {
	}

	/**
	 * Copy a file, making the target's folder.
	 *
	 * @param from the file to copy
	 * @param to the copy
	 * @throws IOException when the file can't be copied
	 */
	public static void copyFile(File from, File to) throws IOException {
		File folder = to.getAbsoluteFile().getParentFile();
		if (null != folder) {
			folder.mkdirs();
		}
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
