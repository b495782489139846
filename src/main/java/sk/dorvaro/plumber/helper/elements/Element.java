/*
 * Holds one grid piece as row, column, color type and direction, plus the shared code tables for
 * directions and colors. Colors are Android color resource ids; typeToSimpleInt and
 * simpleIntToType convert them to and from the small numbers 1 to 7 used in saved level strings,
 * and colorToString gives a readable name.
 */
package sk.dorvaro.plumber.helper.elements;

import sk.dorvaro.plumber.R;

public class Element {
	//direction constants
	public static final int NONE = -1;
	public static final int UP_DOWN = 0;
	public static final int LEFT_RIGHT = 1;
	public static final int TOP_LEFT = 2;
	public static final int TOP_RIGHT = 3;
	public static final int DOWN_LEFT = 4;
	public static final int DOWN_RIGHT = 5;
	
	/**
	 * These codes start at 10 so they stay apart from NONE and the codes 0 to 5.
	 */
	public static final int TO_UP = 10;
	public static final int TO_DOWN = 11;
	public static final int TO_LEFT = 12;
	public static final int TO_RIGHT = 13;
	
	//color constants
	public static final int RED = R.color.red;
	public static final int BLUE = R.color.blue;
	public static final int ORANGE = R.color.orange;
	public static final int PURPLE = R.color.purple;
	public static final int YELLOW = R.color.yellow;
	public static final int BLACK = R.color.black;
	public static final int GREEN = R.color.green;
		
	public int row;
	public int col;
	public int type;
	public int direction;

	public Element(int row, int col, int type, int direction){
		this.row = row;
		this.col = col;
		this.type = type;
		this.direction = direction;
	}
	
	@Override
	public String toString(){
		return "Element at ["+row+", "+col+"], directing to "+direction+", of type "+type;
	}
	
	/**
	 * Unknown ids, including NONE, give "Unidentified" rather than null.
	 */
	public static String colorToString(int color){
		String s="";
		switch(color){
			case RED: s="red"; break;
			case BLUE: s="blue"; break;
			case ORANGE: s="orange"; break;
			case PURPLE: s="purple"; break;
			case YELLOW: s="yellow"; break;
			case BLACK: s="black"; break;
			case GREEN: s="green"; break;
			default: s="Unidentified"; break;
		}
		return s;
	}
	
	/**
	 * Maps each color to 1 to 7, e.g. PURPLE gives 2; any other value is returned unchanged, so
	 * endpoint markers 11 to 17 written by Level.getFinishedLevel pass straight through.
	 */
	public static int typeToSimpleInt(int type){
		switch(type)
		{
		case BLUE: return 1;
		case PURPLE: return 2;
		case YELLOW: return 3;
		case RED: return 4;
		case GREEN: return 5;
		case BLACK: return 6;
		case ORANGE: return 7;
		default: return type;
		}
	}
	
	/**
	 * Inverse of typeToSimpleInt for 1 to 7; every other input, including 0, yields -1.
	 */
	public static int simpleIntToType(int simpleInt){

		switch(simpleInt){
			case 1: return Element.BLUE;
			case 2: return Element.PURPLE;
			case 3: return Element.YELLOW;
			case 4: return Element.RED;
			case 5: return Element.GREEN;
			case 6: return Element.BLACK;
			case 7: return Element.ORANGE;
			default: return -1;
		}
	}
	
}
