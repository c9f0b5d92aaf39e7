/*
 * Sorts birthday entries so fewer days remaining come first, by subtracting the counts.
 */
package my.cylavik.util;

import java.util.Comparator;

import my.cylavik.BirthdayBean;

public class BirthdayComparator implements Comparator<BirthdayBean> {
	public int compare(BirthdayBean first, BirthdayBean second) {
		return first.getDaysRemaining() - second.getDaysRemaining();
	}

}
