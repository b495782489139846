/*
 * Loads every bundled level of difficulties 0 to 5 through LevelManager, checks its number of
 * pairs for the first five difficulties, and applies its solution. A breadth-first search over the
 * solved field then checks that each pair is joined. The index one past the last level of each
 * difficulty must have no solution.
 */
package sk.dorvaro.plumber.helper.level;

import java.util.ArrayDeque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.dorvaro.plumber.helper.elements.Element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LevelFilesTest {
	/**
	 * Expected pair counts for difficulties 0 to 4; difficulty 5 is not checked.
	 */
	private static final int[] PAIRS = { 3, 5, 5, 6, 7 };

	@Test
	public void everyLevelLoadsAndItsSolutionJoinsEveryPair() {
		LevelManager lm = new LevelManager(RuntimeEnvironment.getApplication());
		for (int d = 0; d <= 5; d++) {
			for (int pos = 0; pos <= LevelManager.MAXLEVELS[d]; pos++) {
				String where = "difficulty " + d + " level " + pos;
				byte[] data = lm.loadLevel(d, pos);
				assertNotNull(where, data);
				Level l = new Level();
				l.initialize(data, d, pos, null);
				if (d < 5) assertEquals(where, PAIRS[d], l.connected.length);
				String solution = lm.loadLevelSolution(d, pos);
				assertNotNull(where, solution);
				l.initializeSolution(solution);
				for (int i = 0; i < l.connected.length; i++) {
					// baseElements holds the two ends of each pair next to each other, at 2i and
					// 2i+1, so pair 1 uses ends 2 and 3.
					assertTrue(where + " pair " + i, joined(l, l.baseElements[2 * i], l.baseElements[2 * i + 1]));
				}
			}
			// One past the last index yields null rather than a solution.
			assertNull(lm.loadLevelSolution(d, LevelManager.MAXLEVELS[d] + 1));
		}
	}

	/** True when cells of the pair's colour lead from one end to a cell beside the other, never through it. */
	private static boolean joined(Level l, Element a, Element b) {
		// Ends at distance 0 or 1, such as (2,3) and (2,4), have no path cell between them and
		// count as not joined.
		if (Math.abs(a.row - b.row) + Math.abs(a.col - b.col) < 2) return false;
		boolean[][] seen = new boolean[l.rows][l.cols];
		ArrayDeque<int[]> todo = new ArrayDeque<int[]>();
		todo.add(new int[] { a.row, a.col });
		int[][] steps = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
		while (!todo.isEmpty()) {
			int[] cell = todo.poll();
			for (int[] s : steps) {
				int r = cell[0] + s[0], c = cell[1] + s[1];
				if (r < 0 || c < 0 || r >= l.rows || c >= l.cols || seen[r][c]) continue;
				// Reaching b counts only from a path cell, not straight from a. With a at (0,0), b
				// at (0,2) and (0,1) of a's type, b is found from (0,1).
				if (r == b.row && c == b.col && !(cell[0] == a.row && cell[1] == a.col)) return true;
				// Only cells of a's type extend the search, and marking them when queued stops
				// them being queued twice.
				if (l.field[r][c] == a.type) {
					seen[r][c] = true;
					todo.add(new int[] { r, c });
				}
			}
		}
		return false;
	}
}
