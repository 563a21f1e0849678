/*
 * Tests MyReader.readToNext on a delimiter that follows 62 characters: by default the result ends
 * with the delimiter, and with false it leaves the delimiter out.
 */
package net.melvora.immerge;

import static org.junit.Assert.*;

import java.io.StringReader;

import org.junit.Test;

public class MyReaderTest {
	static final String A62 = "a".repeat(62);

	@Test
	public void aDelimiterAcrossTwoChunksIsFoundAndSkipped() throws Exception {
		MyReader reader = new MyReader(new StringReader(A62 + "EOF" + "rest\nnext"));
		assertEquals(A62 + "EOF", reader.readToNext("EOF"));
		assertEquals("rest", reader.readLine());

		reader = new MyReader(new StringReader(A62 + "EOF" + "rest"));
		assertEquals(A62, reader.readToNext("EOF", false));
		// With no delimiter left, the rest of the input is returned, and the next call gets null.
		assertEquals("rest", reader.readToNext("EOF"));
		assertNull(reader.readToNext("EOF"));
	}
}
