package tr.edu.elnotra.mamdpsim.model;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * <p>This class models the world. It
 * takes the model description and
 * agent actions as parameters, and
 * produces the new state of the world,
 * agents' new observations and immediate rewards.
 * </p>
 */
public class WorldModel {

	/** current state of the world */
	public int currentState;
	private double totalReward;
	private String fileName;
	private boolean writeLog;
	private int totalActionCount;
	private int[] currentObservations;

	public int agentCount;
	public double discount;
	public String values;

	/** names of the states in this world */
	public String[] states;
	public double[] startStates;

	/** names of possible actions for all agents
	 * (for n agents, action[n][] contains all possible actions
	 * of agent n */
	public String[][] actions;

	/** list of all possible observations for all agents.
	 * same with the action array */
	public String[][] observations;

	/** contains transition probabilities for current state(i),
	 *  next state(j) and action combination(k). */
	public double[][][] T;

	/** contains observation probabilities for state (i), action combination(j),
	 * agent (k) and observation (m). */
	public double[][][][] O;

	/** contains rewards R(i,j) for an action combination(j) at
	 * state (i)
	 */
	double[][] R;

	/**
	 * Constructor.
	 *
	 * @param _fileName	File name containing model informations in our defined language
	 * @param _writeLog	If true, prints model informations (discount-states-actions) on screen
	 * @param _currentState	Initial state of the world
	 */
	public WorldModel(String _fileName, boolean _writeLog, int _currentState){
		fileName = _fileName;
		writeLog = _writeLog;
		currentState = _currentState;
	}

	/**
	 * <p>Computes new state and new reward according to
	 * model data and current state
	 * </p>
	 * @param time current time
	 * @param combinedAction coded combined action pointing
	 * the joint action of the agents
	 * @return True, if execution of the action is successful.
	 */

	public boolean processAction(int time, String combinedAction ) {
		/* find integer action */
		int combinedActionIndex=Integer.parseInt(combinedAction);

		//if action is not valid, return false
		if(combinedActionIndex<0 || combinedActionIndex>=totalActionCount){
			return false;
		}

		//update reward
		totalReward+=R[currentState][combinedActionIndex]*Math.pow(discount,(time-1));

		//calculate next state
		double prob=Math.random();
		double totalProb=0;
		for (int i=0;i<states.length;i++){
			if(prob>totalProb && prob<totalProb+T[currentState][i][combinedActionIndex]){
				currentState=i;
				i=states.length-1;
			}
			totalProb+=T[currentState][i][combinedActionIndex];
		}

		//calculate observations
		for(int i=0;i<agentCount;i++){
			totalProb=0;
			prob=Math.random();
			for(int j=0;j<observations[i].length;j++){
				if(prob>totalProb && prob<totalProb+O[currentState][combinedActionIndex][i][j]){
					currentObservations[i]=j;
					j=observations[i].length-1;
				}
				totalProb+=O[currentState][combinedActionIndex][i][j];
			}
		}

		return true;
	}

	/**
	 * Read model informations from file.
	 *
	 * @throws IOException if the model file cannot be read
	 */

	public void readModel() throws IOException {

		FileInputStream fStream = new FileInputStream(fileName);
		DataInputStream inFile = new DataInputStream (fStream);
		while (inFile.available() != 0) {
			String aLine = inFile.readLine();
			if (aLine != null && !aLine.trim().equals("")) {
				StringTokenizer st = new StringTokenizer(aLine ," ");
				String firstToken = st.nextToken();
				if (firstToken.equalsIgnoreCase("discount:")) {
					parseDiscountRate(st);
				}
				else if (firstToken.equalsIgnoreCase("agents:")) {
					parseAgentCount(st);
				}
				else if (firstToken.equalsIgnoreCase("states:")){
					parseStates(st);
				}

				else if (firstToken.equalsIgnoreCase("start:")){
					parseStartStates(st);
				}

				else if (firstToken.equalsIgnoreCase("actions:")){
					parseActions(aLine);
				}

				else if (firstToken.equalsIgnoreCase("observations:")){
					parseObservations(aLine);
				}

				else if (firstToken.equalsIgnoreCase("T:")){
					parseTransitions(st,inFile);

				}
				else if (firstToken.equalsIgnoreCase("O:")){
					parseObservationProbs(st,inFile);
				}

				else if (firstToken.equalsIgnoreCase("R:")){
					parseReward(st);
				}
			}


		}
		inFile.close();

		if(writeLog){
			System.out.println("Discount rate :" + discount);
			System.out.print("States: ");
			for(int i=0;i< states.length;i++)
				System.out.print(states[i] +" ");
			System.out.println();



			System.out.print("Actions: ");
			for(int i=0;i<actions.length;i++)
			{
				for(int j=0; j<actions[i].length; j++)
					System.out.print(actions[i][j]+ " ");
				System.out.println();
			}
			System.out.println();
		}
	}

	/**
	 * Reads one probability per state, in the order the states were declared.
	 */
	private void parseStartStates(StringTokenizer st){
		startStates=new double[states.length];
		for(int i=0;i<states.length;i++){
			startStates[i]=Double.parseDouble(st.nextToken());
		}
	}

	private void parseObservations(String aLine){
		// Drops the keyword. The remainder is split on commas, one group per agent in agent order.
		aLine=aLine.substring(aLine.indexOf(" "));
		StringTokenizer st=new StringTokenizer(aLine,",");
		observations=new String[agentCount][st.countTokens()];
		int agentIndex=0;
		while (st.hasMoreTokens()) {
			String oneAgentObservations=st.nextToken();
			StringTokenizer stObservation=new StringTokenizer(oneAgentObservations," ");
			int observationIndex=0;
			observations[agentIndex]=new String[stObservation.countTokens()];
			while(stObservation.hasMoreTokens()){
				observations[agentIndex][observationIndex]=stObservation.nextToken();
				observationIndex++;
			}
			agentIndex++;
		}
		currentObservations=new int[agentCount];
		int maxObservations=0;
		for(agentIndex=0;agentIndex<agentCount;agentIndex++){
			if(observations[agentIndex].length>maxObservations)
				maxObservations=observations[agentIndex].length;
		}
		// The last dimension is sized to the largest observation list. Agents with fewer
		// observations leave their trailing cells unused at zero.
		O=new double[states.length][totalActionCount][agentCount][maxObservations];
	}

	private void parseActions(String aLine){
		aLine=aLine.substring(aLine.indexOf(" "));
		StringTokenizer st=new StringTokenizer(aLine,",");
		actions=new String[agentCount][st.countTokens()];
		int agentIndex=0;
		// Starts as the product identity, so the total ends as the product of each agent's action
		// count.
		totalActionCount=1;
		while (st.hasMoreTokens()) {
			String oneAgentActions=st.nextToken();
			StringTokenizer stAction=new StringTokenizer(oneAgentActions," ");
			int actionIndex=0;
			actions[agentIndex]=new String[stAction.countTokens()];
			totalActionCount*=actions[agentIndex].length;
			while(stAction.hasMoreTokens()){
				actions[agentIndex][actionIndex]=stAction.nextToken();
				actionIndex++;
			}
			agentIndex++;
		}
		T=new double[states.length][states.length][totalActionCount];
		R=new double[states.length][totalActionCount];
	}

	private void parseStates(StringTokenizer st){
		int stateCount=st.countTokens();
		// A single token is read as a state count. The states are then named "0" to "n-1", so a
		// lone state name must be a number.
		if(stateCount==1){
			stateCount=Integer.parseInt(st.nextToken());
			states=new String[stateCount];
			for(int i=0;i<stateCount;i++){
				states[i]=String.valueOf(i);
			}
		}
		else{
			states=new String[st.countTokens()];
			int stateIndex=0;
			while (st.hasMoreTokens()) {
				states[stateIndex]=st.nextToken();
				stateIndex++;
			}
		}
	}

	private void parseDiscountRate(StringTokenizer st){
		discount=Double.parseDouble(st.nextToken());
	}

	/**
	 * Two forms are accepted. "R: * : <state> : <value>" sets the value for every joint action of
	 * that state. The other form is the agent actions followed by state and value.
	 */
	private void parseReward(StringTokenizer st){
		int combinedActionIndex=getCombinedActionIndex(st);
		if(combinedActionIndex==-1){
			st.nextToken();  //take ':'
			int stateIndex=getStateIndex(st.nextToken());
			st.nextToken();  //take ':'
			double reward=Double.parseDouble(st.nextToken());
			for(int actionIndex=0;actionIndex<totalActionCount;actionIndex++){
				R[stateIndex][actionIndex]=reward;
			}
			return;
		}
		//else one combined action index
		int stateIndex=getStateIndex(st.nextToken());
		R[stateIndex][combinedActionIndex]=Double.parseDouble(st.nextToken());
	}

	/**
	 * A "*" action sets one probability for every joint action, reading one observation name per
	 * agent. Otherwise one line per agent follows, holding that agent's probability for each of
	 * its observations. A "*" state sets every state.
	 */
	private void parseObservationProbs(StringTokenizer st, DataInputStream inFile ) throws IOException{
		int combinedActionIndex=getCombinedActionIndex(st);
		String stateName=st.nextToken();
		int stateIndex=0;
		if(!stateName.equals("*")){
			stateIndex=getStateIndex(stateName);
		}
		if(combinedActionIndex==-1){
			String obs[]=new String[agentCount];
			for(int agentIndex=0;agentIndex<agentCount;agentIndex++)
				obs[agentIndex]=st.nextToken();
			double obsProb=Double.parseDouble(st.nextToken());
			for(int sIndex=0;sIndex<states.length;sIndex++)
				if(sIndex==stateIndex || stateName.equals("*"))
					for(int agentIndex=0;agentIndex<agentCount;agentIndex++)
						for(int actionIndex=0;actionIndex<totalActionCount;actionIndex++)
							O[sIndex][actionIndex][agentIndex][getSingleObservationIndex(agentIndex,obs[agentIndex])]=obsProb;
			return;
		}
		//else action index exists
		for(int agentIndex=0;agentIndex<agentCount;agentIndex++){
			String line = inFile.readLine(); //read one line
			StringTokenizer stLine = new StringTokenizer(line);
			for(int j=0;j<observations[agentIndex].length;j++){
				O[stateIndex][combinedActionIndex][agentIndex][j]=Double.parseDouble(stLine.nextToken());
				if(stateName.equals("*")){
					for(int sIndex=1;sIndex<states.length;sIndex++)
						O[sIndex][combinedActionIndex][agentIndex][j]=O[0][combinedActionIndex][agentIndex][j];
				}
			}
		}
	}

	private void parseAgentCount(StringTokenizer st){
		agentCount=Integer.parseInt(st.nextToken());
	}

	private void parseTransitions(StringTokenizer st, DataInputStream inFile ) throws IOException {
		int combinedActionIndex=getCombinedActionIndex(st);
		//next is row data
		//if next statement is true, it means that there is no "i j prob" data in the line, there are states count probabilities for an actionIndex
		if(!st.hasMoreElements()){
			for(int i=0;i<states.length;i++){
				String line = inFile.readLine(); //read one line
				StringTokenizer stLine = new StringTokenizer(line);
				for(int j=0;j<states.length;j++){
					setTransitionProb(i,j,combinedActionIndex,Double.parseDouble(stLine.nextToken()));
				}
			}
		}

		else{
			int state1=Integer.parseInt(st.nextToken());
			int state2=Integer.parseInt(st.nextToken());
			setTransitionProb(state1,state2,combinedActionIndex,Double.parseDouble(st.nextToken()));
		}
	}

	/** Sets the probability for one joint action, or for every joint action when the index is -1 ("*"). */
	private void setTransitionProb(int state1, int state2, int combinedActionIndex, double prob){
		for(int actionIndex=0;actionIndex<totalActionCount;actionIndex++)
			if(actionIndex==combinedActionIndex || combinedActionIndex==-1)
				T[state1][state2][actionIndex]=prob;
	}

	/**
	 * Encodes the agents' action names as one mixed-radix number, with agent 0 the most
	 * significant digit. For two agents with 2 and 3 actions, the pair (1, 2) gives 1*3 + 2 = 5. A
	 * leading "*" returns -1 and reads no further tokens. getCombinedActionStr reverses this
	 * encoding, so the two must change together.
	 */
	private int getCombinedActionIndex(StringTokenizer st){
		String firstAction=st.nextToken();
		if(firstAction.equals("*"))
			return -1;
		int combinedActionIndex=0;
		for(int index=0;index<agentCount;index++){
			int power=actions[index].length;
			if(index==0)
				combinedActionIndex=getSingleActionIndex(index,firstAction)+power*combinedActionIndex;//first action taken during if control
			else
				combinedActionIndex=getSingleActionIndex(index,st.nextToken())+power*combinedActionIndex;
		}
		return combinedActionIndex;
	}

	/**
	 * Decodes the index from the last agent backwards. Whatever is left after those divisions
	 * becomes agent 0's action. For 2 and 3 actions, index 5 gives 5%3 = 2 and 5/3 = 1.
	 */
	public String getCombinedActionStr(int combinedActionIndex){
		int num=combinedActionIndex;
		int[] actionIndexes=new int[agentCount];
		for(int i=agentCount-1;i>0;i--){
			actionIndexes[i]=num%actions[i].length;
			num=num/actions[i].length;
		}
		actionIndexes[0]=num;
		String actionStr=actions[0][actionIndexes[0]];
		for(int i=1;i<agentCount;i++)
			actionStr+=", "+actions[i][actionIndexes[i]];
		return actionStr;
	}

	private int getSingleActionIndex(int agentIndex,String actionName){
		for(int i=0;i<actions[agentIndex].length;i++)
			if(actions[agentIndex][i].equals(actionName))
				return i;
		return -1;
	}

	private int getStateIndex(String stateName){
		for(int i=0;i<states.length;i++){
			if(states[i].equals(stateName))
				return i;
		}
		return -1;
	}


	public static void main(String[] args) throws IOException {
		WorldModel worldModel = new WorldModel("tr/edu/elnotra/mamdpsim/MaTiger.txt",true, 0);
		worldModel.readModel();
	}

	public double getTotalReward() {
		return totalReward;
	}
    
	/**
	 * Each name is preceded by a space, so a non-empty result starts with a blank.
	 */
	public String getCurrentObservations(){
		String observationStr="";
		for(int i=0;i<agentCount;i++)
			observationStr+=" "+observations[i][currentObservations[i]];
		return observationStr;
	}

    public int getAgentCount() {
        return agentCount;
    }

    public int getStateCount() {
        return states.length;
    }
    
    public int getTotalActionCount(){
    	return totalActionCount;
    }

    /**
     * Expects one observation name per agent, in agent order. Unknown names map to -1.
     */
    public int[] getObservationIndexes(String observationList){
    	int[] obsIndex=new int[agentCount];
    	StringTokenizer st=new StringTokenizer(observationList);
    	int index=0;
    	while(st.hasMoreTokens()){
    		obsIndex[index]=getSingleObservationIndex(index, st.nextToken());
    		index++;
    	}
    	return obsIndex;
    }
    
    private int getSingleObservationIndex(int agentIndex,String observationName){
    	for(int i=0;i<observations[agentIndex].length;i++)
			if(observations[agentIndex][i].equals(observationName))
				return i;
		return -1;
    }
}
