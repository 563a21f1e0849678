/*
 * Stand-in for the third-party com.freeware.inifiles.INIFile, which no registry serves. It holds
 * only the members IMmerge calls and hands the reading and writing of the INI file to ini4j.
 */
package com.freeware.inifiles;

import java.io.File;
import java.io.IOException;

import org.ini4j.Ini;

public class INIFile {
	private final String fileName;
	private final Ini ini = new Ini();

	/** Loads the file when it exists; otherwise starts empty and creates it on save(). */
	public INIFile(String fileName) {
		this.fileName = fileName;
		File file = new File(fileName);
		if (file.isFile()) {
			try {
				ini.load(file);
			} catch (IOException e) {
				System.err.println("Error: could not read " + fileName + ": " + e);
			}
		}
	}

	/** @return the value, or null when the section or key is absent */
	public String getStringProperty(String section, String key) {
		return ini.get(section, key);
	}

	public void setStringProperty(String section, String key, String value, String comment) {
		ini.put(section, key, value);
		if (comment != null)
			ini.get(section).putComment(key, comment);
	}

	public void save() {
		try {
			ini.store(new File(fileName));
		} catch (IOException e) {
			System.err.println("Error: could not write " + fileName + ": " + e);
		}
	}

	public String getFileName() {
		return fileName;
	}
}
