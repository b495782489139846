/*
 * Keeps per-level best results in an SQLite file, one row per difficulty and level. Each method
 * opens the database and closes it in finally; errors are logged, never thrown. insert and update
 * create the table first if it is missing, but getLevelStats does not. update adds a row for a new
 * difficulty and level, or replaces the time and rating when the stored time is 0 or the new time
 * is smaller and nonzero. getLevelStats returns an array indexed by level number.
 */
package sk.dorvaro.plumber.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import sk.dorvaro.plumber.helper.level.LevelManager;
import sk.dorvaro.plumber.helper.level.LevelStat;

public class DB {
	/**
	 * Private constructor; every member is static.
	 */
	private DB() { }

	/**
	 * The name of the DB
	 */
	public static final String DATABASE_NAME = "levels.db";

	/**
	 * The name of the single tabel
	 */
	public static final String TABLE_NAME = "levels";

	/**
	 * Returned by update when no previous time was stored
	 */
	public static final int INSERTED = 10000;

	/**
	 * Table creation SQL statement
	 */
	public static final String CREATE_TABLE_STRING = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
	+ " (_id INTEGER PRIMARY KEY"
	+ ",_difficulty NUMERIC"
	+ ",_level NUMERIC"
	+ ",_type NUMERIC"
	+ ",_rating NUMERIC );";
	
	/*
	 * DB columns
	 */
	private static final String _ID = "_id";
	private static final String _DIFFICULTY = "_difficulty";
	private static final String _LEVEL = "_level";
	private static final String _RATING = "_rating";
	/**
	 * The level time is stored in the column named "_type"; the table has no "_time" column.
	 */
	private static final String _TIME = "_type";

	/**
	 * Insert to the DB
	 * @param ctx - The application context
	 * @return true, also when an error occurred
	 */
	public static boolean insert (final Context ctx, final LevelStat levelStat) {
		boolean rtn = true;
		SQLiteDatabase myDB = null;

		try {
			myDB = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			// IF NOT EXISTS lets the first write succeed on a fresh database and makes the
			// statement a no-op afterwards.
			myDB.execSQL(CREATE_TABLE_STRING);
			ContentValues cv = new ContentValues();
			cv.put(_DIFFICULTY, levelStat.difficulty);
			cv.put(_LEVEL, levelStat.level);
			cv.put(_TIME, levelStat.time);
			cv.put(_RATING, levelStat.rating);

			// No check is made for an existing row with the same difficulty and level, so repeated
			// calls add duplicate rows.
			myDB.insert(TABLE_NAME, null, cv);

		} catch (Exception e) {
			rtn = true;
			Log.e(Constants.tag, "DB Error", e);
		} finally {
			if (myDB != null)
				myDB.close();
		}
		return rtn;
	}

	public static LevelStat[] getLevelStats(final Context ctx, int difficulty) {
		SQLiteDatabase myDB = null;
		// difficulty must be a valid index into MAXLEVELS, and this lookup runs before the try.
		// Slots for levels with no row stay null. A stored level at or beyond the array length
		// throws inside the loop; the exception is caught, and the partly filled array is
		// returned.
		LevelStat[] records = new LevelStat[LevelManager.MAXLEVELS[difficulty]+2];
		// Rows come in ascending level order, so when a level has duplicate rows, the last one
		// read overwrites the earlier ones in its slot.
		String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + _DIFFICULTY + " = "+difficulty + " ORDER BY " + _LEVEL +" ASC";
		try {
			// The table is not created here, so on a fresh database rawQuery throws, the error is
			// logged and an all-null array is returned.
			myDB = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

			Cursor c = myDB.rawQuery(query, null);
			c.getColumnIndex(_ID);
			int idifficulty = c.getColumnIndex(_DIFFICULTY);
			int ilevel = c.getColumnIndex(_LEVEL);
			int itime = c.getColumnIndex(_TIME);
			int irating = c.getColumnIndex(_RATING);
			c.moveToFirst();
			if (c != null && c.getCount() > 0) {
				do {
					// The level value is the index; for example, a row with level 3 fills
					// records[3].
					records[c.getInt(ilevel)] = new LevelStat(c.getInt(idifficulty), c.getInt(ilevel), c.getInt(itime), c.getInt(irating));	
				} while (c.moveToNext());
			}
			c.close();

		} catch (Exception e) {
			Log.e(Constants.tag, "DB Error", e);
		} finally {
			if (myDB != null) {
				myDB.close();
			}
		}
		return records;
	}
	
	public static int update(final Context ctx, final LevelStat levelStat) {
		SQLiteDatabase myDB = null;
		// INSERTED is also what the caller gets when an exception is caught.
		int time = INSERTED;
		try {
			myDB = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			myDB.execSQL(CREATE_TABLE_STRING);
			Cursor c;
			c = myDB.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + _DIFFICULTY + " = "+levelStat.difficulty+" AND " + _LEVEL + " = " + levelStat.level, null);
			int prevTime;
			if (c.getCount() == 0) {
				ContentValues cv = new ContentValues();
				cv.put(_DIFFICULTY, levelStat.difficulty);
				cv.put(_LEVEL, levelStat.level);
				cv.put(_TIME, levelStat.time);
				cv.put(_RATING, levelStat.rating);

				myDB.insert(TABLE_NAME, null, cv);
				Log.d(Constants.tag, "inserted: " + levelStat.difficulty + "|" + levelStat.level + "|"+ levelStat.time + "|" + levelStat.rating);
				c.close();
			} else { // levelStat exists
				c.moveToFirst();
				prevTime = c.getInt(c.getColumnIndex(_TIME));
				// For example, stored 45 and new 30 updates; stored 45 and new 0 does not; stored
				// 0 updates for any new time.
				if (prevTime == 0 || (
						prevTime != 0 
						&& 
						prevTime > levelStat.time 
						&& 
						levelStat.time != 0)) {
					ContentValues cv = new ContentValues();
					cv.put(_TIME, levelStat.time);
					cv.put(_RATING, levelStat.rating);
					myDB.update(TABLE_NAME, cv, _DIFFICULTY + " = " + levelStat.difficulty + " AND " + _LEVEL + " = "+levelStat.level, null);
					Log.d(Constants.tag, "updated: " + levelStat.difficulty + "|" + levelStat.level + "|"+ levelStat.time + "|" + levelStat.rating);
				} 
				// The cursor was read before the update, so this returns the previously stored
				// time; for example, stored 45 and new 30 returns 45. A previous time of 0 returns
				// INSERTED instead.
				time = c.getInt(c.getColumnIndex(_TIME));
				if (prevTime == 0) time = INSERTED;
				c.close();
			}

		} catch (Exception e) {
			Log.e("DB", "DB Error", e);
		} finally {
			if (myDB != null) {
				myDB.close();
			}
		}
		return time;
	}
}
