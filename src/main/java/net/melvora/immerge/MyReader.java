package net.melvora.immerge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/* Adds an easier way to read to a certain string and get the string read.
 * Reads in chunks, then resets and skips to just past the delimiter.
 */
public class MyReader extends BufferedReader {
	/**
	 * Chunk size and mark limit are the same, so reset() always returns to the start of the last
	 * chunk.
	 */
	static final int READTO_SIZE = 64;

	private boolean empty = false;

	public MyReader(Reader in) {
		super(in);
	}
	public MyReader(Reader in, int sz) {
		super(in, sz);
	}

	public String readToNext(String delim) throws IOException {
		return readToNext(delim, true);
	}

	/* If delim is the empty string, will always return the empty string.
	 */
	public String readToNext(String delim, boolean includeDelim) throws IOException {
		if (empty)
			return null;

		StringBuffer sb = new StringBuffer();
		int r = 0, pos = -1;
		while (pos == -1 && r != -1) {
			char[] cbuf = new char[READTO_SIZE];
			mark(READTO_SIZE);
			r = read(cbuf, 0, READTO_SIZE);
			if (r > 0) {
				sb.append(cbuf, 0, r);
			}
			pos = sb.indexOf(delim);
			//while none of delim found and haven't reached end of input
		}

		if (pos != -1) {
			reset();
			// Skips from the start of the last chunk to just past the delimiter. Example: length
			// 100, last chunk 36, pos 70, one-char delimiter gives 36-30+1 = 7, landing at index
			// 71.
			int sk = r - (sb.length()-pos) + delim.length();
			skip(sk);
			return sb.substring(0, pos+(includeDelim?delim.length():0));
		} else {
			// With no delimiter before the end, the rest is returned once; later calls return
			// null.
			empty = true;
			if (sb.length() == 0)
				return null;
			return sb.toString();
		}
	}

	/**
	 * Manual check: reads stdin up to "EOF", then the next line.
	 */
	public static void main(String[] args) throws Exception {
		MyReader mr = new MyReader(new InputStreamReader(System.in));
		System.out.println(mr.readToNext("EOF", false));
		System.out.println(mr.readLine());
	}
}
