package tr.edu.elnotra.mamdpsim.simulator;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import tr.edu.elnotra.mamdpsim.model.WorldModel;

//The simulator receives the actions of the agents over a socket,
//updates the world model accordingly and sends back the current observations.
//It also validates the commands received.
public class Simulator {

    WorldModel worldModel = null;
    protected int portNum;
    protected int maxTimeStep;
    protected int time;
    protected ServerSocket serverSocket = null;
    protected Socket clientSocket = null;
    protected PrintStream os = null;
    protected DataInputStream is = null;

    Simulator(int _portNum, int _maxTimeStep) {
        portNum = _portNum;
        maxTimeStep = _maxTimeStep;
    }

    protected void readModel(String fileName) throws java.io.IOException {
        worldModel = new WorldModel(fileName, true, 0);
        worldModel.readModel();
        // Each trial starts in a state drawn from the model's start distribution.
        double prob = Math.random();
        double totalProb = 0;
        for (int i = 0; i < worldModel.startStates.length; i++) {
            totalProb += worldModel.startStates[i];
            if (prob < totalProb) {
                worldModel.currentState = i;
                break;
            }
        }
    }

    protected boolean runCommand(int time, String command) {//returns true if the command is valid
        return worldModel.processAction(time, command);
    }

    protected void drawCurrentState() {
    }

    public void startRunning() throws java.io.IOException {
        readModel("tr/edu/elnotra/mamdpsim/MaTiger.txt");
        drawCurrentState();
        String line = "";
        //Open a server socket, wait for a client, and setup InputStream and OutputStream
        try {
            serverSocket = new ServerSocket(portNum);
            System.out.println("Server socket bound to port " + portNum);
            clientSocket = serverSocket.accept();
            System.out.println("Server socket is listening");
            os = new PrintStream(clientSocket.getOutputStream());
            is = new DataInputStream(clientSocket.getInputStream());

            // Time counts only accepted commands, so an invalid command is answered with
            // observations but does not use up a step.
            time = 1;
            while (time <= maxTimeStep) {
                //wait for action from the agent
                line = is.readLine();//this is used because it replies as soon as it receives the line terminator
                System.out.println("Received : " + line);
                // This parses the line before the null check below, so a closed connection or a
                // non-numeric line throws here and ends this trial; an index out of range is left
                // to runCommand to refuse.
                int action = Integer.parseInt(line);
                System.out.println("Time : " + time);
                if (line != null) {
                    if (runCommand(time, line)) {
                        System.out.println(" (" + worldModel.getCombinedActionStr(action) + ")");
                        time++;
                    } else {
                        System.out.println("Invalid command: " + line);
                    }
                }
                // A reply is sent after every received line, valid or not, so the client can wait
                // for one line per action it sends.
                os.println(worldModel.getCurrentObservations());
                System.out.println("Observations: " + worldModel.getCurrentObservations());
                System.out.println("Total reward : " + worldModel.getTotalReward());
                drawCurrentState();
            }

        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        } finally {
            try {
                // The streams and sockets are closed in the opposite order to their creation; any
                // of them is still null if binding or accepting failed.
                os.close();
                is.close();
                clientSocket.close();
                serverSocket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    public static void main(String[] args) throws IOException {
        double totalReward=0;
        // Each trial opens a new server socket on the same port and waits for a new client
        // connection.
        for (int i=0; i<50; i++) {
            Simulator simulator=new Simulator(5000, 100);
            simulator.startRunning();        
            totalReward += simulator.worldModel.getTotalReward();
        }
        System.out.println("Genel ortalama = "+(totalReward/50));
        
    }
    }
