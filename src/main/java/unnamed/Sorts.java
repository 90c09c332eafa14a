package unnamed;

import java.util.Vector;

/**
 * Static quicksorts on ints and on the contents of a Vector. They are not stable: equal elements
 * may change order.
 */
public final class Sorts {
	/**
	 * In-place quicksort of the objects between lo0 and hi0, inclusive.
	 */
	private static void quickSortObjects(Object[] a, int lo0, int hi0,
			ObjectComparator c) {
		int lo = lo0;
		int hi = hi0;
		if (lo >= hi) {
			return;
		} 
		
		// Pivot from the middle. The element scans stop at the pivot value, so they stay inside
		// the range without bounds checks. After the loop hi < lo, and the parts lo0..hi and
		// lo..hi0 are sorted recursively.
		Object mid = a[lo + (hi - lo) / 2];
		while (lo <= hi) {
			while (c.compare(a[lo], mid) < 0) {
				++lo;
			}

			while (c.compare(a[hi], mid) > 0) {
				--hi;
			}

			if (lo <= hi) {
				Object T = a[lo];
				a[lo] = a[hi];
				a[hi] = T;
				++lo;
				--hi;
			}
		}

		if (lo0 < hi) {
			quickSortObjects(a, lo0, hi, c);
		}

		if (lo < hi0) {
			quickSortObjects(a, lo, hi0, c);
		}
	}

	/**
	 * In-place quicksort of the ints between lo0 and hi0, inclusive.
	 */
	private static void quickSortInts(int[] a, int lo0, int hi0) {
		int lo = lo0;
		int hi = hi0;
		if (lo >= hi) {
			return;
		} 
		
		int mid = a[lo + (hi - lo) / 2];
		while (lo <= hi) {
			while (a[lo] < mid) {
				++lo;
			}

			while (a[hi] > mid) {
				--hi;
			}

			if (lo <= hi) {
				int T = a[lo];
				a[lo] = a[hi];
				a[hi] = T;
				++lo;
				--hi;
			}
		}

		if (lo0 < hi) {
			quickSortInts(a, lo0, hi);
		}

		if (lo < hi0) {
			quickSortInts(a, lo, hi0);
		}
	}

	/**
	 * Sorts an array of integers.
	 */
	static public void sortInts(int[] x) {
		// An empty array gives hi0 = -1 and returns at once.
		quickSortInts(x, 0, x.length - 1);
	}

	
	/**
	 * Returns a sorted copy of the Vector.
	 */
	static public Vector sortVector(Vector x, ObjectComparator c) {
		Object[] objs = new Object[x.size()]; 
		x.copyInto( objs);
		// Sorts a copy, so the passed Vector keeps its order.
		quickSortObjects(objs, 0, x.size() - 1, c);
		Vector vsorted = new Vector( x.size());
		for (int i=0; i<x.size(); i++) {
			vsorted.addElement( objs[i]);
		}
		return vsorted;
	}
	
	/**
	 * Returns a copy of a Vector of Strings sorted in natural order.
	 */
	static public Vector sortVectorNatural( Vector x) {
		return sortVector( x, new StringComparator());
	}
}
