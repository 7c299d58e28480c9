package com.nd.android.note.common.contactutil;

import com.nd.android.note.entity.IFilterContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Filters a contact list by what the user types: the name itself, the pinyin initials (zs for
 * 张三) and, when quanpin is supported, full or partial spellings (zhangsan, zhangs) taken from
 * NAME_FULL_SPY, and the contact method. Each hit gets a weight; the result is ordered by weight,
 * keeping the list order among equal weights.
 */
public class ContactFilter {
	private static final int WEIGHT_NAME_START = 5;
	private static final int WEIGHT_PINYIN_START = 4;
	private static final int WEIGHT_NAME = 3;
	private static final int WEIGHT_PINYIN = 2;
	private static final int WEIGHT_METHOD = 1;

	private static ArrayList<? extends IFilterContact> mContactList;
	private static boolean mQuanpinSupported;

	/**
	 * clazz names the element type the caller casts the result of doFilter back to.
	 */
	public static <T extends IFilterContact> void setToBeFilteredContactInfosList(
			ArrayList<T> list, Class<T> clazz) {
		mContactList = list;
	}

	public static void setQuanpinSupported(boolean supported) {
		mQuanpinSupported = supported;
	}

	/**
	 * Returns a new list (an ArrayList of the list's element type) with the contacts that match
	 * key, best first; each one's weight is set.
	 */
	public static List<? extends IFilterContact> doFilter(String key) {
		ArrayList<IFilterContact> result = new ArrayList<IFilterContact>();
		if (mContactList == null) {
			return result;
		}
		String k = key == null ? "" : key.trim().toLowerCase();
		for (IFilterContact contact : mContactList) {
			int weight = getWeight(contact, k);
			contact.setWeight(weight);
			if (weight > 0) {
				result.add(contact);
			}
		}
		Collections.sort(result, new Comparator<IFilterContact>() {
			@Override
			public int compare(IFilterContact c1, IFilterContact c2) {
				return c2.getWeight() - c1.getWeight();
			}
		});
		return result;
	}

	private static int getWeight(IFilterContact contact, String key) {
		String name = contact.getName() == null ? "" : contact.getName()
				.toLowerCase();
		if (name.startsWith(key)) {
			return WEIGHT_NAME_START;
		}
		String[][] spy = contact.getNAMEFULLSPY();
		if (spy != null && matchPinyin(spy, 0, key, 0)) {
			return WEIGHT_PINYIN_START;
		}
		if (name.contains(key)) {
			return WEIGHT_NAME;
		}
		if (spy != null) {
			for (int i = 1; i < spy.length; i++) {
				if (matchPinyin(spy, i, key, 0)) {
					return WEIGHT_PINYIN;
				}
			}
		}
		String method = contact.getContactMethod();
		if (method != null && method.toLowerCase().contains(key)) {
			return WEIGHT_METHOD;
		}
		return 0;
	}

	/**
	 * Whether key from pos is spelt by the characters from idx on: each character takes its
	 * initial, or with quanpin any beginning of one of its spellings; blank characters are skipped.
	 */
	private static boolean matchPinyin(String[][] spy, int idx, String key,
			int pos) {
		if (pos == key.length()) {
			return true;
		}
		if (idx >= spy.length || spy[idx] == null || spy[idx].length == 0) {
			return false;
		}
		if (spy[idx][0].trim().length() == 0) {
			return matchPinyin(spy, idx + 1, key, pos);
		}
		for (String spell : spy[idx]) {
			int max = Math.min(mQuanpinSupported ? spell.length() : 1,
					key.length() - pos);
			for (int len = max; len > 0; len--) {
				if (key.regionMatches(pos, spell, 0, len)
						&& matchPinyin(spy, idx + 1, key, pos + len)) {
					return true;
				}
			}
		}
		return false;
	}
}
