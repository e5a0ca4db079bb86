package de.evrizo.im.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A list kept in comparator order. add() inserts after every element that does not sort after the
 * new one, so rows that compare equal keep their insertion order. remove and indexOf find rows by
 * equals. In batch mode add() only appends, and stopBatchMode() sorts once.
 */
public class SortedArrayList<T> extends ArrayList<T> {

	private Comparator<? super T> comparator;
	private boolean batchMode;

	public SortedArrayList(Comparator<? super T> comparator) {
		this.comparator = comparator;
	}

	@Override
	public boolean add(T item) {
		if (batchMode) {
			return super.add(item);
		}
		int low = 0;
		int high = size();
		while (low < high) {
			int mid = (low + high) >>> 1;
			if (comparator.compare(get(mid), item) <= 0) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		super.add(low, item);
		return true;
	}

	/**
	 * Re-sorts the rows already held, unless a batch is running; its end sorts with the new one.
	 */
	public void setComparator(Comparator<? super T> comparator) {
		this.comparator = comparator;
		if (!batchMode) {
			Collections.sort(this, comparator);
		}
	}

	public void startBatchMode() {
		batchMode = true;
	}

	public void stopBatchMode() {
		batchMode = false;
		Collections.sort(this, comparator);
	}
}
