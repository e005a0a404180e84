package tr.edu.elnotra.mamdpsim.test.grid;

import java.io.IOException;

import tr.edu.elnotra.mamdpsim.model.WorldModel;

/**
 * Re-reads the grid puzzle file written so far with the simulators' own reader, so a section that
 * the simulators cannot read fails as soon as it is written.
 */
public class GridInputFileParser {

	private String file_name;

	public GridInputFileParser(String file_name) {
		this.file_name = file_name;
	}

	/**
	 * Throws the IOException from readModel, so a file that the simulators cannot read stops the
	 * generator at this section.
	 */
	public void parse() throws IOException {
		// The log stays off: it prints the actions, which are not yet written after the States section.
		new WorldModel(file_name, false, 0).readModel();
	}
}
