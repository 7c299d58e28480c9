/*
 * Sorts contacts by the pinyin of their names: compare rebuilds a key for each contact on every
 * call and compares the two keys ignoring case.
 */
package com.nd.android.note.common.contactutil;

import com.nd.android.note.entity.ContactInfo;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.Locale;

public class ContactComparator implements Comparator<ContactInfo> {

	RuleBasedCollator collator;

	private static ContactComparator mInstance;

	public static ContactComparator getInstance() {
		if (mInstance == null) {
			mInstance = new ContactComparator();
		}
		return mInstance;
	}

	private ContactComparator() {
		collator = (RuleBasedCollator) Collator.getInstance(Locale.ENGLISH);
	}

	@Override
	public int compare(ContactInfo dc1, ContactInfo dc2) {
		String namePinyin1 = convertPinyinArrayToString(dc1);
		String namePinyin2 = convertPinyinArrayToString(dc2);
		return namePinyin1.compareToIgnoreCase(namePinyin2);
	}

	/**
	 * Keeps the first reading of each character, so {{"zhang"},{"san","shan"}} gives "zhangsan".
	 * Null or empty entries are skipped, and a null array gives "", which sorts before any
	 * nonempty key.
	 */
	private String convertPinyinArrayToString(ContactInfo dc) {
		String[][] pinyinArray = dc.NAME_FULL_SPY;// 数组
		StringBuilder sb = new StringBuilder(20);
		if (pinyinArray != null) {
			for (int i = 0; i < pinyinArray.length; i++) {
				String[] eachPinyin = pinyinArray[i];
				if (eachPinyin != null && eachPinyin.length > 0) {
					sb.append(eachPinyin[0]);
				}
			}
		}

		return sb.toString();
	}
}
