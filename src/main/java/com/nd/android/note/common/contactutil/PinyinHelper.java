/*
 * Builds per-character pinyin candidates with pinyin4j, in the String[][] shape that
 * ContactFilter.matchPinyin walks.
 */
package com.nd.android.note.common.contactutil;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;

public class PinyinHelper {

	private static HanyuPinyinOutputFormat mFormat;

	/**
	 * One row per character of the text: the distinct lower-case spellings without tone of a
	 * Chinese character (the first is the common one), or the lower-cased character itself.
	 */
	public static String[][] convertChineseToPinyinArray(String text) {
		if (text == null) {
			return new String[0][];
		}
		// Built on the first call and reused afterwards.
		if (mFormat == null) {
			mFormat = new HanyuPinyinOutputFormat();
			mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
			mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
			// WITH_V writes ü as v, so 女 gives "nv".
			mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
		}
		String[][] result = new String[text.length()][];
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			String[] spells = null;
			try {
				// Returns null for characters with no pinyin, such as letters, digits and spaces,
				// hence the fallback to the character itself.
				spells = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			if (spells == null || spells.length == 0) {
				result[i] = new String[] { String.valueOf(c).toLowerCase() };
			} else {
				// 去掉声调后多音字可能重复
				ArrayList<String> list = new ArrayList<String>();
				// Without tones a polyphone can repeat: 好 gives hao3 and hao4, both "hao", which
				// is kept once, and first-seen order is preserved.
				for (String s : spells) {
					if (!list.contains(s)) {
						list.add(s);
					}
				}
				result[i] = list.toArray(new String[list.size()]);
			}
		}
		return result;
	}
}
