package com.nd.android.note.view.customwidget;

import android.content.Context;
import android.util.AttributeSet;

import com.mobeta.android.dslv.DragSortListView;

/**
 * Drag-and-drop sortable list (drag-sort-listview, com.mobeta.android.dslv) under the app's name;
 * layouts inflate it and DropListener is the library's nested type.
 */
public class DragListView extends DragSortListView {

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
