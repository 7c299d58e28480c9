/*
 * Sorts notes newest first by negating the comparison of their modify times.
 */
package com.nd.android.note.common;

import com.nd.android.note.entity.NoteInfo;

import java.util.Comparator;

public class NoteInfoComparator implements Comparator<NoteInfo> {
	@Override
	public int compare(NoteInfo n1, NoteInfo n2) {
		return  -n1.modify_time.compareTo(n2.modify_time);
	}

}
