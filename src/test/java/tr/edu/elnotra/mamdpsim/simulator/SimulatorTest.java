/*
 * Runs Simulator and GridSimulator in a server thread and plays them from a client socket on
 * localhost, checking replies, the end of a trial and the total reward. play connects with
 * retries, sends one line per action and reads one reply each, then reads once more: a null there
 * means the server closed the connection. All tests share PORT, and play joins the server thread
 * before returning, so one test's server starts only after the previous one has finished.
 */
package tr.edu.elnotra.mamdpsim.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Plays the agents' program against the simulators over a socket on localhost. */
public class SimulatorTest {

    private static final int PORT = 5001;

    @Test(timeout = 20000)
    public void answersEveryLineAndStepsOnlyOnValidActions() throws Exception {
        Simulator simulator = new Simulator(PORT, 2);
        // 12 and -1 are out of range for the tiger model's 9 joint actions, yet each still gets a
        // reply; only the two 0s (listen, listen) count as steps.
        List<String> replies = play(simulator, "12", "-1", "0", "0");
        assertEquals(" hear-left hear-left", replies.get(0));
        assertTrue(replies.get(3).matches("( hear-(left|right)){2}"));
        // the two listens end the trial: the out-of-range indexes used up no step
        assertNull(replies.get(4));
        // -4 is two listen steps at -2 each; the refused indexes added nothing.
        assertEquals(-4, simulator.worldModel.getTotalReward(), 0);
    }

    @Test(timeout = 20000)
    public void aLineThatIsNoIndexEndsOnlyThatTrial() throws Exception {
        Simulator simulator = new Simulator(PORT, 2);
        // play fails if startRunning throws, which would end main's remaining trials
        List<String> replies = play(simulator, "0", "listen");
        assertTrue(replies.get(0).matches("( hear-(left|right)){2}"));
        // The connection closes after the non-index line, before any reply, and only the first
        // step's -2 is counted.
        assertNull(replies.get(1));
        assertEquals(-2, simulator.worldModel.getTotalReward(), 0);
    }

    @Test(timeout = 20000)
    public void gridSimulatorDrawsTheAgentsAndTheirFirstMeeting() throws Exception {
        String model = new File(getClass().getResource("/grid2x2.txt").toURI()).getPath();
        // readModel is overridden to load grid2x2.txt from the test resources, whatever name the
        // simulator passes in.
        GridSimulator simulator = new GridSimulator(PORT, 3) {
            @Override
            protected void readModel(String fileName) throws IOException {
                super.readModel(model);
            }
        };
        PrintStream stdout = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            play(simulator, "0", "0", "0");
        } finally {
            System.setOut(stdout);
        }
        String nl = System.lineSeparator();
        // the start state 1 puts agent 1 on cell 0 and agent 2 on cell 1; the first step joins them
        assertTrue(log.toString().contains("*" + nl + "12" + nl + ".." + nl + "*"));
        assertTrue(log.toString().contains("*" + nl + "X." + nl + ".." + nl + "*"));
        // firstMeeting is not public, so it is read by reflection; renaming the field breaks this
        // test.
        Field firstMeeting = GridSimulator.class.getDeclaredField("firstMeeting");
        firstMeeting.setAccessible(true);
        assertEquals(2, firstMeeting.getInt(simulator));
    }

    /** Runs one trial: sends each action and reads each reply, then one more read after the last. */
    private static List<String> play(Simulator simulator, String... actions) throws Exception {
        // A one-element array lets the lambda hand back what startRunning threw, since a lambda
        // can only capture effectively final locals; Throwable is caught so assertion errors are
        // reported too.
        Throwable[] failure = new Throwable[1];
        Thread server = new Thread(() -> {
            try {
                simulator.startRunning();
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        server.start();
        List<String> replies = new ArrayList<String>();
        try (Socket socket = connect()) {
            PrintStream out = new PrintStream(socket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            for (String action : actions) {
                out.println(action);
                replies.add(in.readLine());
            }
            replies.add(in.readLine());
        }
        // Waiting for startRunning here keeps its failure from being lost and keeps servers from
        // overlapping on PORT.
        server.join();
        if (failure[0] != null) throw new AssertionError("startRunning failed", failure[0]);
        return replies;
    }

    private static Socket connect() throws Exception {
        for (int tries = 1; ; tries++) {
            try {
                return new Socket("localhost", PORT);
            } catch (ConnectException e) {
                // Retries only on ConnectException, up to 100 tries 50 ms apart (about 5 seconds)
                // while the server thread starts listening; the 100th failure is rethrown.
                if (tries == 100) throw e;
                Thread.sleep(50);
            }
        }
    }
}
