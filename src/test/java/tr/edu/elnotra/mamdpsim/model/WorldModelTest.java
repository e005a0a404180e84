/*
 * Checks that WorldModel reads the shipped tiger model and a two-agent model with uneven action
 * counts. It also checks that stepping, rewards and observation lookups follow the joint action
 * index agent0 * (agent 1's action count) + agent1. Each test gets a freshly read model from
 * readShippedModel, so steps taken in one test never carry into another.
 */
package tr.edu.elnotra.mamdpsim.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

/** Reads the shipped MaTiger.txt, as the programs do, from the folder they start in. */
public class WorldModelTest {

	private WorldModel model;

	@Before
	public void readShippedModel() throws IOException {
		// The path is relative, so the tests must run from the folder that holds the tr directory;
		// false keeps the log off while reading.
		model = new WorldModel("tr/edu/elnotra/mamdpsim/MaTiger.txt", false, 0);
		model.readModel();
	}

	@Test
	public void mainPrintsTheModel() throws IOException {
		PrintStream stdout = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.out is swapped for a buffer so main's printout can be compared; the finally
		// restores it even if main throws, or later tests would print into this buffer.
		System.setOut(new PrintStream(log, true));
		try {
			WorldModel.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String nl = System.lineSeparator();
		assertEquals("Discount rate :1.0" + nl + "States: tiger-left tiger-right " + nl
				+ "Actions: listen open-left open-right " + nl + "listen open-left open-right " + nl + nl, log.toString());
	}

	@Test
	public void readsEverySection() {
		assertArrayEquals(new double[] {0.5, 0.5}, model.startStates, 0);
		assertArrayEquals(new String[] {"hear-left", "hear-right"}, model.observations[1]);
		// 9 joint actions: 3 for agent 0 times 3 for agent 1.
		assertEquals(9, model.getTotalActionCount());
		assertEquals(1.0, model.T[1][1][0], 0);
		assertEquals(0.5, model.T[0][1][8], 0);
		assertEquals(0.15, model.O[1][0][1][0], 0);
		// a "*" state is copied to every state
		assertEquals(0.5, model.O[1][4][0][1], 0);
	}

	@Test
	public void jointActionIndexPutsAgentZeroFirst() {
		// "R: open-left listen tiger-left -101" is stored at 1*3 + 0, "open-left open-right" at 1*3 + 2
		assertEquals(-101, model.R[0][3], 0);
		assertEquals("open-left, listen", model.getCombinedActionStr(3));
		assertEquals(-100, model.R[0][5], 0);
		assertEquals("open-left, open-right", model.getCombinedActionStr(5));
	}

	@Test
	public void unevenAgentsStepOnTheJointActionTheirLinesName() throws Exception {
		// Resolved through the classpath, unlike MaTiger.txt, so this file is found wherever the
		// tests run.
		WorldModel uneven = new WorldModel(new File(getClass().getResource("/uneven.txt").toURI()).getPath(), false, 0);
		uneven.readModel();
		// agent 0 has 2 actions and agent 1 has 3, so "T: y r" and "R: y r" are stored at 1*3 + 2
		assertEquals("y, r", uneven.getCombinedActionStr(5));
		assertTrue(uneven.processAction(1, "5"));
		assertEquals(1, uneven.currentState);
		assertEquals(5, uneven.getTotalReward(), 0);
		// "O: * *" holds in every state, not only the first
		assertEquals(" o2 o3", uneven.getCurrentObservations());
	}

	@Test
	public void processActionStepsOnlyOnAnIndexInRange() {
		// Index 9 equals the action count, one past the last; it and -1 are refused and leave the
		// reward at 0.
		assertFalse(model.processAction(1, "9"));
		assertFalse(model.processAction(1, "-1"));
		assertEquals(0, model.getTotalReward(), 0);
		// Joint action 0 is listen for both agents, which keeps state 0 and costs -2.
		assertTrue(model.processAction(1, "0"));
		assertEquals(0, model.currentState);
		assertEquals(-2, model.getTotalReward(), 0);
		assertTrue(model.getCurrentObservations().matches("( hear-(left|right)){2}"));
	}

	@Test
	public void observationIndexesFollowAgentOrder() {
		assertArrayEquals(new int[] {1, 0}, model.getObservationIndexes("hear-right hear-left"));
		// An unknown word gives -1 in its agent's slot rather than an error.
		assertArrayEquals(new int[] {-1, 1}, model.getObservationIndexes("growl hear-right"));
	}
}
