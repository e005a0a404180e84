/*
 * Runs a three-screen Swing wizard that writes a text model for two agents moving on a grid, one
 * section at a time, into a single file. The first screen supplies the file name, the grid size,
 * the discount and a value kind, and opens the shared writer and parser. On the second screen the
 * user drags "A" and "O" labels onto the grid and marks cells on a small observation grid; this
 * yields the start state, the actions and the observation strings. The third screen takes five
 * move probabilities, then the transition, observation and reward lines are written and the
 * program exits. After each section the writer is flushed and m_parser.parse() is called, so the
 * buttons must be used in screen order.
 */
package tr.edu.elnotra.mamdpsim.test.grid;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** This class generates the input file for the grid puzzle domain. */
public class GridPuzzleGenerator {

	private Canvas m_canvas;
	private String file_name;
	/**
	 * Opened in processScreenOne and shared by every section writer; each section flushes it
	 * before calling m_parser.parse().
	 */
	private BufferedWriter m_log_writer;
	private GridInputFileParser m_parser;
	
	/**
	 * Both hold the entered count plus one, so rows - 1 and cols - 1 give the entered grid size.
	 */
	private int rows;
	private int cols;

	/**
	 * State numbering in getStateBoard, getStateValue and setStart encodes exactly two agent
	 * positions.
	 */
	private int m_agents = 2;
	private int m_states = 1;
	private String[] m_acs;
	private String[] m_obs;
	/**
	 * A 3x3 table of "y"/"n" flags for the cells around an agent, filled from the observation grid
	 * by createObservations and then reused by getObsValue for every state.
	 */
	private String[][] visible_obs;
	/**
	 * Filled from the third screen in field order: [0] correct, [1] perpendicular left, [2]
	 * perpendicular right, [3] opposite, [4] stay. The move methods use the same indexes.
	 */
	private double[] t_prob;

	/**
	 * Used only in the sum tolerance of processScreenThree: 10 * 5 = 50.
	 */
	public static final int DECIMALS = 5;

	public int getRows() {
		return rows;	
	}
	
	public int getCols() {
		return cols;	
	}
	
	/**
	 * Counts one state per ordered pair of agent cells. For example, an entered 3x3 grid gives
	 * rows = cols = 4, so (3 * 3)^2 = 81 states.
	 */
	private void setStates() {
		
		// populate states
		m_states = (int) Math.pow((getRows() - 1) * (getCols() - 1), 2);
		
		try {
			m_log_writer.write("States: " + m_states);
			m_log_writer.newLine();
			m_log_writer.flush();
			m_parser.parse();
		} catch (IOException ioe) {
			System.out.println(ioe);
		}
	}

	/**
	 * The order of the split array is the action index: getNewPos treats 0 as up, 1 as down, 2 as
	 * left, 3 as right and 4 as stay.
	 */
	private void createActions() {
		String acs = "up down left right stay";
		writeParam("Actions: ", acs);
		m_acs = acs.split("\\s");
	}

	/**
	 * Writes one line that repeats the values once per agent. With two agents and "Actions: " it
	 * writes "Actions: up down left right stay, up down left right stay".
	 */
	private void writeParam(String header, String values) {
		
		try {
			m_log_writer.newLine();
			
		// write the values once for each agent on one line, the agents' groups separated by commas
		for (int i = 0; i < m_agents; i++) {
			m_log_writer.write(header + values);
			// After the first agent the header is replaced by ", ", so only the first group
			// carries the label.
			header = ", ";
		}
			m_log_writer.newLine();
			m_log_writer.flush();
			m_parser.parse();
		} catch (IOException ioe) {System.out.println(ioe);}
	}
	
	/**
	 * Builds the set of possible observation strings. It first marks which neighbour positions are
	 * visible, then evaluates each interior cell of the placement grid.
	 */
	private void createObservations() {
		visible_obs = new String[][] {{"y", "y", "y"}, {"y", "y", "y"}, {"y", "y", "y"}};
		// check which grid emits observations
		
		for (int i = 1; i < 4; i++) {
			for (int j = 1; j < 4; j++) {
				if (((Grid)getCanvas().getScreen(3)).getData()[i][j] != 2) {// set invisible if (i,j) is not marked as observed
						// NOTE: visible_obs is indexed from 0 to 2, the observation grid cells from 1 to 3
						visible_obs[i-1][j-1] = "n";
				}
				
			}
		}
		
		// The Vector keeps each distinct string once, in order of first appearance, so res holds
		// no duplicates.
		Vector obs = new Vector();
		String res = "";
		// gets observation values based on what surrounds the cell
		for (int r = 1; r < ((Grid)getCanvas().getScreen(2)).getData().length - 1; r++) {
			for (int c = 1; c < ((Grid)getCanvas().getScreen(2)).getData()[r].length - 1; c++) {
				// get observation value
				String value = getObsValue(r, c, visible_obs);
				
				if (!obs.contains(value)) {
					obs.addElement(value);
					res += value + " ";
				}
			}
		}		
		writeParam("Observations: ", res);
		// res ends with a space; String.split drops the trailing empty string, so m_obs holds only
		// the real values.
		m_obs = res.split("\\s");
	}

	/**
	 * Takes x and y as bordered grid coordinates, which must lie between 1 and length - 2 so all
	 * eight neighbours are in range. It builds a 9-character string row by row over the 3x3 block
	 * around (x, y). A neighbour holding -1 gives "n"; any other neighbour gives its visibility
	 * flag from v.
	 */
	private String getObsValue(int x, int y, String[][] v) {
		
		String temp_value = "";
		
		for (int i = x - 1; i <= x + 1; i++) {
			for (int j = y - 1; j <= y + 1; j++) {
				if (((Grid)getCanvas().getScreen(2)).getData()[i][j] != -1) {
					// The offsets i - x + 1 and j - y + 1 map the neighbour range -1..1 onto the
					// table indexes 0..2.
					temp_value += v[i - x + 1][j - y + 1];
				}
				else {
					temp_value += "n";
				}				
			}
		}			
		return temp_value;
	}
	
	/**
	 * Writes one line per state with "*" for the joint action. Each agent's observation depends
	 * only on its own cell, so the pair of strings has probability 1.0.
	 */
	private void setObsrvProbs() {
		try {
			m_log_writer.newLine();			
			// Observation probabilities depend on the locations of each of the agents and what they can see -- not the actions they do
			for (int s1 = 0; s1 < m_states; s1++) {					
				// getStateBoard gives the positions of both agents for this state
				m_log_writer.write("O: * " + s1 + " " + getObservationSet(getStateBoard(s1)) + " 1.0\r\n");
			}
			m_log_writer.flush();
			m_parser.parse();
		} catch (IOException ioe) {System.out.println(ioe);
		}
	}
	
	/**
	 * Visits every state and every ordered pair of the five actions, 81 * 25 = 2025 combinations
	 * for an entered 3x3 grid. Each combination can write up to 25 T lines.
	 */
	private void setTransProbs() {
		try {
			m_log_writer.newLine();
			double[][] p1_res;
			double[][] p2_res;
			
			for (int s1 = 0; s1 < m_states; s1++) {
				for (int a1 = 0; a1 < m_acs.length; a1++) {
					for (int a2 = 0; a2 < m_acs.length; a2++) {
						
						int[] position = getStateBoard(s1);
		
						p1_res = getNewPos(position[0], position[1], a1); // 1st agent position array
						p2_res = getNewPos(position[2], position[3], a2); // 2nd agent position array

						writeProbs(p1_res, p2_res, a1, a2, s1);
					}
				}
			}
			m_log_writer.flush();
			m_parser.parse();
		} catch (IOException ioe) {System.out.println(ioe);}
	}

	/**
	 * Pairs every outcome of agent one that has a nonzero probability with every such outcome of
	 * agent two. The joint probability is the product, trimmed by updatePrecision, and the target
	 * state is the re-encoded pair of cells.
	 */
	private void writeProbs(double[][] ag1, double[][] ag2, int a1, int a2, int state) {
		// write to file
		for (int i = 0; i < ag1[0].length; i++) {
			if (ag1[0][i] != 0) {
				for (int j = 0; j < ag2[0].length; j++) {
					if (ag2[0][j] != 0) {
						// Rows 1 and 2 of each outcome column hold the new row and column; they
						// are cast back to int to form the four-coordinate position.
						int end_state[] = {(int)ag1[1][i], (int)ag1[2][i], (int)ag2[1][j], (int)ag2[2][j]};						
						
						try {
						m_log_writer.write("T: " + m_acs[a1] + " " + m_acs[a2] + " " + state + " " + getStateValue(end_state) + " " + updatePrecision(ag1[0][i], ag2[0][j]) + "\r\n");								
						} catch (IOException ioe) {System.out.println(ioe);}
					}
				}
			}
		}
	}

	/**
	 * Returns five outcome columns for one agent. Each column index equals the t_prob entry it
	 * draws from, so the arguments passed to move decide which physical direction counts as
	 * correct, perpendicular or opposite for the requested action.
	 */
	private double[][] getNewPos(int x, int y, int act) {
		
		// res[0][col] = probability of each outcome
		// res[1][col] = new x value for that outcome
		// res[2][col] = new y value for that outcome
		// blocked moves add their probability to res[0][4]
		
		double res[][] = new double[3][5];	
			
		switch (act){
		
			// move up 
			case  0:
				// Moving up: up is correct (0), left is perpendicular left (1), right is
				// perpendicular right (2) and down is opposite (3).
				move(res, x, y, 0, 1, 2, 3, 4);
				break;
				
			// move down	
			case 1: 
				// Moving down swaps the sides. Right gets perpendicular left (1), left gets
				// perpendicular right (2), and up is opposite (3).
				move(res, x, y, 3, 2, 1, 0, 4);
				break;
							
			// move left 
			case 2:
				move(res, x, y, 2, 0, 3, 1, 4);
				break;
				
			// move right
			case 3:
				move(res, x, y, 1, 3, 0, 2, 4);
				break;
				
			// stay
			case 4:
				// The stay action reuses move only to fill the coordinates; column 0 then gets
				// certainty at (x, y), and every other probability is zeroed so writeProbs skips
				// them.
				move(res, x, y, 1, 2, 3, 4, 0);
				res[0][0] = 1.0; // change stay to 1.0 = maximum probability
				for (int i = 1; i < res[0].length; i++) {
					res[0][i] = 0.0; // change other options to 0.0 = minimum probability
				}
				break;	
		}
		return res;
	}
	
	/**
	 * stay must run last. Each blocked move adds its share into temp[0][4] first, and stay then
	 * adds t_prob[col] with += and sets that column's coordinates.
	 */
	private void move(double[][] temp, int x, int y, int up, int left, int  right, int down, int stay) {
		moveUp(temp, x, y, up);
		moveLeft(temp, x, y, left);
		moveRight(temp, x, y, right);
		moveDown(temp, x, y, down);
		stay(temp, x, y, stay);
	}
	
	/**
	 * All four move helpers follow one pattern. They write the target coordinates even when the
	 * move is blocked, but they leave the probability at 0 so writeProbs skips the outcome. A
	 * blocked share moves to column 4. For example, with 0.8/0.1/0.1/0/0 and up and left both
	 * blocked, column 4 ends with 0.8 + 0.1 = 0.9.
	 */
	private void moveUp(double[][] temp, int x, int y, int col) {
		temp[1][col] = x - 1;
		temp[2][col] = y;
		if (movePossible(x - 1, y)) { 
			// store state attained if possible and change the probability		
			temp[0][col] = t_prob[col];			
		}
		else {
			// adds probability back to stay action
			temp[0][4] += t_prob[col];
		}		
	}

	private void moveLeft(double[][] temp, int x, int y, int col) {
		temp[1][col] = x;
		temp[2][col] = y - 1;
		if (movePossible(x, y - 1)) { 
			// store state attained if possible and change the probability		
			temp[0][col] = t_prob[col];			
		}
		else {
			// adds probability back to stay action
			temp[0][4] += t_prob[col];
		}		
	}
	
	private void moveRight(double[][] temp, int x, int y, int col) {
		temp[1][col] = x;
		temp[2][col] = y + 1;
		if (movePossible(x, y + 1)) { 
			// store state attained if possible and change the probability		
			temp[0][col] = t_prob[col];			
		}
		else {
			// adds probability back to stay action
			temp[0][4] += t_prob[col];
		}		
	}
	
	private void moveDown(double[][] temp, int x, int y, int col) {
		temp[1][col] = x + 1;
		temp[2][col] = y;
		if (movePossible(x + 1, y)) { 
			// store state attained if possible and change the probability		
			temp[0][col] = t_prob[col];
		}
		else {
			// adds probability back to stay action
			temp[0][4] += t_prob[col];
		}
	}
	
	private void stay(double[][] temp, int x, int y, int col) {
		// The += keeps any blocked shares already added by the move helpers.
		temp[0][col] += t_prob[col]; // the extra probabilities added
		temp[1][col] = x;
		temp[2][col] = y;
	}
	
	/**
	 * x and y are zero-based interior coordinates; adding 1 converts them to bordered grid data. A
	 * target cell holding -1, as an "O" obstacle does, blocks the move.
	 */
	private boolean movePossible(int x, int y) {
		// accounts for the border around the grid
		if (((Grid)getCanvas().getScreen(2)).getData()[x + 1][y + 1] != -1) {
			return true;
		}
		return false;
	}	
	
	/**
	 * sqrt(m_states) is the cell count N, and w is the grid data width minus 2. state / N is agent
	 * one's cell and state % N is agent two's; each cell index splits into row (/ w) and column (%
	 * w). With N = 9, w = 3 and state 41: 41 / 9 = 4 gives (1, 1), and 41 % 9 = 5 gives (1, 2).
	 */
	private int[] getStateBoard(int state){

		// returns the state board representation based on the given state number
		int x1 = state / (int)Math.sqrt(m_states) / (((Grid)getCanvas().getScreen(2)).getData()[0].length - 2);
		int y1 = state / (int)Math.sqrt(m_states) % (((Grid)getCanvas().getScreen(2)).getData()[0].length - 2); 
		int x2 = (state % (int)Math.sqrt(m_states)) / (((Grid)getCanvas().getScreen(2)).getData()[0].length - 2);
		int y2 = (state % (int)Math.sqrt(m_states)) % (((Grid)getCanvas().getScreen(2)).getData()[0].length - 2);

		int res[] = {x1, y1, x2, y2};

		return res;
	}

	/**
	 * Inverse of getStateBoard: (x1 * w + y1) * N + x2 * w + y2. For (1, 1, 1, 2) with N = 9 and w
	 * = 3 this gives 36 + 5 = 41.
	 */
	private int getStateValue(int[] pos) {
		// returns the state value based on its position on the board
		return (pos[0] * (int)Math.sqrt(m_states) * (((Grid)getCanvas().getScreen(2)).getData()[0].length - 2)) + (pos[1] * (int)Math.sqrt(m_states)) + (pos[2] * (((Grid)getCanvas().getScreen(2)).getData()[0].length - 2)) + pos[3];
	}

	// returns the observation set value for the given state
	private String getObservationSet(int[] pos) {
		// Adds 1 to each coordinate to turn zero-based interior positions into bordered
		// coordinates for getObsValue.
		return getObsValue(pos[0] + 1, pos[1] + 1, visible_obs) + " " + getObsValue(pos[2] + 1, pos[3] + 1, visible_obs);
	}

	/** This method truncates the product of the two values to seven characters. */
	private double updatePrecision(double first, double second) {
		// Truncates rather than rounds. toPlainString avoids exponent notation, for example 1.0E-4
		// becomes "0.00010". A product of 0.8 * 0.1 = 0.08000000000000002 is cut to "0.08000",
		// giving 0.08.
		String temp = new BigDecimal(Double.toString(first * second)).toPlainString();
		
		// Short results such as "1.0" are padded to "1.00000", so substring(0, 7) cannot go out of
		// range.
		if (temp.length() < 7) {
			for (int i = temp.length(); i < 7; i++) {
				temp += "0";
			}			
		}
		return Double.parseDouble(temp.substring(0, 7));
	}

	private void setRwrdProb() {
		try {
			m_log_writer.newLine();
			// reward the states where both agents are on the same cell
			for (int i = 0; i < m_states; i++) {
				// A shared cell c encodes as c * N + c = c * (N + 1). With N = 9 the rewarded
				// states are 0, 10, 20, ..., 80.
				if (i % ((getRows() - 1) * (getCols() - 1) + 1) == 0) {
					m_log_writer.write("R: * * " + i + " * 1.0\r\n");
				}
			}
			m_log_writer.flush();
			m_parser.parse();
		} catch (IOException e) {
			System.out.println(e);
		}
	}

	// set the starting state
	private void setStart() {
		// Scans the placement grid row by row. The first "A" found becomes agent one, whose cell
		// index is multiplied by N; the second cell index is added to it, matching getStateValue.
		// A start line of m_states values is then written with 1.0 only at that state.
		String start = "Start: ";
		
		// get agent positions on the grid
		int s = 0;
		int agnt = 0;
		
		for (int r = 1; r < ((Grid)getCanvas().getScreen(2)).getData().length - 1; r++) {
			for (int c = 1; c < ((Grid)getCanvas().getScreen(2)).getData()[r].length - 1; c++) {
				if (((Grid)getCanvas().getScreen(2)).getData()[r][c] == 1) {
					agnt++;
					if (agnt == 1) {
						// cell index of the 1st agent, scaled by the number of cells
						s = (((r - 1) * (((Grid)getCanvas().getScreen(2)).getData()[r].length - 2)) + (c - 1)) * (int)Math.sqrt(m_states);
					}
					else {
						// adding the cell index of the 2nd agent
						s += (r - 1) * (((Grid)getCanvas().getScreen(2)).getData()[r].length - 2) + (c - 1);
						
					}
				}
			}
		}
	
		for (int i = 0; i < m_states; i++) {
			if (i == s) {
				start += "1.0 ";
			}
			else {
				start += "0.0 ";
			}
		}
		
		try {
				m_log_writer.write(start);
				m_log_writer.newLine();
				m_log_writer.flush();
		} catch (IOException e) {System.out.println(e);}
	}


	/**
	 * The constructor already builds the frame and the first screen. start() runs Canvas.run on a
	 * new thread, which only repaints the frame once.
	 */
	public static void main(String[] args) {
		GridPuzzleGenerator pg = new GridPuzzleGenerator();
		pg.getCanvas().start();
	}

	/**
	 * Private: instances are created only through main, and the Canvas gets this generator so its
	 * buttons can call back into the section writers.
	 */
	private GridPuzzleGenerator() {
		m_canvas = new Canvas(this);
	}

	private Canvas getCanvas() {
		return m_canvas;
	}
	
	public GridInputFileParser getParser() {
		return m_parser;
	}

	/**
	 * Reads the first screen's components as label/field pairs at even/odd indexes: File 0/1, Rows
	 * 2/3, Cols 4/5, Discount 6/7, Values 8/9. Any empty field returns false. A malformed value,
	 * such as a non-numeric row count, ends the process through System.exit(1).
	 */
	private boolean processScreenOne() {

		String label = "";

		Component[] components = getCanvas().getScreen(1).getComponents();
		
		try {
			// The bound length - 2 stops at index 8, which excludes the trailing "Generate Grid"
			// button.
			for (int i = 0; i < (components.length - 2); i = i + 2) {
				try {
					label = ((JLabel)components[i]).getText();
					
					if (label.equals("File: ")) {
						
						file_name = ((JTextField)components[i+1]).getText();
		
						// check to make sure it's not empty
						if (!file_name.equals("")) {
							
							File file = new File(file_name);
		
							// create writer --> writes to file, closing the one of an earlier try
							if (m_log_writer != null)
								m_log_writer.close();
							// Each successful try reopens the file with FileWriter and overwrites
							// it, so a retry starts the model from the top.
							m_log_writer = new BufferedWriter(new FileWriter(file));
		
							// write filename to top of file
							m_log_writer.write("# File: " + file_name);
							m_log_writer.newLine();
							m_log_writer.write("# Created on: " + Calendar.getInstance().getTime());
							m_log_writer.newLine();
		
							// write agents to file
							m_log_writer.newLine();
							m_log_writer.write("Agents: " + m_agents);
							m_log_writer.newLine();
						}
						else {
							return false;
						}
					}
					else if (label.equals("Values: ")) {
						if (!((JComboBox)components[i+1]).getSelectedItem().equals(" -- ")) {
							m_log_writer.write(label + ((JComboBox)components[i+1]).getSelectedItem());
							m_log_writer.newLine();
						}
						else {
							return false;
						}
					}
					else {
						if (!((JTextField)components[i+1]).getText().equals("")) {
							if (label.equals("Rows: ")) {
								// The fixed indexes 3 and 5 rely on the row and column fields
								// being the second and third fields added by createScreen1.
								rows = Integer.parseInt(((JTextField)components[3]).getText()) + 1;
							}
							else if (label.equals("Cols: ")) {
								cols = Integer.parseInt(((JTextField)components[5]).getText()) + 1;
							}
							else {
								// Only "Discount: " reaches this branch and is copied to the file
								// as entered.
								m_log_writer.write(label + ((JTextField)components[i+1]).getText());
								m_log_writer.newLine();
							}
						}
						else {
							return false;
						}
					}		
				} catch (Exception e) {
					System.out.println(e + " in " + label);
					System.out.println("Data not formatted properly in screen 1");
					System.exit(1);
				}
			}
	
			// Flushes the header, agent, discount and value lines before the parser is created
			// over the same file name.
			m_log_writer.flush();
	
			// intialize parser
			m_parser = new GridInputFileParser(file_name);
			return true;
		}
		catch (IOException e) {System.out.println(e);
			System.exit(1);
		}
		return true;
	}
	
	/**
	 * Accepts the placement only if the grid holds exactly m_agents cells marked 1 and the
	 * observation grid holds at least one cell marked 2.
	 */
	private boolean processScreenTwo() {
		
		int temp_agents = 0;
		for (int i = 0; i < ((Grid)getCanvas().getScreen(2)).getData().length; i++) {
			for (int j = 0; j < ((Grid)getCanvas().getScreen(2)).getData()[i].length; j++) {
				if (((Grid)getCanvas().getScreen(2)).getData()[i][j] == 1) {
					temp_agents++;
				}
			}
		}	
		
		if (temp_agents != m_agents) {
			System.out.println("Incorrect Number of Agents");
			return false;
		}
		
		int temp_obs = 0;
		for (int i = 0; i < ((Grid)getCanvas().getScreen(3)).getData().length; i++) {
			for (int j = 0; j < ((Grid)getCanvas().getScreen(3)).getData()[i].length; j++) {
				if (((Grid)getCanvas().getScreen(3)).getData()[i][j] == 2) {
					temp_obs++;
				}
			}
		}	

		if (temp_obs < 1) {
			System.out.println("At least one cell surrounding the agent's location must be observed");
			return false;
		}
		return true;
	}

	/**
	 * Reads components 2, 4, ..., 10 of the third screen into t_prob[0..4], because component 0 is
	 * the title and each field follows its label. The sum must lie strictly between 0.98 and 1.02:
	 * total 0.99 gives (int)(0.01 * 50) = 0 and is accepted, while 0.97 gives 1 and is rejected.
	 */
	private boolean processScreenThree() {
		// check that the transition probabilities sum to 1.0

		t_prob = new double[5];
		double total = 0;

		Component[] components = getCanvas().getScreen(4).getComponents();

		for (int i = 2; i < components.length; i = i + 2) {
			try {
				
				t_prob[i/2 - 1] = Double.parseDouble(((JTextField)components[i]).getText());
				total += t_prob[i/2 - 1];
			}
			catch (Exception e) {
				System.out.println(e + "\r\nImproper Transitional Values Entered");
				return false;
			}
		}
		
		if ((int)((1.0 - total) * 10 * DECIMALS) != 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Owns the frame and the three screens, and serves as the listener for every button, draggable
	 * label and the observation grid. Each button calls one step of the generator and then swaps
	 * in the next screen.
	 */
	static class Canvas extends Thread implements ActionListener, MouseListener, MouseMotionListener {

		private JFrame m_frame;
		private JPanel m_screen1;
		private JPanel m_screen3;
		private Grid obs_grid;
		private Grid m_screen2;
		/**
		 * x_off and y_off hold the press point inside the dragged label; x_start and y_start hold
		 * the label's position when it was pressed.
		 */
		int x_off;
		int y_off;
		int x_start;
		int y_start;
		/**
		 * Counts the agents still to be placed. It starts at m_agents, falls by one per "A"
		 * dropped on a cell and rises by one when a placed "A" leaves its cell.
		 */
		int agents;

		/**
		 * Positions of the "A" and "O" template labels. Both share one x, which mousePressed uses
		 * to recognise a template.
		 */
		Point a_cord;
		Point o_cord;

		String label_text;

		final GridPuzzleGenerator puzzle;

		/**
		 * Dispatches on the button text. Each branch first validates its screen, then calls the
		 * generator's section writers in the order the file needs: States; then Start, Actions,
		 * Observations; then T, O and R lines.
		 */
		public void actionPerformed(ActionEvent e) {

			if (e.getActionCommand().equals("Generate Grid")) { 

				if (puzzle.processScreenOne()) {
					puzzle.setStates();	// process screen 1
					// create screen 2
					createScreen2();

					m_frame.getContentPane().remove(m_screen1);
					m_screen2.setOpaque(false);
					m_frame.getContentPane().add(m_screen2);
					m_frame.pack();
					m_frame.getContentPane().add(obs_grid);
					m_frame.validate();
				}
				else {
					System.out.println("Insufficient Data or Incorrect Data Format.\r\nPlease remember to enter the entire URL in the filename field");
				}
			}
			
			else if (e.getActionCommand().equals("Process Grid")) { // process screen 2
				if (puzzle.processScreenTwo()) {
					puzzle.setStart();
					puzzle.createActions();
					puzzle.createObservations();
					
					// generate screen 3
					createScreen3();
					m_frame.getContentPane().remove(m_screen2);
					m_frame.getContentPane().remove(obs_grid);
					m_frame.getContentPane().add(m_screen3);
					m_frame.pack();
				}
			}
			else if (e.getActionCommand().equals("Finish and Exit")) {
				
				if (puzzle.processScreenThree()) {
					// create all right values
					puzzle.setTransProbs();
					puzzle.setObsrvProbs();

					puzzle.setRwrdProb();
					
					System.exit(0);
				}
			
			}
		} // end of action performed

		
		/**
		 * Forwards clicks that fall inside obs_grid to its fillObs and repaints.
		 */
		public void mouseClicked(MouseEvent e) {
			if (obs_grid.containsPoint(e.getX(), e.getY())) {
				obs_grid.fillObs(e.getX(), e.getY());

				m_frame.repaint();
			}
		}

		public void mouseEntered(MouseEvent e) {}
		public void mouseExited(MouseEvent e) {}

		/**
		 * Ignores presses on obs_grid, whose clicks go to mouseClicked. For a label it records the
		 * grab offset, the text and the start position.
		 */
		public void mousePressed(MouseEvent e) {
			JComponent c = (JComponent)e.getSource();
			// component pressed is obs_grid, then return
			if (c == obs_grid) {
				return;
			}
			
			x_off = e.getX();
			y_off = e.getY();

			label_text = ((JLabel)e.getComponent()).getText();
			x_start = c.getX();
			y_start = c.getY();

			// if a template label is pressed, put a new copy in its place
			if (x_start == (int)a_cord.getX() && (y_start == (int)a_cord.getY() || y_start == (int)o_cord.getY())) {
				insertLabel(label_text, m_screen2, new Point(x_start, y_start), 44);
			}
		}

		/**
		 * Settles a dropped label. It removes labels that leave the grid, re-centres those dropped
		 * on their own cell, and returns labels dropped on an occupied cell. It rejects a new "A"
		 * when no agents are left; otherwise it moves the label and updates the grid data and the
		 * agent count.
		 */
		public void mouseReleased(MouseEvent e) {
			JComponent c = (JComponent)e.getSource();
			if (c == obs_grid) {
				return;
			}	
			
			// component is not on the grid area, then delete it
			if (!m_screen2.contains(c)) {

				if (m_screen2.containsPoint(x_start, y_start)) {
					// Pixel positions map to cells by dividing by 100, with the row taken from y
					// and the column from x.
					m_screen2.getData()[y_start/100][x_start/100] = 0;
					if (label_text.equals("A"))
						agents++;
				}
				m_screen2.remove(c);
				m_frame.repaint();	
			}
			// if original position was same as new position, just re-center it
			else if (x_start/100 == c.getX()/100 && y_start/100 == c.getY()/100) {
				center(c);
			}

			// if area already occupied, discard the moved label
			else if ((m_screen2.getData()[c.getY()/100][c.getX()/100] != 0)) {
				// replace removed component
				if (m_screen2.containsPoint(x_start, y_start)) {
					insertLabel(label_text, m_screen2, new Point(x_start, y_start), 44);
				}
				m_screen2.remove(c);
				m_frame.repaint();
			}
			// if no agents are left to place, discard the new agent
			else if (label_text.equals("A") && agents == 0 && !m_screen2.containsPoint(x_start, y_start)) {
				System.out.println("Cannot add agent... exceeds agent limit");
				if (m_screen2.containsPoint(x_start, y_start)) {
					insertLabel(label_text, m_screen2, new Point(x_start, y_start), 44);
				}
				m_screen2.remove(c);
				m_frame.repaint();
			}
			else {
				// Clearing the old cell before marking the new one keeps the count right when a
				// placed "A" moves: +1 then -1 leaves agents unchanged.
				center(c);				
				
				if (m_screen2.containsPoint(x_start, y_start)) {
					m_screen2.getData()[y_start/100][x_start/100] = 0;
					if (label_text.equals("A"))
						agents++;
				}
				if (label_text.equals("A")) {
					// "A" marks the cell 1, which processScreenTwo and setStart look for; "O"
					// marks -1, which blocks moves and reads as "n" in observations.
					m_screen2.getData()[c.getY()/100][c.getX()/100] = 1;
					agents--;
				}
				else if (label_text.equals("O")) {
					m_screen2.getData()[c.getY()/100][c.getX()/100] = -1;
				}
			}
		}


		public void mouseDragged(MouseEvent e) {
			JComponent c = (JComponent)e.getSource();

			// Event coordinates are relative to the label, so shifting by e.getX() - x_off keeps
			// the grabbed point under the cursor.
			c.setBounds(c.getX() + e.getX() - x_off, c.getY() + e.getY() - y_off, c.getPreferredSize().width, c.getPreferredSize().height);
		}

		public void mouseMoved(MouseEvent e) {}

		private void center(JComponent c) {
			// Snaps the label to the middle of its 100-pixel cell. With x = 237 and a width of 30:
			// 237 - 37 + 50 - 15 = 235.
			int x =  c.getX() - (c.getX() % 100) + 50 - (c.getPreferredSize().width/2);
			int y =  c.getY() - (c.getY() % 100) + 50 - (c.getPreferredSize().height/2);

			c.setBounds(x, y, c.getPreferredSize().width, c.getPreferredSize().height);
		}


		/**
		 * Uses the generator's agent count for the placement limit and builds the first screen
		 * immediately; a HeadlessException while creating the frame is ignored.
		 */
		private Canvas(GridPuzzleGenerator generator) {
			
			puzzle = generator;
			x_off = 0;
			y_off = 0;
			x_start = 0;
			y_start = 0;
			
			try {
				JFrame.setDefaultLookAndFeelDecorated(true);
				m_frame = new JFrame("Grid Puzzle Generator");
				m_frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				m_frame.setVisible(true);
			} catch (HeadlessException e) {}
			
			agents = generator.m_agents;
			
			createScreen1();
		}

		/**
		 * Places controls at absolute positions, ending a row after each odd title. This gives
		 * three rows: File; Rows and Cols; Discount and Values. The add order fixes the component
		 * indexes that processScreenOne reads.
		 */
		private void createScreen1() {
						
			m_screen1 = new JPanel();
			m_screen1.setLayout(null);
			
			// note: temp refers to the row height, and y_offset refers to the current y offset
			int x_offset = 25;
			int y_offset = 25;
			int x_tot = 0;
			int y_tot = 0;
			String[] titles = { " ", "File: ", "Rows: ", "Cols: ", "Discount: ", "Values: "};
			String[] val = {" -- ", "cost", "reward"};

			for (int i = 1; i < titles.length; i++) {				
				int temp = 0;
				JLabel jl = new JLabel(titles[i]);
				insert(m_screen1, jl, x_offset, y_offset, jl.getPreferredSize().width, jl.getPreferredSize().height);
				x_offset += jl.getPreferredSize().width + 25;
				temp = jl.getPreferredSize().height;
				
				if (titles[i].equals("Values: ")) {
					JComboBox jcb = new JComboBox(val);
					jl.setLabelFor(jcb);
					insert(m_screen1, jcb, x_offset, y_offset, jcb.getPreferredSize().width, jcb.getPreferredSize().height);
					x_offset += jcb.getPreferredSize().width + 25;	
					temp = Math.max(temp, jcb.getPreferredSize().height);
				}		
				else {
					JTextField jtf = new JTextField(7);
					jl.setLabelFor(jtf);
					insert(m_screen1, jtf, x_offset, y_offset, jtf.getPreferredSize().width, jtf.getPreferredSize().height);
					x_offset += jtf.getPreferredSize().width + 25;			
					temp = Math.max(temp, jtf.getPreferredSize().height);					
				}
				// x_tot keeps the widest row so the button can be centred under all rows.
				if (i % 2 == 1) {
					// line is done
					x_tot = Math.max(x_tot, x_offset);
					x_offset = 25;
					y_offset = y_offset + temp + 25;					
				}
			}
			
			y_tot = y_offset;
			 
			JButton b = new JButton("Generate Grid");
			b.addActionListener(this);
			insert(m_screen1, b, (x_tot - b.getPreferredSize().width)/2, y_tot, b.getPreferredSize().width, b.getPreferredSize().height);
			
			// update size to remove extra space
			m_screen1.setPreferredSize(new Dimension(x_tot, y_tot + 25 + b.getPreferredSize().height));
			m_frame.getContentPane().add(m_screen1);
			m_frame.pack();
		}
		
		private void insert(JPanel jp, JComponent jc, int x, int y, int w, int h) {
			jc.setBounds(x, y, w, h);
			jp.add(jc);
		}

		/** Adds a draggable label at the given point and returns the point below and right of it. */
		private Point insertLabel(String text, JPanel jp, Point start, int size) {
			JLabel label = new JLabel(text);
			label.setFont(new Font(label.getFont().getFontName(), label.getFont().getStyle(), size));
			label.addMouseListener(this);
			label.addMouseMotionListener(this);
			label.setBounds((int)start.getX(), (int)start.getY(), label.getPreferredSize().width, label.getPreferredSize().height);
			jp.add(label);
			
			return new Point((int)start.getX() + label.getPreferredSize().width + 25, (int)start.getY() + label.getPreferredSize().height + 25);
		}

		/**
		 * Lays out the placement grid with the "A" template to its right, the "O" template below
		 * it and obs_grid below that. Each insertLabel return point gives the next y and the panel
		 * width.
		 */
		private void createScreen2() {
			m_screen2 = new Grid(100, 0, 0, puzzle.getRows(), puzzle.getCols(), false);
			m_screen2.setLayout(null);

			Point p = new Point((puzzle.getCols() + 1) * 100, 25);
			
			// insert A label
			a_cord = new Point(p);
			p = insertLabel("A", m_screen2, p, 44);
			
			p = new Point((puzzle.getCols() + 1) * 100, (int)p.getY());
			
			// insert O label
			o_cord = new Point(p);
			p = insertLabel("O", m_screen2, p, 44);
	
			// Placed 50 pixels right of the grid's column count times 100, under the "O" template,
			// at a fixed size of 100 by 100 pixels.
			obs_grid = new Grid(25, (puzzle.getCols() * 100) + 50, (int)p.getY(), 4, 4, true);
			obs_grid.setPreferredSize(new Dimension(100, 100));
			obs_grid.setBounds(puzzle.getCols() * 100 + 50, (int)p.getY(), obs_grid.getPreferredSize().width, obs_grid.getPreferredSize().height);
			obs_grid.addMouseListener(this);
			
			JButton b = new JButton("Process Grid");
			b.addActionListener(this);
			insert(m_screen2, b, ((int)p.getX() + 25 - b.getPreferredSize().width) / 2, (puzzle.getRows() + 1) * 100, b.getPreferredSize().width, b.getPreferredSize().height);
			
			m_screen2.setPreferredSize(new Dimension((int)p.getX() + 25, ((puzzle.getRows() + 1) * 100) + b.getPreferredSize().height + 25));
			m_screen2.setBounds(0, 0, m_screen2.getPreferredSize().width, m_screen2.getPreferredSize().height);
		}

		/**
		 * Adds the title first, then each label followed by its field, and the button last. This
		 * puts the five fields at components 2, 4, 6, 8 and 10, which processScreenThree relies
		 * on.
		 */
		private void createScreen3() {
			
			m_screen3 = new JPanel();
			m_screen3.setLayout(null);

			int x_offset = 25;
			int y_offset = 25;
			int x_tot = 0;   
			int y_tot = 0;
			
			String[] titles = { "Correct: ", "Perp. Left: ", "Perp. Right: ", "Opposite: ", "Stay: "};
			
			// big title here
			JLabel l = new JLabel("Distribution of Actions Based on Action Specified ( Probabilities must sum to 1.0 )");
			insert(m_screen3, l, x_offset, y_offset, l.getPreferredSize().width, l.getPreferredSize().height);
			x_offset = 25;
			y_offset += (l.getPreferredSize().height + 25);		
			
			int temp_y = 0;
			for (int i = 0; i < titles.length; i++) {
				
				JLabel jl = new JLabel(titles[i]);
				insert(m_screen3, jl, x_offset, y_offset, jl.getPreferredSize().width, jl.getPreferredSize().height);
				x_offset += jl.getPreferredSize().width + 10;	
				temp_y = Math.max(temp_y, y_offset + (jl.getPreferredSize().height) + 25);	
	
				JTextField jtf = new JTextField(5);
				jl.setLabelFor(jtf);
				insert(m_screen3, jtf, x_offset, y_offset, jtf.getPreferredSize().width, jtf.getPreferredSize().height);
				x_offset += jtf.getPreferredSize().width + 25;
				temp_y = Math.max(temp_y, y_offset + (jtf.getPreferredSize().height) + 25);	
			}
			
			y_offset = temp_y;
			JButton b = new JButton("Finish and Exit");
			b.addActionListener(this);
			insert(m_screen3, b, (x_offset - b.getPreferredSize().width)/2, y_offset, b.getPreferredSize().width, b.getPreferredSize().height);
			
			y_offset += (b.getPreferredSize().height + 25);
			
			m_screen3.setPreferredSize(new Dimension(x_offset, y_offset));
		}
		/**
		 * Maps 1 to the first screen, 2 to the placement grid, 3 to the observation grid and 4 to
		 * the probability screen; any other number yields null.
		 */
		private JPanel getScreen(int i) {
			
			switch (i) {				
			case 1:
				return m_screen1;
			case 2:
				return m_screen2;
			case 3:
				return obs_grid;
			case 4:
				return m_screen3;
			default:
				return null;
			}
		}

		/**
		 * Runs once on the thread started by main and only repaints the frame.
		 */
		public void run() {
			m_frame.repaint();
		}
	}
}
