/*
 * Shows the game's levels as a swipeable pager of six difficulty pages, each a grid of level cells
 * laid out four to a row. onStart loads per-difficulty stats from DB and builds a fresh adapter,
 * so the cells show current times, star ratings and lock states. Each cell's view id encodes its
 * difficulty and level, and the shared click listener decodes it to either start the game or, in
 * gallery mode, open a solution dialog. The current page and the gallery flag are static, so they
 * outlive a single activity instance.
 */
package sk.dorvaro.plumber;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import sk.dorvaro.plumber.helper.Constants;
import sk.dorvaro.plumber.helper.DB;
import sk.dorvaro.plumber.helper.Intents;
import sk.dorvaro.plumber.helper.level.Level;
import sk.dorvaro.plumber.helper.level.LevelManager;
import sk.dorvaro.plumber.helper.level.LevelStat;
import sk.dorvaro.plumber.view.SolutionView;

public class LevelChooserActivity extends Activity {
	private Context cxt;
	
	/**
	 * Indexed [difficulty][zero-based level]; a null entry means the level has no stored result.
	 */
	protected LevelStat[][] stats;
	
	/**
	 * Set in onStart and also used by showSolution, which therefore relies on onStart having run
	 * first.
	 */
	static LayoutInflater mInflater;

	/**
	 * Must match the six LEVELS_TITLE entries and the six stats rows filled in onStart, since
	 * instantiateItem indexes both by page position.
	 */
	private static int NUM_AWESOME_VIEWS = 6;
	private AwesomePagerAdapter awesomeAdapter;
	private ViewPager awesomePager;
	/**
	 * Static so the page saved in onPause is restored in onStart, even by a new instance in the
	 * same process.
	 */
	private  static int thePosition = 0;

	private static boolean isGallery = false;
	
	/** 
	 * Pager Adapter
	 *
	 */
	private class AwesomePagerAdapter extends PagerAdapter {
		private LayoutInflater mInflater;
		private int[] LEVELS_TITLE = { 
				R.string.levels_diff0,
				R.string.levels_diff1,
				R.string.levels_diff2,
				R.string.levels_diff3,
				R.string.levels_diff4,
				R.string.levels_diff5
		};
		private int[] STARS = {
				R.drawable.stars_0,
				R.drawable.stars_1,
				R.drawable.stars_2,
				R.drawable.stars_3
		};

		private AwesomePagerAdapter(LayoutInflater mInflater) {
			this.mInflater = mInflater;
		}

		@Override
		public int getCount() {
			return NUM_AWESOME_VIEWS;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			// The font is loaded again each time a page is built; the cells on that page share
			// this one instance.
			Typeface tf = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
			final View view = mInflater.inflate(R.layout.levels_empty, null);
			((TextView)view.findViewById(R.id.t_title)).setText(LEVELS_TITLE[position]);
			((TextView)view.findViewById(R.id.t_title)).setTypeface(tf);
			
			view.findViewById(R.id.i_next_level).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					awesomePager.setCurrentItem(position +1);					
				}
			});

			view.findViewById(R.id.i_prev_level).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					awesomePager.setCurrentItem(position -1);					
				}
			});

			// hide the previous arrow on the first page and the next arrow on the last one
			if (position == 0){
				view.findViewById(R.id.i_prev_level).setVisibility(View.INVISIBLE);
			} else {
				view.findViewById(R.id.i_prev_level).setVisibility(View.VISIBLE);				
			}
			if(position == NUM_AWESOME_VIEWS - 1){
				view.findViewById(R.id.i_next_level).setVisibility(View.INVISIBLE);
			} else {
				view.findViewById(R.id.i_next_level).setVisibility(View.VISIBLE);								
			}
					
			LinearLayout layout = null;
			
			int count = 1; // level numbers start at 1
			// Each row adds cells until count passes MAXLEVELS[position]+1, so a page holds levels
			// 1 to MAXLEVELS+1, and j caps it at 100 rows (400 cells).
			for (int j = 0; j < 100 && count <= LevelManager.MAXLEVELS[position]+1; j++) {
				layout = (LinearLayout) mInflater.inflate(R.layout.row_layout, null);
				
				for (int i = 0; i < 4; i++) { 
					View cell = mInflater.inflate(R.layout.level, null);
					cell.setOnClickListener(listener);
					((TextView) cell.findViewById(R.id.t_levnum)).setText((position+1) + "-" + (count));
					((TextView) cell.findViewById(R.id.t_levnum)).setTypeface(tf);
					try{
						// A level with a stored stat is unlocked and shows its time and stars.
						// Level 1 is always playable, shown as 00:00 with zero stars. Any other
						// level is locked.
						if (stats[position][count-1] != null) {
							LevelStat stat = stats[position][count-1];
							cell.findViewById(R.id.i_locked).setVisibility(View.INVISIBLE);
							cell.findViewById(R.id.t_levtime).setVisibility(View.VISIBLE);
							cell.findViewById(R.id.i_rating).setVisibility(View.VISIBLE);
							((TextView) cell.findViewById(R.id.t_levtime)).setText(getFormattedTime(stat.time, false));
							((TextView) cell.findViewById(R.id.t_levtime)).setTypeface(tf);
							((ImageView) cell.findViewById(R.id.i_rating)).setImageResource(getRatingResource(stat.rating));
						} else if (count == 1) {
							cell.findViewById(R.id.i_locked).setVisibility(View.INVISIBLE);
							cell.findViewById(R.id.t_levtime).setVisibility(View.VISIBLE);
							cell.findViewById(R.id.i_rating).setVisibility(View.VISIBLE);
							((TextView) cell.findViewById(R.id.t_levtime)).setText("00:00");
							((TextView) cell.findViewById(R.id.t_levtime)).setTypeface(tf);
							((ImageView) cell.findViewById(R.id.i_rating)).setImageResource(R.drawable.stars_0);
						} else {
							cell.findViewById(R.id.i_locked).setVisibility(View.VISIBLE);
							cell.findViewById(R.id.t_levtime).setVisibility(View.GONE);
							cell.findViewById(R.id.i_rating).setVisibility(View.GONE);
						}
					}catch(IndexOutOfBoundsException ioobe){
						Log.e(Constants.tag, "IndexOutOfBoundsException: position: " + position + ", count: " + count);
					}
					// Encodes difficulty and one-based level number. For example, page 2, cell 5
					// gets id 2005, which the listener decodes as diff 2, level 4. This only stays
					// unambiguous while count is below 1000.
					cell.setId(position * 1000 + count);
					layout.addView(cell);
					count++;
					// Stops mid-row on the last level. For example, MAXLEVELS 9 gives 10 cells in
					// rows of 4, 4 and 2.
					if (count > LevelManager.MAXLEVELS[position]+1) break;
				}
				((LinearLayout) view.findViewById(R.id.placeholder)).addView(layout);
			}
			((ViewPager) collection).addView(view,0);

			// The page view itself is the key object, which is why isViewFromObject compares by
			// identity.
			return view;
		}


		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}


		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}


		@Override
		public void finishUpdate(View arg0) {}


		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {}


		@Override
		public Parcelable saveState() {
			// The adapter keeps no state of its own; the page position is kept in thePosition
			// instead.
			return null;
		}


		@Override
		public void startUpdate(View arg0) {}

	};
	
	
	/** 
	 * on Create
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.level_chooser);
		// The layout opens in level mode, so the mode must too.
		isGallery = false;

		this.cxt = this;
	}
	

	/** 
	 * On start
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Reloaded on every start, so results saved while away from this screen appear when it is
		// shown again.
		stats = new LevelStat[6][];
		stats[0] = DB.getLevelStats(this, 0);
		stats[1] = DB.getLevelStats(this, 1);
		stats[2] = DB.getLevelStats(this, 2);
		stats[3] = DB.getLevelStats(this, 3);
		stats[4] = DB.getLevelStats(this, 4);
		stats[5] = DB.getLevelStats(this, 5);

		mInflater = LayoutInflater.from(this);
		awesomeAdapter = new AwesomePagerAdapter(mInflater);
		awesomePager = findViewById(R.id.awesomepager);
		awesomePager.setAdapter(awesomeAdapter);
		awesomePager.setCurrentItem(thePosition);
		
		Typeface tf = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
		((Button) findViewById(R.id.b_gallery)).setTypeface(tf);
		
		findViewById(R.id.b_gallery).setOnClickListener(listener);
	}


	/**
	 * Return nicely formatted time string from an int.
	 * @param time Input time in seconds.
	 * @param force Use the hour format (hh:mm:ss) instead of mm:ss
	 * @return Formatted time
	 */
	public static String getFormattedTime(int time, boolean force) {
		String timestr;
		// With force, 3725 seconds gives 01:02:05. Without it, minutes are not capped at 59, so
		// 3725 gives 62:05.
		if (force) {
			int hours = time / 3600;
			int mins = (time % 3600) / 60;
			int secs = time % 60;
			timestr = formatTwoPlaces(hours) + ":" + formatTwoPlaces(mins) + ":" + formatTwoPlaces(secs);
		} else {
			int greaterpart = time / 60;
			int smallerpart = time % 60;
			timestr = formatTwoPlaces(greaterpart) + ":" + formatTwoPlaces(smallerpart);
		}
		return timestr;
	}
	
	/**
	 * Format a number to two places, adding a zero.
	 */
	public static String formatTwoPlaces (int number) {
		// Negative values clamp to 00; values of 100 or more come back with three or more digits.
		if (number < 0) number = 0;
		if (number < 10) {
			return "0"+number;
		} else {
			return ""+number;
		}
	}
	
	/**
	 * Get the corresponding star image
	 * @param rating Rate (0-3)
	 * @return Resource id of the image
	 */
	public static int getRatingResource(int rating) {
		switch(rating) {
		case 1: return R.drawable.stars_1;
		case 2: return R.drawable.stars_2;
		case 3: return R.drawable.stars_3;
		// Any rating outside 1 to 3 falls back to the zero-star image.
		case 0:
		default:
			return R.drawable.stars_0;
		}
	}

	/**
	 * Click Listener
	 */
	private OnClickListener listener = new OnClickListener() {
		public void onClick(View v) {
			// The toggle button's text and background show the mode a further tap would switch to.
			// Turning gallery on shows the "choose levels" label on gray; turning it off restores
			// the "show solutions" label on black.
			if (R.id.b_gallery == v.getId()) {
				if (isGallery) {
					((Button) LevelChooserActivity.this.findViewById(R.id.b_gallery)).setText(R.string.show_solutions);
					LevelChooserActivity.this.findViewById(R.id.background).setBackgroundColor(getResources().getColor(R.color.black_real));
				} else {
					((Button) LevelChooserActivity.this.findViewById(R.id.b_gallery)).setText(R.string.choose_levels);
					LevelChooserActivity.this.findViewById(R.id.background).setBackgroundColor(getResources().getColor(R.color.gray));
				}
				isGallery = !isGallery;
				return;
			}
			int id = v.getId();
			final int diff = id/1000;
			// Converts the cell's one-based level number back to the zero-based index that stats,
			// the game intent and LevelManager use.
			final int level = (id % 1000) - 1;
			try{
				// Matches the display rules: only level 0 may be opened without a stat.
				if ((LevelChooserActivity.this.stats[diff][level] == null) && (level != 0)) {
					Toast.makeText(LevelChooserActivity.this, R.string.level_locked, Toast.LENGTH_SHORT).show();
				} else {
					if (isGallery) {
						// A solution is shown only for a level with a stored, nonzero time.
						if ((LevelChooserActivity.this.stats[diff][level] == null) || LevelChooserActivity.this.stats[diff][level].time == 0) {
							Toast.makeText(LevelChooserActivity.this, R.string.level_not_beaten, Toast.LENGTH_SHORT).show();
					} else {
						showSolution(diff, level);
					}
					} else {
						Intent nextLevel = new Intent(Intents.GAME);
						nextLevel.putExtra("type", GameActivity.GAME_STORY);
						nextLevel.putExtra("diff", diff);
						nextLevel.putExtra("level", level);
						startActivity(nextLevel);
						// The chooser closes when a game starts.
						finish();
					}
				}
			}catch(IndexOutOfBoundsException ioobe){
			}
			
		}
	};
	
	private void showSolution(int diff, int level) {
		View view = mInflater.inflate(R.layout.solution, null);
		LevelManager lm = new LevelManager(this);
		byte[] levelMap = lm.loadLevel(diff, level);
		Level actualLevel = new Level();
		// The level grid is built from the stored map first, and the solution is then applied to
		// that same Level before it is handed to the view.
		actualLevel.initialize(levelMap, diff, level, null);
		actualLevel.initializeSolution(lm.loadLevelSolution(diff, level));
		SolutionView glv = view.findViewById(R.id.view_game);
		glv.setActualLevel(actualLevel);
		// A full-screen translucent dialog with no title bar; the OK button in the inflated layout
		// is the dismiss path wired below.
		final Dialog dlg = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
		
		view.findViewById(R.id.b_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		Typeface tf = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
		((Button) view.findViewById(R.id.b_ok)).setTypeface(tf);
		dlg.setContentView(view);
		dlg.show();
		
	}


	/**
	 * On pause
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Saved here so that the next onStart reopens the same difficulty page.
		thePosition = awesomePager.getCurrentItem();
	}

}
