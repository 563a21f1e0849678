/*
 * Tests how values given to Plugin.setOptions reach the folders the plugin created, and the checks
 * that ChoiceOption and IntOption apply. The first two tests install a ScriptedFrontEnd, so any
 * messages land in its transcript.
 */
package net.melvora.immerge;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Map;

import org.junit.Test;

/** Plugin options reaching their folders, and the rules of the option types. */
public class OptionsTest {

	@Test
	public void classInstanceValuesReachFollowersOnly() {
		ScriptedFrontEnd.install();
		Plugin<? extends LogFolder> plugin = TrOutFolder.plugin();
		TrOutFolder follower = (TrOutFolder) plugin.newInstance(new File("a"), true);
		TrOutFolder leaver = (TrOutFolder) plugin.newInstance(new File("b"), true);
		// Turning inherit on and then off detaches this folder from the plugin's values, while
		// follower keeps what newInstance gave it.
		leaver.setInherit(true);
		leaver.setInherit(false);

		Map<String, Object> options = plugin.getOptions();
		// Choice index 1 of dispTime; the asserts expect it to give followers the format [%H:%m
		// %a], whose date pattern is [hh:mm a].
		options.put("dispTime", 1);
		options.put("useQuery", false);
		plugin.setOptions(options);
		assertEquals("[%H:%m %a]", follower.getOptions().get("dispTimeFormat"));
		assertEquals("[hh:mm a]", follower.msgDateFormat.toPattern());
		assertFalse(follower.useQuery);
		// leaver keeps its earlier pattern and useQuery value.
		assertEquals("[HH:mm]", leaver.msgDateFormat.toPattern());
		assertTrue(leaver.useQuery);

		// a folder added later keeps the plugin's values
		TrOutFolder later = (TrOutFolder) plugin.newInstance(new File("c"), true);
		assertEquals("[hh:mm a]", later.msgDateFormat.toPattern());
		assertEquals("[hh:mm a]", follower.msgDateFormat.toPattern());
	}

	@Test
	public void choiceKeysMapToTheirIndex() {
		ScriptedFrontEnd fe = ScriptedFrontEnd.install();
		ChoiceOption option = new ChoiceOption(Option.Scope.CLASS, "k", "Key", new String[] { "A", "B" }, new String[] { "a", "b" });
		assertEquals(1, option.getIndexForKey("b"));
		// setDefault takes a key and stores the index of that key.
		assertEquals(1, option.setDefault("b").getDefault());
		try {
			// Two choices but only one key: the constructor reports the mismatch through the front
			// end and throws, so the catch block reads the transcript.
			new ChoiceOption(Option.Scope.CLASS, "k", "Key", new String[] { "A", "B" }, new String[] { "a" });
			fail();
		} catch (RuntimeException e) {
			assertTrue(fe.transcript.toString().contains("keys.length does not match choices.length"));
		}
	}

	@Test
	public void intOptionsCheckTheirRange() {
		IntOption option = new IntOption(Option.Scope.CLASS, "n", "N").setMin(0).setMax(10);
		// Both bounds are inclusive: 10 passes, while 11 and -1 fail.
		assertTrue(option.getInputVerifier().verify(10));
		assertFalse(option.getInputVerifier().verify(11));
		assertFalse(option.getInputVerifier().verify(-1));
		// null fails while the option is required; once it is not required, no verifier is
		// returned at all.
		assertFalse(option.getInputVerifier().verify(null));
		option.setRequired(false);
		assertNull(option.getInputVerifier());
	}
}
