/*
 * Feeds in-memory sessions to IMmerge.mergeBySess through Reader and Writer to check which copy of
 * a session it keeps. It then checks that merge refuses an output folder that is also an input,
 * and that checkOptions asks again until owner values are valid.
 */
package net.melvora.immerge;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** IMmerge's session merge and its option check. */
public class MergeRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ScriptedFrontEnd fe;

	@Before
	public void setUp() {
		fe = ScriptedFrontEnd.install();
		IMmerge.clearFolders();
	}

	/**
	 * Hands out its sessions in the given order, one per readSession, and returns false once the
	 * queue is empty; every session it gives shares one fixed priority.
	 */
	static class Reader implements SessionReadable {
		Deque<Session> sessions = new ArrayDeque<Session>();
		Session current;
		int priority;

		Reader(int priority, Session... sessions) {
			this.priority = priority;
			this.sessions.addAll(List.of(sessions));
		}
		public boolean readSession() { current = sessions.poll(); return current != null; }
		public Session getSession() { return current; }
		public int getPriority() { return priority; }
		public List<Message> parseMessagesFrom(Session sess) { return null; }
	}

	/**
	 * Records each session instead of writing it; writeSession never calls getBufferedWriter, so
	 * the file named unused is never opened.
	 */
	static class Writer extends SessionWriter {
		List<Session> written = new ArrayList<Session>();
		int format;

		Writer(int format) {
			super(new File("unused"), "u", "o");
			this.format = format;
		}
		public void writeSession(Session session) { written.add(session); }
		public int getFormat() { return format; }
	}

	static Session session(long time, int format) {
		return new Session("session at " + time, format, "o", new Date(time), null);
	}

	static List<Session> merge(List<SessionReadable> readers, Writer writer) {
		IMmerge.mergeBySess(new ArrayList<SessionReadable>(readers), new ArrayList<SessionWriter>(List.of(writer)), "u");
		return writer.written;
	}

	@Test
	public void sessionsWithin2000msAreOneAndTheLowestPriorityNumberWins() {
		// a and b are 1000 ms apart, so they form one session, and b wins with priority 1. c is
		// 2001 ms after b and stays separate. d and e, exactly 2000 ms apart, still form one
		// session. Format 9 matches no session.
		Session a = session(10000, 1), b = session(11000, 2), c = session(13001, 3);
		List<Session> written = merge(List.of(new Reader(2, a), new Reader(1, b), new Reader(3, c)), new Writer(9));
		assertEquals(List.of(b, c), written);

		Session d = session(10000, 1), e = session(12000, 2);
		assertEquals(List.of(d), merge(List.of(new Reader(1, d), new Reader(2, e)), new Writer(9)));
	}

	@Test
	public void aCopyInTheWritersOwnFormatIsPreferredUnlessTheBestIsPriorityZero() {
		// a (priority 1) and b (priority 2) are 500 ms apart. A format-2 writer takes b, its own
		// format; a format-3 writer takes a by priority. A priority of 0 lets a win even over the
		// writer's own format.
		Session a = session(0, 1), b = session(500, 2);
		assertEquals(List.of(b), merge(List.of(new Reader(1, a), new Reader(2, b)), new Writer(2)));
		assertEquals(List.of(a), merge(List.of(new Reader(1, a), new Reader(2, b)), new Writer(3)));
		assertEquals(List.of(a), merge(List.of(new Reader(0, a), new Reader(2, b)), new Writer(2)));
	}

	@Test
	public void sessionsOfUnknownDateCollapseWithAWarning() {
		Session a = new Session("a", 1, "o", IMmerge.DATE_UNKNOWN, null);
		Session b = new Session("b", 2, "o", IMmerge.DATE_UNKNOWN, null);
		// Both sessions carry IMmerge.DATE_UNKNOWN, so they are taken as one, a from the lower
		// priority number is kept, and the warning gives both counts.
		assertEquals(List.of(a), merge(List.of(new Reader(1, a), new Reader(2, b)), new Writer(9)));
		assertTrue(fe.transcript.toString().contains(
			"Kept 1 sessions with unknown date, an additional 1 may have been incorrectly dropped as duplicates."));
	}

	@Test
	public void anOutputFolderThatIsAlsoAnInputIsRefused() throws Exception {
		File dir = tmp.newFolder("logs");
		IMmerge.addSourceFolder2(TrInFolder.plugin().newInstance(dir, true));
		IMmerge.addOutputFolder2((LogOutFolder) TrOutFolder.plugin().newInstance(dir, true));
		assertFalse(IMmerge.merge());
		assertTrue(fe.transcript.toString().contains("An output folder must not be the same as an input folder"));
		// After the refusal, nothing has been written into the folder.
		assertFalse(new File(dir, "ICQ").exists());
	}

	@Test
	public void requiredOptionsAreAskedUntilValid() throws Exception {
		ICQLiteInFolder icql = ICQLiteInFolder.plugin().newInstance(tmp.newFolder("icql"), true);
		MSNInFolder msn = MSNInFolder.plugin().newInstance(tmp.newFolder("msn"), true);
		IMmerge.addSourceFolder2(icql);
		IMmerge.addSourceFolder2(msn);
		fe.answers.addAll(List.of("-1", "7", "", "me@x.com"));
		assertTrue(IMmerge.checkOptions(true));
		assertTrue(fe.answers.isEmpty());
		assertEquals(7, icql.ownerUIN);
		assertEquals("me@x.com", msn.ownerID);
	}
}
