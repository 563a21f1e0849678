/*
 * Drives MainWindow through its Swing components from the test thread. The window opened once in
 * openWindow serves every test, and both folder lists are emptied before each test. Any button
 * that shows a modal dialog is clicked with invokeLater, and the test then finds the dialog by
 * polling Window.getWindows. Private components are read by reflection. One test compares a GUI
 * merge with a console run in a separate JVM, and Exit runs File > Exit in its own JVM so the test
 * JVM keeps running.
 */
package net.melvora.immerge.swingGUI;

import static net.melvora.immerge.Samples.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.melvora.immerge.ICQLiteInFolder;
import net.melvora.immerge.IMmerge;
import net.melvora.immerge.LogFolder;
import net.melvora.immerge.LogReader;
import net.melvora.immerge.Samples;
import net.melvora.immerge.TrInFolder;
import net.melvora.immerge.TrOutFolder;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The window, driven through its components as a user would. */
public class MainWindowTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static MainWindow window;

	@BeforeClass
	public static void openWindow() throws Exception {
		new File("immerge.ini").delete();
		window = onEdt(() -> {
			MainWindow w = new MainWindow();
			w.setVisible(true);
			return w;
		});
	}

	@Before
	public void clearLists() throws Exception {
		// Emptied before each test, so every test can address its folders by index from 0.
		onEdt(() -> {
			window.inputListModel.clear();
			window.outputListModel.clear();
			return null;
		});
	}

	/**
	 * Runs the task on the event dispatch thread and waits for it; future.get rethrows a failure
	 * inside the task as an ExecutionException, so the test fails. Calling this from the event
	 * dispatch thread itself would make invokeAndWait throw.
	 */
	static <T> T onEdt(Callable<T> task) throws Exception {
		FutureTask<T> future = new FutureTask<T>(task);
		EventQueue.invokeAndWait(future);
		return future.get();
	}

	/** Clicks a button whose action may open a modal dialog, without waiting for it. */
	static void clickLater(AbstractButton button) {
		// Returns at once: invokeAndWait would block the test thread until the modal dialog
		// closed, and only the test thread closes it.
		EventQueue.invokeLater(button::doClick);
	}

	static void click(AbstractButton button) throws Exception {
		onEdt(() -> {
			button.doClick();
			return null;
		});
	}

	/**
	 * Reads a private field of the shared window by name; a renamed field fails with
	 * NoSuchFieldException.
	 */
	static Object field(String name) throws Exception {
		java.lang.reflect.Field f = MainWindow.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(window);
	}

	/**
	 * Depth-first walk that adds each match before its children, so get(0) is the first match in
	 * that order.
	 */
	static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(all((Container) c, type));
		}
		return found;
	}

	/**
	 * Matches the exact button text and throws when nothing matches.
	 */
	static <T extends AbstractButton> T button(Container root, Class<T> type, String text) {
		for (T b : all(root, type))
			if (b.getText().equals(text))
				return b;
		throw new AssertionError("no " + text + " in " + root);
	}

	/** Waits for a visible dialog whose title or message contains text. */
	static JDialog dialog(String text) throws Exception {
		// Polls 200 times at 50 ms, about 10 seconds, and runs each check on the event dispatch
		// thread; a dialog matches by its title or by the message of a JOptionPane inside it.
		for (int i = 0; i < 200; i++) {
			JDialog found = onEdt(() -> {
				for (Window w : Window.getWindows()) {
					if (!(w instanceof JDialog) || !w.isShowing())
						continue;
					JDialog d = (JDialog) w;
					if (d.getTitle().contains(text))
						return d;
					for (JOptionPane pane : all(d, JOptionPane.class))
						if (String.valueOf(pane.getMessage()).contains(text))
							return d;
				}
				return null;
			});
			if (found != null)
				return found;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog " + text);
	}

	/** Answers the input dialog that asks question. */
	static void answer(String question, String text) throws Exception {
		JDialog d = dialog(question);
		onEdt(() -> {
			// The answer goes into the dialog's first text field, and OK is pressed in the same
			// task.
			all(d, JTextField.class).get(0).setText(text);
			button(d, JButton.class, "OK").doClick();
			return null;
		});
	}

	static JMenuItem menuItem(String menu, String item) {
		JMenuBar bar = window.getJMenuBar();
		// Searches only the items directly under each top-level menu, not submenus.
		for (int i = 0; i < bar.getMenuCount(); i++)
			if (bar.getMenu(i).getText().equals(menu))
				for (Component c : bar.getMenu(i).getMenuComponents())
					if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(item))
						return (JMenuItem) c;
		throw new AssertionError("no menu item " + menu + " > " + item);
	}

	/** Adds a folder through the Add Folder dialog. */
	static void addFolder(boolean input, String format, File dir) throws Exception {
		// clickLater, because the Add button opens the modal Add dialog.
		clickLater((JButton) field(input ? "inAddButton" : "outAddButton"));
		JDialog add = dialog(input ? "Add Input Log Folder" : "Add Output Log Folder");
		onEdt(() -> {
			JComboBox<?> formats = all(add, JComboBox.class).get(0);
			// Selects by display name; an unknown format leaves the current selection in place.
			for (int i = 0; i < formats.getItemCount(); i++)
				if (formats.getItemAt(i).toString().equals(format))
					formats.setSelectedIndex(i);
			all(add, JTextField.class).get(0).setText(dir.getPath());
			// Add is pressed in the same event-thread task, after the format and path are set.
			button(add, JButton.class, "Add").doClick();
			return null;
		});
	}

	static LogFolder folderAt(int index) throws Exception {
		// Each list entry is a FolderItem holding its LogFolder.
		return onEdt(() -> ((FolderItem) window.inputListModel.get(index)).logFolder);
	}

	@Test
	public void theWindowOpensWithItsTabsMenusAndVersion() throws Exception {
		assertEquals("IMmerge v" + IMmerge.getVersionString(), window.getTitle());
		JTabbedPane tabs = (JTabbedPane) field("mainTabbedPane");
		assertEquals("Merge", tabs.getTitleAt(0));
		// Any " *" suffix on the Log tab title is removed before comparing.
		assertEquals("Log", tabs.getTitleAt(1).replace(" *", ""));
		JMenuBar bar = window.getJMenuBar();
		assertEquals(3, bar.getMenuCount());
		assertEquals(List.of("File", "Options", "Help"),
			List.of(bar.getMenu(0).getText(), bar.getMenu(1).getText(), bar.getMenu(2).getText()));
	}

	@Test
	public void addFolderDialogAddsTheFolderToTheList() throws Exception {
		clickLater((JButton) field("inAddButton"));
		JDialog add = dialog("Add Input Log Folder");
		List<String> formats = onEdt(() -> {
			List<String> names = new ArrayList<String>();
			JComboBox<?> combo = all(add, JComboBox.class).get(0);
			for (int i = 0; i < combo.getItemCount(); i++)
				names.add(combo.getItemAt(i).toString());
			return names;
		});
		// The input formats are expected in exactly this order.
		assertEquals(List.of("Trillian", "ICQ History Reader", "ICQLite", "Windows Live"), formats);
		assertNotNull(button(add, JButton.class, "Browse..."));
		onEdt(() -> {
			all(add, JTextField.class).get(0).setText("");
			button(add, JButton.class, "Add").doClick();
			return null;
		});
		// An empty path must not close the dialog or add anything.
		assertTrue("an empty folder keeps the dialog open", add.isShowing());
		onEdt(() -> {
			// Escape is sent through the root pane's key binding, and the dialog is then expected
			// to close without adding a folder.
			add.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0))
				.actionPerformed(new ActionEvent(add, ActionEvent.ACTION_PERFORMED, "esc"));
			return null;
		});
		assertFalse(add.isShowing());
		assertEquals(0, window.inputListModel.getSize());

		File dir = tmp.newFolder("icqlAdd");
		addFolder(true, "ICQLite", dir);
		addFolder(false, "Trillian", tmp.newFolder("outAdd"));
		// Entries show the folder type in brackets, then the path; the ICQLite input type shows as
		// ICQLite4.
		assertEquals("[ICQLite4] " + dir.getPath(), window.inputListModel.get(0).toString());
		// The expected path is joined with "/", so this check assumes that separator.
		assertEquals("[Trillian] " + tmp.getRoot() + "/outAdd", window.outputListModel.get(0).toString());
	}

	@Test
	public void editAppliesThePathAndOptionsOnOkOnly() throws Exception {
		File dir = tmp.newFolder("icqlEdit");
		addFolder(true, "ICQLite", dir);
		LogFolder folder = folderAt(0);
		onEdt(() -> {
			window.inputJList.setSelectedIndex(0);
			return null;
		});

		clickLater((JButton) field("inEditButton"));
		JDialog edit = dialog("Edit ICQLite4 Input Folder");
		List<JTextField> fields = all(edit, JTextField.class);
		// Fields in tree order: class name, path, then an option field, which is disabled while
		// plugin options are used and holds ownerUIN according to the last checks.
		assertEquals("ICQLiteInFolder", fields.get(0).getText());
		assertEquals(dir.getPath(), fields.get(1).getText());
		JCheckBox usePlugin = button(edit, JCheckBox.class, "Use Plugin Options?");
		assertTrue(usePlugin.isSelected());
		assertFalse("the plugin's options are not editable here", fields.get(2).isEnabled());
		onEdt(() -> {
			// Cancel must throw away the path edit.
			fields.get(1).setText("/elsewhere");
			button(edit, JButton.class, "Cancel").doClick();
			return null;
		});
		assertEquals(dir.getPath(), folder.getPath());

		// a double click opens it too; Edit... opens the plugin's options
		EventQueue.invokeLater(() -> window.inputJList.dispatchEvent(new MouseEvent(window.inputJList,
			MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false)));
		// A double click brings back the same dialog instance.
		assertSame(edit, dialog("Edit ICQLite4 Input Folder"));
		// Edit... opens the plugin options dialog modally, so clickLater again.
		clickLater(button(edit, JButton.class, "Edit..."));
		JDialog plugin = dialog("ICQLite Input Plugin Options");
		click(button(plugin, JButton.class, "Cancel"));
		File moved = tmp.newFolder("icqlMoved");
		onEdt(() -> {
			// Unticking Use Plugin Options enables the option fields, and after OK the folder
			// keeps its own options and leaves the plugin's followers.
			usePlugin.doClick();
			fields.get(1).setText(moved.getPath());
			fields.get(2).setText("4242");
			button(edit, JButton.class, "OK").doClick();
			return null;
		});
		assertFalse(edit.isShowing());
		assertEquals(moved.getPath(), folder.getPath());
		assertEquals(4242, folder.getOptions().get("ownerUIN"));
		assertFalse(ICQLiteInFolder.plugin().getFollowers().contains(folder));
	}

	@Test
	public void removeTakesTheSelectedFoldersOffTheList() throws Exception {
		for (String name : new String[] { "r1", "r2", "r3" })
			addFolder(true, "Trillian", tmp.newFolder(name));
		LogFolder first = folderAt(0), middle = folderAt(1);
		onEdt(() -> {
			// Rows 0 and 2 together: both must go and only the middle folder stays.
			window.inputJList.setSelectedIndices(new int[] { 0, 2 });
			return null;
		});
		click((JButton) field("inRemoveButton"));
		assertEquals(1, window.inputListModel.getSize());
		assertSame(middle, folderAt(0));
		// A removed folder no longer follows its plugin.
		assertFalse(TrInFolder.plugin().getFollowers().contains(first));

		onEdt(() -> {
			window.inputJList.setSelectedIndex(0);
			// The Delete key on the list also removes the selection; with the list empty, Remove
			// is disabled.
			window.inputJList.dispatchEvent(new KeyEvent(window.inputJList, KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
		assertEquals(0, window.inputListModel.getSize());
		assertFalse(((JButton) field("inRemoveButton")).isEnabled());
	}

	@Test
	public void optionsMenuSetsGeneralAndPluginOptions() throws Exception {
		List<String> items = new ArrayList<String>();
		// Menu 1 is Options; every component in it is cast to JMenuItem.
		for (Component c : ((JMenu) window.getJMenuBar().getMenu(1)).getMenuComponents())
			items.add(((JMenuItem) c).getText());
		assertEquals(List.of("General Options", "Input Options - Trillian", "Input Options - ICQ History Reader",
			"Input Options - ICQLite", "Input Options - Windows Live", "Output Options - Trillian"), items);

		clickLater(menuItem("Options", "General Options"));
		JDialog general = dialog("General Options");
		onEdt(() -> {
			// The first text field of General Options is the default charset, read back through
			// LogReader.
			all(general, JTextField.class).get(0).setText("ISO-8859-1");
			button(general, JButton.class, "OK").doClick();
			return null;
		});
		assertEquals("ISO-8859-1", LogReader.getDefaultCharset());

		File out = tmp.newFolder("outOptions");
		addFolder(false, "Trillian", out);
		clickLater(menuItem("Options", "Output Options - Trillian"));
		JDialog trillian = dialog("Trillian Output Plugin Options");
		onEdt(() -> {
			// Index 1 of the first combo box; the check expects dispTimeFormat [%H:%m %a], as in
			// OptionsTest.
			all(trillian, JComboBox.class).get(0).setSelectedIndex(1);
			button(trillian, JButton.class, "OK").doClick();
			return null;
		});
		LogFolder outFolder = onEdt(() -> ((FolderItem) window.outputListModel.get(0)).logFolder);
		assertEquals("[%H:%m %a]", outFolder.getOptions().get("dispTimeFormat"));
		// the plugin keeps this choice for later folders, so the other tests get the default back
		Map<String, Object> options = TrOutFolder.plugin().getOptions();
		options.put("dispTime", 2);
		TrOutFolder.plugin().setOptions(options);

		clickLater(menuItem("Options", "Input Options - Windows Live"));
		JDialog msn = dialog("Windows Live Input Plugin Options");
		// The Windows Live plugin starts with Use Global Options unticked, and its Edit... opens
		// the General Options dialog, which shows the charset set above.
		assertFalse(button(msn, JCheckBox.class, "Use Global Options?").isSelected());
		clickLater(button(msn, JButton.class, "Edit..."));
		JDialog again = dialog("General Options");
		assertEquals("ISO-8859-1", all(again, JTextField.class).get(0).getText());
		onEdt(() -> {
			all(again, JTextField.class).get(0).setText("UTF-8");
			button(again, JButton.class, "OK").doClick();
			// OK on General Options and Cancel on the plugin dialog run in one task; the charset
			// still becomes UTF-8, so General Options applies it on its own OK.
			button(msn, JButton.class, "Cancel").doClick();
			return null;
		});
		assertEquals("UTF-8", LogReader.getDefaultCharset());
	}

	@Test
	public void startMergeWritesWhatTheConsoleWrites() throws Exception {
		// The same inputs go into two folders: the console merges one in a separate JVM and the
		// window merges the other, and the output files are then compared as text.
		File gui = tmp.newFolder("gui"), cli = tmp.newFolder("cli");
		for (File dir : new File[] { gui, cli }) {
			write(new File(dir, "icql1/55555/history.xml"), ICQL);
			write(new File(dir, "logs2/ICQ/Query/55555.xml"), TR_XML);
		}
		// The input lines answer the console's questions in the order it asks them; the GUI gets
		// the UIN through the ICQLite options and the nicknames through input dialogs.
		Run console = console(cli, "\n12345\nBobby\nMe\n", "-iicql", "icql1", "-itr", "logs2", "-otr", "out");
		// On failure, the console output is the assertion message.
		assertEquals(console.output, 0, console.status);

		addFolder(true, "ICQLite", new File(gui, "icql1"));
		addFolder(true, "Trillian", new File(gui, "logs2"));
		addFolder(false, "Trillian", new File(gui, "out"));
		clickLater(menuItem("Options", "Input Options - ICQLite"));
		JDialog icql = dialog("ICQLite Input Plugin Options");
		onEdt(() -> {
			all(icql, JTextField.class).get(0).setText("12345");
			button(icql, JButton.class, "OK").doClick();
			return null;
		});

		// The click returns while the merge runs elsewhere; the merge asks for the nicknames in
		// dialogs that answer finds by question text.
		click((JButton) field("startMergeButton"));
		answer("Enter the nickname for ICQ user 55555", "Bobby");
		answer("Enter the nickname for ICQ user 12345", "Me");
		JLabel status = (JLabel) field("StatusLabel");
		for (int i = 0; i < 200 && !status.getText().equals("Merge finished successfully."); i++)
			Thread.sleep(50);
		assertEquals("Merge finished successfully.", status.getText());
		for (String file : new String[] { "out/ICQ/Query/55555.log", "out/ICQ/Query/55555.xml" })
			assertEquals(read(new File(cli, file)), read(new File(gui, file)));
		String log = onEdt(() -> ((JTextArea) field("logTextArea")).getText());
		assertTrue(log, log.contains("Merge started on"));
		// Two input files for 55555 give 3 sessions, none of them already in the empty output.
		assertTrue(log, log.contains("55555: merging 2 files..."));
		assertTrue(log, log.contains("  Done. 3 sessions, 0 duplicates, 3 new."));

		// Cancel while the merge waits to write (a named pipe opens only once it is read): Start
		// waits until the merge has returned
		File pipe = new File(gui, "out/ICQ/Query/55555.log");
		pipe.delete();
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		click((JButton) field("startMergeButton"));
		JTextArea logArea = (JTextArea) field("logTextArea");
		// Waits for the second "merging" line, which shows that the second merge has reached
		// 55555.
		for (int i = 0; i < 200 && count(logArea.getText(), "55555: merging") < 2; i++)
			Thread.sleep(50);
		// Cancel is pressed while the write is blocked on the pipe.
		click((JButton) field("cancelMergeButton"));
		for (int i = 0; i < 200 && !status.getText().equals("Merge was cancelled."); i++)
			Thread.sleep(50);
		assertEquals("Merge was cancelled.", status.getText());
		JButton start = (JButton) field("startMergeButton");
		// Start stays disabled while the cancelled merge is still blocked.
		assertFalse(start.isEnabled());
		// Reading the pipe lets the blocked write finish; the output holds the ICQLite message
		// with &lt; decoded.
		assertTrue(read(pipe).contains("Bobby: lite hello <3"));
		for (int i = 0; i < 200 && !start.isEnabled(); i++)
			Thread.sleep(50);
		assertTrue(start.isEnabled());
	}

	@Test
	public void logClearAboutAndExit() throws Exception {
		JTextArea log = (JTextArea) field("logTextArea");
		// message may update the text area later; the empty task waits until earlier event-thread
		// work has run.
		window.message("something");
		onEdt(() -> null);
		assertFalse(log.getText().isEmpty());
		click(button(window.getContentPane(), JButton.class, "Clear"));
		assertEquals("", log.getText());

		clickLater(menuItem("Help", "About"));
		JDialog about = dialog("About IMmerge");
		click(button(about, JButton.class, "OK"));
		assertFalse(about.isShowing());

		// The class path holds IMmerge, Exit and ini4j; status 0 means File > Exit ended the
		// process before Exit's 10-second fallback.
		Run run = Samples.java(tmp.getRoot(), "", new Class<?>[] { IMmerge.class, Exit.class, org.ini4j.Ini.class },
			Exit.class.getName());
		assertEquals(run.output, 0, run.status);
	}

	@Test
	public void previewsStart() throws Exception {
		// Each main shows a preview dialog, which is found by title and then hidden.
		AboutWindow.main(new String[0]);
		AddWindow.main(new String[0]);
		for (String title : new String[] { "About IMmerge", "Add Input Log Folder" }) {
			JDialog preview = dialog(title);
			onEdt(() -> {
				preview.setVisible(false);
				return null;
			});
		}

		// System.in and System.out are replaced for the two command-line mains and restored in
		// finally, even when one of them throws.
		java.io.InputStream in = System.in;
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		try {
			System.setOut(new java.io.PrintStream(printed, true, "UTF-8"));
			// From this input, MyReader.main is expected to print abc and def on separate lines.
			System.setIn(new java.io.ByteArrayInputStream("abcEOFdef\nnext\n".getBytes()));
			net.melvora.immerge.MyReader.main(new String[0]);
			System.setIn(new java.io.ByteArrayInputStream("12:30\n\n".getBytes()));
			// The argument is a Trillian format, and the output is expected to list its
			// translation 0. [HH:mm].
			net.melvora.immerge.TrLogReader.main(new String[] { "[%h:%m]" });
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		String text = printed.toString("UTF-8");
		assertTrue(text, text.startsWith("abc\ndef\n"));
		assertTrue(text, text.contains("0. [HH:mm]\n"));
	}

	/** Opens the window and chooses File > Exit; exits with 3 if the window is still running. */
	public static class Exit {
		public static void main(String[] args) throws Exception {
			// The Exit item is clicked inside this event-thread task; the main thread then only
			// sleeps, so status 0 can come only from that item's action.
			EventQueue.invokeAndWait(() -> {
				MainWindow w = new MainWindow();
				w.setVisible(true);
				for (Component c : w.getJMenuBar().getMenu(0).getMenuComponents())
					if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals("Exit"))
						((JMenuItem) c).doClick();
			});
			Thread.sleep(10000);
			System.exit(3);
		}
	}
}
