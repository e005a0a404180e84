package tr.edu.elnotra.mamdpsim.test.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tr.edu.elnotra.mamdpsim.model.WorldModel;

/** Drives the wizard's screens through its own handlers; it needs a display (Xvfb on CI). */
public class GridPuzzleGeneratorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A 3x3 grid with agents on cells 1 and 8, an obstacle on cell 4 and two observed neighbours.
	 * "Finish and Exit" ends the JVM, so the wizard runs in a JVM of its own (see main).
	 */
	@Test(timeout = 120000)
	public void wizardWritesAModelTheSimulatorsRead() throws Exception {
		File file = new File(folder.getRoot(), "grid.txt");
		// The child runs this class's main with the same java binary and classpath.
		Process wizard = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), getClass().getName(), file.getPath()).inheritIO().start();
		// 100 s stays under the 120 s test timeout, so a hung wizard fails here.
		assertTrue(wizard.waitFor(100, TimeUnit.SECONDS));
		// Only "Finish and Exit" gives 0; main exits with 3 if it returns and 2 on a throw.
		assertEquals(0, wizard.exitValue());

		WorldModel model = new WorldModel(file.getPath(), false, 0);
		model.readModel();
		// 81 states are 9 cells for agent 1 times 9 for agent 2.
		assertEquals(81, model.states.length);
		// State index is agent 1's cell * 9 + agent 2's cell: 1*9 + 8 = 17.
		assertEquals(1.0, model.startStates[1 * 9 + 8], 0);
		// Joint action index is agent 1's action * 5 + agent 2's action: 1*5 + 4 = 9, 3*5 + 4 =
		// 19.
		int downStay = 1 * 5 + 4, rightStay = 3 * 5 + 4;
		// down from cell 1 hits the obstacle, right from cell 2 the border: the agent stays
		assertEquals(0.9, model.T[17][17][downStay], 1e-9);
		assertEquals(0.9, model.T[26][26][rightStay], 1e-9);
		// State 26 is cells 2 and 8, so this is the 0.8 move from cell 1 to cell 2.
		assertEquals(0.8, model.T[17][26][rightStay], 1e-9);
		model.currentState = 17;
		model.processAction(1, "0");
		assertEquals(0, model.getTotalReward(), 0);
		// 4*9 + 4 = 40.
		model.currentState = 40; // both agents on cell 4
		model.processAction(1, "0");
		assertEquals(1.0, model.getTotalReward(), 0);
	}

	@Test(timeout = 60000)
	public void emptyFieldStaysOnScreenOne() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			GridPuzzleGenerator.main(new String[0]);
			JFrame frame = frame();
			click(frame.getContentPane(), "Generate Grid");
			assertTrue(log.toString().contains("Insufficient Data"));
			assertTrue(all(frame.getContentPane(), Grid.class).isEmpty());
			assertEquals(4, all(frame.getContentPane(), JTextField.class).size());
			frame.dispose();
		} finally {
			System.setOut(stdout);
		}
	}

	/** Fills the wizard as a user would and presses "Finish and Exit"; args[0] is the file to write. */
	public static void main(String[] args) {
		try {
			GridPuzzleGenerator.main(args);
			Container pane = frame().getContentPane();
			// Fields are filled in the order all() finds them.
			fill(pane, args[0], "3", "3", "0.9");
			all(pane, JComboBox.class).get(0).setSelectedItem("reward");
			click(pane, "Generate Grid");
			Grid grid = null, observed = null;
			for (Grid g : all(pane, Grid.class)) {
				// The main grid is the one with s of 100; the other is the grid of observed
				// neighbours.
				if (g.s == 100) grid = g; else observed = g;
			}
			drop(grid, "A", 0, 1);
			drop(grid, "A", 2, 2);
			drop(grid, "O", 1, 1);
			for (int[] cell : new int[][] {{1, 2}, {2, 3}}) {
				// The point is 5 px inside the cell, with x taken from the column and y from the
				// row.
				mouse(observed, MouseEvent.MOUSE_CLICKED, observed.x + cell[1] * observed.s + 5, observed.y + cell[0] * observed.s + 5);
			}
			click(pane, "Process Grid");
			fill(pane, "0.8", "0.05", "0.05", "0.05", "0.05");
			click(pane, "Finish and Exit");
			// Reached only if "Finish and Exit" did not end the JVM.
			System.exit(3);
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(2);
		}
	}

	private static JFrame frame() {
		for (Frame f : Frame.getFrames()) {
			// Disposed frames are not displayable, so windows left by earlier tests are skipped.
			if (f.isDisplayable()) return (JFrame) f;
		}
		throw new AssertionError("no window");
	}

	private static <T> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			// A matching component is also searched, since every Swing component is a Container.
			if (child instanceof Container) found.addAll(all((Container) child, type));
		}
		return found;
	}

	private static void fill(Container pane, String... values) {
		List<JTextField> fields = all(pane, JTextField.class);
		for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
	}

	private static void click(Container pane, String text) {
		for (AbstractButton b : all(pane, AbstractButton.class)) {
			// Every button with this text is clicked, not only the first.
			if (b.getText().equals(text)) b.doClick();
		}
	}

	/** Drags a copy of the template label onto the grid cell, as the mouse does. */
	private static void drop(Grid grid, String text, int row, int col) {
		for (JLabel label : all(grid, JLabel.class)) {
			// Only template labels lie at x ≥ c*s, right of the grid, so labels already dropped on
			// cells are skipped.
			if (label.getText().equals(text) && label.getX() >= grid.c * grid.s) {
				mouse(label, MouseEvent.MOUSE_PRESSED, 5, 5);
				// Event coordinates are relative to the label, so its own position is subtracted.
				mouse(label, MouseEvent.MOUSE_DRAGGED, (col + 1) * grid.s + 35 - label.getX(), (row + 1) * grid.s + 35 - label.getY());
				mouse(label, MouseEvent.MOUSE_RELEASED, 5, 5);
				return;
			}
		}
	}

	private static void mouse(Component c, int id, int x, int y) {
		// dispatchEvent runs the handlers at once on this thread.
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false));
	}
}
