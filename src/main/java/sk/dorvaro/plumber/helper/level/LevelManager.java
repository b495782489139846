/*
 * Reads one level's raw bytes from the asset file for its difficulty, where levels are stored back
 * to back as fixed-size records, and reads stored solutions one per line from a separate asset.
 * For difficulties 0 to 4 a level's offset is its position times the record size; difficulty 5
 * mixes record sizes, so loadLevel finds which block the position falls into and sums the sizes of
 * the blocks before it.
 */
package sk.dorvaro.plumber.helper.level;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import sk.dorvaro.plumber.helper.Constants;

/**
 * LevelManager is a class which locates the correct level and handles its loading.
 */

public class LevelManager {
	/**
	 * Record size in bytes for difficulty 0, including the trailing row and column bytes that
	 * Level.initialize reads.
	 */
	private static final int LEVEL_0_LENGHT = 14;
	private static final int LEVEL_0_COUNT = 36;
	
	private static final int LEVEL_1_LENGHT = 22;
	private static final int LEVEL_1_COUNT = 77;
	
	private static final int LEVEL_2_LENGHT = 22;
	private static final int LEVEL_2_COUNT = 50;
	
	private static final int LEVEL_3_LENGHT = 26;
	private static final int LEVEL_3_COUNT = 68;
	
	private static final int LEVEL_4_LENGHT = 30;
	private static final int LEVEL_4_COUNT = 52;
	
	/**
	 * Difficulty 5 block sizes and first positions; its file holds records of the difficulty 0, 1,
	 * 3 and 4 sizes in that order.
	 */
	private static final int LEVEL_5_DIFF0_COUNT = 3;
	private static final int LEVEL_5_DIFF1_COUNT = 80;
	private static final int LEVEL_5_DIFF3_COUNT = 31;
	private static final int LEVEL_5_DIFF4_COUNT = 30;
	private static final int LEVEL_5_COUNT = 141;
	private static final int LEVEL_5_DIFF0_MIN = 0;
	private static final int LEVEL_5_DIFF1_MIN = 2;
	private static final int LEVEL_5_DIFF3_MIN = 82;
	private static final int LEVEL_5_DIFF4_MIN = 113;
	
	/**
	 * Indexed by difficulty, 0 to 5.
	 */
	public static final int[] MAXLEVELS = new int[]{LEVEL_0_COUNT,LEVEL_1_COUNT,LEVEL_2_COUNT,LEVEL_3_COUNT,LEVEL_4_COUNT,LEVEL_5_COUNT};
	
	private Context context;

	/**
	 * The context supplies the assets for both loaders.
	 */
	public LevelManager(Context context) {
		this.context = context;
	}
	
	public byte[] loadLevel(int difficulty,int position)
	{
		int size = -1;
		int offset = 0;
		switch(difficulty){//lengths of levels in different difficulties
		case 0: size=LEVEL_0_LENGHT; 
			if(position<0 || position>LEVEL_0_COUNT) return null;
			break; 
		case 1: size=LEVEL_1_LENGHT; 
			if(position<0 || position>LEVEL_1_COUNT) return null;
			break;
		case 2: size=LEVEL_2_LENGHT;
			if(position<0 || position>LEVEL_2_COUNT) return null;
			break;
		case 3: size=LEVEL_3_LENGHT; 
			if(position<0 || position>LEVEL_3_COUNT) return null;
			break;
		case 4: size=LEVEL_4_LENGHT;
			if(position<0 || position>LEVEL_4_COUNT) return null;
			break;
		case 5: 
			if(position<0 || position>LEVEL_5_COUNT) return null;
			// Position 113 starts at 3*14 + 80*22 + 31*26 = 2608 bytes and reads 30.
			if(position >= LEVEL_5_DIFF4_MIN)// levels from 113 - 141
			{
				size=LEVEL_4_LENGHT;
				offset =LEVEL_5_DIFF0_COUNT*LEVEL_0_LENGHT+ 
				LEVEL_5_DIFF1_COUNT*LEVEL_1_LENGHT + 
				LEVEL_5_DIFF3_COUNT*LEVEL_3_LENGHT ;
				int diff = position-LEVEL_5_DIFF4_MIN;
				offset += diff*LEVEL_4_LENGHT;
			}
			else if(position >= LEVEL_5_DIFF3_MIN)// levels from 82 - 112
			{
				size=LEVEL_3_LENGHT;
				offset =LEVEL_5_DIFF0_COUNT*LEVEL_0_LENGHT+ 
				LEVEL_5_DIFF1_COUNT*LEVEL_1_LENGHT;
				int diff = position-LEVEL_5_DIFF3_MIN;
				offset += diff*LEVEL_3_LENGHT;
			}
			else if(position >= LEVEL_5_DIFF1_MIN)// levels from 2 - 81
			{
				size=LEVEL_1_LENGHT;
				offset =LEVEL_5_DIFF0_COUNT*LEVEL_0_LENGHT;
				int diff = position-LEVEL_5_DIFF1_MIN;
				offset += diff*LEVEL_1_LENGHT;
			}
			else if(position >= LEVEL_5_DIFF0_MIN)// levels from 0 - 1
			{
				size=LEVEL_0_LENGHT; 
				offset = position*LEVEL_0_LENGHT;
			}
			break;
		}
		// Difficulty 0 position 2 starts at byte 28.
		if(difficulty!=5)
			offset = size*position;
		byte[] res = null;
		try
		{
			InputStream is = context.getAssets().open("level"+difficulty+".txt");
			res = new byte[size];
			// Skips to the record and reads size bytes; an IOException makes the method return
			// null instead of throwing.
			is.skip(offset);
			is.read(res, 0, size);
			is.close();
		} catch (IOException e){
			return null;
		}

		String temp = new String(res);
		// Every byte of value 20 is removed, so the returned array can be shorter than size.
		temp = temp.replaceAll(new String(new byte[]{20}),"");
		res = temp.getBytes();
		
		return res;
	}
	
	/**
	 * Returns line number level, counted from 0, of the asset named by the difficulty followed by
	 * .sol, or null when the file is too short or cannot be read.
	 */
	public String loadLevelSolution(int difficulty, int level)
	{
		
		BufferedReader reader;
		int count = 0;
		String result;
		try {
			  reader =
			    new BufferedReader(new InputStreamReader(context.getAssets().open(difficulty+".sol")));
			  String line;
			  do{//reads up to line number level; null once the file runs out
				  line = reader.readLine();
				  count ++;
			  }while(line!=null && count<=level);
			  reader.close();
			  result=line;
		  } catch (Exception e) {
			  // Any exception is logged under Constants.tag and turned into a null result.
			  Log.e(Constants.tag, "error by reading solutions: ", e);
			  result = null;
		  }
		return result;
	}

}
