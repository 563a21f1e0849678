/*
 * Checks MSNReader's static helpers, namely the hash, the name similarity and the sender guess,
 * and how MSNInFolder finds the ID of each file from its name or from the ini file.
 */
package net.melvora.immerge;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import com.freeware.inifiles.INIFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** How MSN IDs are recovered and how the sender of a message is guessed. */
public class MsnRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void hashesAreUnsigned32BitValues() {
		assertEquals(9895, MSNReader.msnHash("ab"));
		assertEquals(1066817533L, MSNReader.msnHash("alice@hotmail.com"));
	}

	@Test
	public void idsAreFoundFromFileNamesOrTheIniMapping() throws Exception {
		ScriptedFrontEnd fe = ScriptedFrontEnd.install();
		IMmerge.settingsINI = new INIFile(tmp.newFile("immerge.ini").getPath());
		IMmerge.settingsINI.setStringProperty(IMmerge.INI_SECTION_MSNUSERS, "bogus42", "w@live.com", null);
		File dir = tmp.newFolder("msn");
		for (String id : new String[] { "x@hotmail.com", "y@msn.com", "z@gmail.com" })
			Samples.write(Samples.msnFile(dir, id), Samples.MSN);
		Samples.write(new File(dir, "bogus42.xml"), Samples.MSN);
		MSNInFolder folder = (MSNInFolder) MSNInFolder.plugin().newInstance(dir, true);

		Hashtable<String, Vector<SessionReadable>> userSR = new Hashtable<String, Vector<SessionReadable>>();
		// Each file maps to its own ID, both ways of creating readers give four, and no prompt for
		// an MSN ID is printed.
		folder.mapSessReaders(userSR, 3);
		assertEquals(new java.util.TreeSet<String>(List.of("x@hotmail.com", "y@msn.com", "z@gmail.com", "w@live.com")),
			new java.util.TreeSet<String>(userSR.keySet()));
		List<MSNReader> readers = folder.createSessReaders(3);
		assertEquals(4, readers.size());
		assertFalse(fe.transcript.toString(), fe.transcript.toString().contains("Enter the MSN ID"));
	}

	@Test
	public void similarityIsTheLongestCommonRunIgnoringCase() {
		// All five letters of "Alice" match "alice w" when case is ignored.
		assertEquals(5f, MSNReader.lcsP("Alice", "alice w"), 0f);
		// a run that starts later in one name loses half a point for each character before it
		assertEquals(2.5f, MSNReader.lcsP("xBob", "bobby"), 0f);
		assertEquals(0f, MSNReader.lcsP("abc", "xyz"), 0f);
	}

	@Test
	public void senderIsDecidedByIdsThenLastNamesThenKnownNames() {
		ScriptedFrontEnd.install();
		LogReader reader = new MSNReader(new File("unused.xml"), "u@x.com", "me@x.com");
		// A message from the owner's ID is sent, and one addressed to it is received.
		assertTrue(reader.guessIsSend("me@x.com", "Someone", false, false, false));
		assertFalse(reader.guessIsSend("Someone", "me@x.com", false, false, false));

		LogReader.setPrevName("u@x.com", "me@x.com");
		// The ID still decides, even though the contact's last name is now the owner's ID.
		assertTrue(reader.guessIsSend("me@x.com", null, false, false, false));

		LogReader.addDisplayName("me@x.com", "Both", false);
		LogReader.setPrevName("u@x.com", "Both");
		// "Both" is a known name of the owner but also the contact's last name, and the last name
		// decides.
		assertFalse(reader.guessIsSend("Both", null, false, false, false));

		LogReader.addDisplayName("me@x.com", "Old Me", false);
		// A name known for only one side decides by that side.
		assertTrue(reader.guessIsSend("Old Me", null, false, false, false));
		LogReader.addDisplayName("u@x.com", "Old You", false);
		assertFalse(reader.guessIsSend("Old You", null, false, false, false));

		// a third party of a group chat, once known, is not taken for the owner
		ScriptedFrontEnd.install("2");
		// The queued answer 2 settles the first call, and the second call gives the same result.
		assertFalse(reader.guessIsSend("Carl", "Zed", true, true, false));
		assertFalse(reader.guessIsSend("Carl", "Zed", true, false, false));
	}
}
