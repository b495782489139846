/*
 * Holds the playing grid of one puzzle: piece colors in field, piece directions in direction, the
 * colored endpoints in baseElements and one connected flag per color. initialize must run before
 * anything else; it sizes the arrays from the raw level bytes, optionally restores a saved game
 * and places the endpoints. getLevelState and the private parser share one text format, while
 * getFinishedLevel and initializeSolution share another that marks endpoints and stores colors as
 * small numbers.
 */
package sk.dorvaro.plumber.helper.level;

import sk.dorvaro.plumber.helper.elements.Element;

public class Level {
	//helper constants
	public static final int[] types = new int[]{Element.BLUE,Element.PURPLE,Element.YELLOW,Element.RED,Element.GREEN,Element.BLACK,Element.ORANGE};
		
	//difficulty and the level number
	public int difficulty;
	public int level;
		
	//array with baseElements
	public Element[] baseElements;
	
	//field with pieces
	public int[][] field;
	
	//field with current directions
	public int[][] direction;
	
	//which color elements are connected at the moment
	public boolean[] connected;
	
	
	public int cols,rows;
	
	public void initialize(byte[] data, int difficulty, int level, String oldState){
		this.difficulty = difficulty;
		this.level = level;
		
		// The level bytes end with the row and column counts; everything before them is endpoint
		// coordinates, four bytes per color.
		rows = data[data.length-2];
		cols = data[data.length-1];
		
		field = new int[rows][cols];
		direction = new int[rows][cols];
		// Two bytes per endpoint and two endpoints per color: 14 bytes give 6 endpoints and 3
		// connected flags, 30 bytes give 14 endpoints and 7 flags.
		baseElements = new Element[(data.length-2)/2];
		connected = new boolean[baseElements.length/2];
	
		// Runs after the arrays are allocated because parseLevel writes into them; it throws if
		// the saved string has fewer values than the grid or more connected flags than colors.
		if(oldState!=null) parseLevel(rows,cols,oldState);
		
		for(int i = 0; i < baseElements.length/2; i++)
		{
			// Columns are mirrored: with 5 columns a stored column 0 becomes 4. Endpoints start
			// with direction NONE.
			baseElements[i*2] = new Element(data[i*4],cols-1-data[i*4+1],types[i],Element.NONE);
			baseElements[i*2+1] = new Element(data[i*4+2],cols-1-data[i*4+3],types[i],Element.NONE);
		}
	}
	
	
	//checks if level is finished
	public boolean levelFinished(){
		// True only if every flag is set; a level with no colors counts as finished.
		boolean check = true;
		for(int i = 0; i < connected.length; i++)
			if(check && connected[i]) check = true; 
			else check = false;
		return check;
	}
	
	public void toggleConnected(int color, boolean val)
	{
		// The length guards ignore colors beyond this level's color count, e.g. RED on a 3-color
		// level.
		switch (color)
		{
		case Element.BLUE: if (connected.length > 0)
			connected[0] = val;
		break;
		case Element.PURPLE: if (connected.length > 1)
			connected[1] = val;
		break;
		case Element.YELLOW: if (connected.length > 2)
			connected[2] = val;
		break;
		case Element.RED: if (connected.length > 3)
			connected[3] = val;
		break;
		case Element.GREEN: if (connected.length > 4)
			connected[4] = val;
		break;
		case Element.BLACK: if (connected.length > 5)
			connected[5] = val;
		break;
		case Element.ORANGE: if (connected.length > 6)
			connected[6] = val;
		break;
		default: break;
		}
	}
	
	/**
	 * Writes field values, then direction values, row by row with ';' after each and 'x' between
	 * sections, then one '1' or '0' per flag; a 2x2 grid with 3 colors gives e.g.
	 * "0;0;0;0;x1;0;0;0;x1;0;0;".
	 */
	public String getLevelState()
	{
		String ret = "";
		for(int i = 0; i < field.length; i++)
			for(int j = 0; j < field[0].length; j++)
				ret += ""+field[i][j] + ";";
		ret+="x";
		for(int i = 0; i < direction.length; i++)
			for(int j = 0; j < direction[0].length; j++)
				ret += ""+direction[i][j] + ";";
		ret+="x";
		for(boolean i : connected){
			ret+=i?"1":"0";
			ret+=";";
		}
		return ret;
	}
	
	/**
	 * Fills the existing arrays in place, walking rows then columns exactly as getLevelState wrote
	 * them; the returned array is field itself.
	 */
	private int[][] parseLevel(int row, int col, String data){
		String[] arr = data.split("x");
		String[] fields = arr[0].split(";");
		String[] dirs = arr[1].split(";");
		int poz = 0;
		for(int i = 0; i < row; i++)
			for(int j = 0; j < col; j++)
			{
				field[i][j] = Integer.parseInt(fields[poz]);
				poz++;
			}
		poz=0;
		for(int i = 0; i < row; i++)
			for(int j = 0; j < col; j++)
			{
				direction[i][j] = Integer.parseInt(dirs[poz]);
				poz++;
			}
		String[] conn = arr[2].split(";");
		for(int i = 0; i < conn.length; i++)
			connected[i] = "1".equals(conn[i]);
		return field;
	}
	
	public boolean isConnected(int color){
		boolean res = false;
		// Unknown colors and colors beyond this level's count report false.
		switch(color){
		case Element.RED: if (connected.length > 3)
			res=connected[3];
		break;
		case Element.BLUE: if (connected.length > 0)
			res=connected[0];
		break;
		case Element.ORANGE: if (connected.length > 6)
			res=connected[6];
		break;
		case Element.PURPLE: if (connected.length > 1)
			res=connected[1];
		break;
		case Element.YELLOW: if (connected.length > 2)
			res=connected[2];
		break;
		case Element.BLACK: if (connected.length > 5)
			res=connected[5];
		break;
		case Element.GREEN: if (connected.length > 4)
			res=connected[4];
		break;
		default: res=false;
		}
		return res;
	}
	
	public String getFinishedLevel(){
		String res;
		// Level number padded to two digits: level 7 becomes "07:", level 12 stays "12:".
		if(level<10) res = "0"+level+":";
		else res = level+":";
		
		// export is the same array as field, so the endpoint markers written here remain in field
		// after the call.
		int[][] export = field;
		for(Element el: baseElements)
			export[el.row][el.col] = Element.typeToSimpleInt(el.type)+10;

		for(int i = 0; i < export.length; i++)
			for(int j = 0; j < export[0].length; j++)
				res += Element.typeToSimpleInt(export[i][j])+";";
		res+="x";
		for(int i = 0; i < direction.length; i++)
			for(int j = 0; j < direction[0].length; j++)
				res += ""+direction[i][j] + ";";
		
		// The newline makes each finished level one line, the unit LevelManager.loadLevelSolution
		// reads.
		return res + "\n";
	}


	public void initializeSolution(String s) {
		String[] arr = s.split("x");
		String[] fields = arr[0].split(";");
		
		// Drops the "NN:" prefix written by getFinishedLevel (three digits from level 100 on).
		fields[0] = fields[0].substring(fields[0].indexOf(':')+1,fields[0].length());//remove level number
		int poz = 0;
		for(int i = 0; i < field.length; i++)
			for(int j = 0; j < field[0].length; j++)
			{
				// Values of 10 and above are endpoint markers and leave the cell unchanged; others
				// go through simpleIntToType, so 2 becomes PURPLE and 0 becomes -1.
				if(Integer.valueOf(fields[poz])<10)
					field[i][j] = Element.simpleIntToType(Integer.valueOf(fields[poz]));
				poz++;
			}
		poz = 0;
		String[] dirs = arr[1].split(";");
		for(int i = 0; i < direction.length; i++)
			for(int j = 0; j < direction[0].length; j++)
			{
				// Directions are copied for every cell, endpoints included; the grid must be at
				// least the solution's size or the index runs out.
				direction[i][j] = Integer.valueOf(dirs[poz]);
				poz++;
			}
	}
	

}
