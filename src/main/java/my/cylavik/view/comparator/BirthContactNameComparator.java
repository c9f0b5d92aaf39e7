/*
 * Sorts contacts by name with String.compareTo, which is case-sensitive. A null name is treated as
 * an empty string, so it sorts first.
 */
package my.cylavik.view.comparator;

import java.util.Comparator;

import my.cylavik.view.helper.BirthContact;

/**
 * Compare BirthContact with contact name
 */
public class BirthContactNameComparator implements Comparator<BirthContact> {

	@Override
	public int compare(BirthContact one, BirthContact other) {
		String n1 = (one.getContact().getName() == null) ? "" : one
				.getContact().getName();
		String n2 = (other.getContact().getName() == null) ? "" : other
				.getContact().getName();

		int diff = n1.compareTo(n2);
		if (diff != 0) {
			return diff;
		}

		if (!n1.equals(n2)) {
			return 1;
		} else {
			return 0;
		}
	}
}
