package tr.edu.elnotra.mamdpsim.test.grid;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JPanel;

class Grid extends JPanel
{
    // Instance data
    private Point start, end, center;
    /**
     * s is the cell size in pixels, x and y the pixel origin, r and c the row and column limits.
     */
    int s, x, y, r, c;
    int[][] data;

    // Constructor
    protected Grid (int sqr_len, int x_start, int y_start, int r_lim, int c_lim, boolean cent)
    {

        s = sqr_len;
        x = x_start;
        y = y_start;
        r = r_lim;
        c = c_lim;
        // One extra row and column are allocated; makeGrid marks the outer ring -1 and only the
        // inner cells 0.
        data = new int[r+1][c+1];
        makeGrid();
        // The pixel boundary ends at x+c*s and y+r*s, while drawing starts one cell in from the
        // origin.
        setupBoundary(x, y, x+c*s, y+r*s, cent);
    }

    // Set up boundary points and center (if necessary) of grid
    private void setupBoundary (int x1, int y1, int x2, int y2, boolean cent)
    {
        start = new Point (x1, y1);
        end = new Point (x2, y2);
        if (cent) {
            // center stored as integers in terms of cell location in matrix,
            // not in terms of screen pixels
            center = new Point (data.length/2, data[0].length/2);
        } else {
	    center = new Point (-1, -1);
        }
    }

    // Get a component's boundaries to determine whether the component fits in
    // the grid.
    protected boolean contains (JComponent jc)
    {
        // The component must fit entirely inside the boundary, using its preferred size rather
        // than its current size.
        if (jc.getX() >= (int)start.getX() &&
            jc.getX()+jc.getPreferredSize().width <= (int)end.getX() &&
            jc.getY() >= (int)start.getY() &&
            jc.getY()+jc.getPreferredSize().height <= (int)end.getY())
            return true;
        return false;
    }

    protected boolean containsPoint (int x_pos, int y_pos)
    {
        // Edges are inclusive, so a point on the far boundary still counts as inside.
        if (x_pos >= (int)start.getX() &&
            x_pos <= (int)end.getX() &&
            y_pos >= (int)start.getY() &&
            y_pos <= (int)end.getY())
            return true;
        return false;
    }
    protected void fillObs (int x_pos, int y_pos)
    {
        // Converts a pixel position to a matrix cell and toggles it between 0 (free) and 2
        // (obstacle); a border cell at -1 is left as it is.
        if (data[(y_pos-y)/s][(x_pos-x)/s] == 0)
            data[(y_pos-y)/s][(x_pos-x)/s] = 2;
        else if (data[(y_pos-y)/s][(x_pos-x)/s] == 2)
            data[(y_pos-y)/s][(x_pos-x)/s] = 0;
    }

    // Instance method for drawing structure
    private void drawGrid (Graphics g)
    {
        // Draw horizontal lines
        for (int rt=1; rt<=r; rt++)
            g.drawLine (x+s, y+rt*s, x+c*s, y+rt*s);
		
	// Draw Vertical lines
        for (int ct=1; ct<=c; ct++)
            g.drawLine (x+ct*s, y+s, x+ct*s, y+r*s);

	// Fill in any obs
	for (int rt=1; rt<r; rt++)
	    for (int ct=1; ct<c; ct++){
                // Only inner cells are scanned, so the -1 border is never filled.
                if (data[rt][ct] == 2) {
                    g.setColor(Color.CYAN);
                    // The fill is offset and shrunk by one pixel so the grid lines stay visible.
                    g.fillRect(ct*s+x+1, rt*s+y+1, s-1, s-1);
                }

		// If necessary, mark the center cell
                if ((int)center.getX() == rt &&
                    (int)center.getY() == ct) {
                    g.setColor(Color.BLACK);
                    g.drawLine(ct*s+x,(rt+1)*s+y,(int)((ct+.5)*s+x), rt*s+y);
                    g.drawLine((ct+1)*s+x,(rt+1)*s+y,(int)((ct+.5)*s+x), rt*s+y);
                }
	    }
    }
	
    // Instance method for setting up a matrix of values representing the grid
    private void makeGrid ()
    {
	// Initialize the grid to -1
	for (int i=0; i<data.length; i++)
	    for (int j=0; j<data[i].length; j++)
		data[i][j] = -1;

	// Set the inner grid to 0
	for (int i=1; i<data.length-1; i++)
	    for (int j=1; j<data[i].length-1; j++)
		data[i][j] = 0;
    }

    public void printGrid() {
        for (int i=0; i<data.length; i++) {
            for (int j=0; j<data[i].length; j++) {
                System.out.print(data[i][j]+" ");
            }
            System.out.println();
        }
        System.out.println();
    }

    public int[][] getData() {
        return data;
    }

    // Paint the grid
    public void paintComponent (Graphics g)
    {
        super.paintComponent (g);
        drawGrid (g);
    }

}
