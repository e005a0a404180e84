/*
 * Runs repeated trials of the socket-driven simulation, each on a fresh GridSimulator with port
 * 5000 and a 100-step limit, then averages total reward and first-meeting step. The base run loop
 * calls drawCurrentState between steps; it prints both agents on a square grid and records the
 * earliest time they share a cell.
 */
package tr.edu.elnotra.mamdpsim.simulator;

import java.io.IOException;

public class GridSimulator extends Simulator {
    /**
     * Starts at the step limit, so any meeting within the run lowers it; a run with no meeting
     * keeps the step limit.
     */
    private int firstMeeting = maxTimeStep;

    GridSimulator(int _portNum, int _maxTimeStep) {
        super(_portNum, _maxTimeStep);
    }

    public static void main(String[] args) throws IOException {
        double totalReward=0;
        int totalFirstMeeting=0;
        int trialNumber=50;
        for (int i=0; i<trialNumber; i++) {
            GridSimulator simulator=new GridSimulator(5000, 100);
            simulator.startRunning();
            totalReward += simulator.worldModel.getTotalReward();
            // The run loop increments time before redrawing, so subtracting one gives the step
            // whose action caused the meeting; a run with no meeting prints 99.
            System.out.println("Ilk karsilasma = "+(simulator.firstMeeting-1));
            totalFirstMeeting+=simulator.firstMeeting-1;
        }
        System.out.println("Genel ortalama = "+(totalReward/trialNumber));
        System.out.println("Ilk karsilasma ortalamasi = "+((double) totalFirstMeeting/trialNumber));
        
    }

    @Override
    protected void drawCurrentState() {
        int state=worldModel.currentState;
        System.out.println("**************CURRENT STATE***************");
        // Joint states number h2*h2, with h2 = h*h cells, so 81 states give h2 = 9 and a 3 by 3
        // grid.
        int h2 = (int) Math.sqrt(worldModel.states.length);
        int h = (int) Math.sqrt(h2);
        int agent1 = state / h2; //grid cell of each agent, encoded in the joint state
        // For example, with h2 = 9, state 23 gives agent1 = 2 and agent2 = 5.
        int agent2 = state % h2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < h; x++) {
                // Row-major index, so cell 5 on a 3-wide grid is row 1, column 2.
                int index = y * h + x;
                if (index == agent1 || index == agent2) {                    
                    if (agent1 == agent2) {
                        System.out.print("X");
                        // Later redraws carry a larger time and fail this test, so only the
                        // earliest meeting is kept.
                        if (time<firstMeeting)
                            firstMeeting=time;
                    } else if (index==agent1)
                        System.out.print("1");
                    else if (index==agent2)
                        System.out.print("2");
                } else {
                    System.out.print(".");
                }
            }
            System.out.println();
        }
        System.out.println("******************************************");
    }
}
