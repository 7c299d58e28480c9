package com.nd.android.note.view.customwidget;

/**
 * Touch controller and float-view manager of drag-sort-listview for a DragListView.
 */
public class DragSortController extends com.mobeta.android.dslv.DragSortController {

	public DragSortController(DragListView dslv) {
		super(dslv);
	}
}
