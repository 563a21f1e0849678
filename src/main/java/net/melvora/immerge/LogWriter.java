package net.melvora.immerge;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Base for writing one log file between the owner (yourID) and one user (userID). The file is
 * opened on the first call to getBufferedWriter, so a writer that is never used creates no file.
 */
public abstract class LogWriter {

	public final static String NL = System.getProperty("line.separator");

	protected int med;

	protected String userID;

	protected String yourID;

	protected String yourNick;

	private File file;

	// the charset the file is written in, or null for the system default
	private String charsetName;

	private boolean useBOM = false;

	private BufferedWriter writer;

	protected LogWriter(File file, String userID, String ownerID) {
		this(file, userID, ownerID, null);
	}

	protected LogWriter(File file, String userID, String ownerID, String charset) {
		this.file = file;
		this.userID = userID;
		this.yourID = ownerID;
		this.charsetName = charset;
	}

	/** Whether a byte order mark is written at the start of the file. */
	public void setUseBOM(boolean useBOM) {
		this.useBOM = useBOM;
	}

	/**
	 * Opens the file on the first call, replacing any earlier file, and writes the byte order
	 * mark first when asked. Later calls return the same writer.
	 */
	protected BufferedWriter getBufferedWriter() throws IOException {
		if (writer == null) {
			FileOutputStream out = new FileOutputStream(file);
			writer = new BufferedWriter(charsetName == null ? new OutputStreamWriter(out)
					: new OutputStreamWriter(out, charsetName));
			if (useBOM)
				writer.write('\uFEFF');
		}
		return writer;
	}

	public File getFile() {
		return file;
	}

	public void close() throws IOException {
		if (writer != null)
			writer.close();
	}

	/** @return the format id (IMmerge.getLogFormatId) of the files this writer produces */
	public abstract int getFormat();
}
