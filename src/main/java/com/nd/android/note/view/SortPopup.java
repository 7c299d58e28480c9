/*
 * Shows a popup where the user picks a sort field and an ascending or descending order, and
 * reports each pick through OnSortClick. The field key and the order are kept in two string fields
 * that persist between showings, so each callback sends the new value together with the one chosen
 * last. Clicking any field row or order button updates its field, calls onSort and dismisses the
 * window. show() then re-marks the current choices through checkSelected. A listener must be set
 * with setOnSortListener before the user can click, because every handler calls it directly.
 */
package com.nd.android.note.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nd.android.note.R;
import com.nd.android.note.common.PubFunction;

/**
 * 排序菜单
 * 
 */
public class SortPopup extends BasePopup {

	/**
	 * Indexed by the constants below. Slots 0 to 4 are the field rows and 5 and 6 are the order
	 * rows, which gives seven slots.
	 */
	private RelativeLayout[] mSortBy;// 排序分类项
	private ImageView mAscSort;// 升序
	private ImageView mDescSort;// 降序
	private String sort_by;
	private String order;
	private OnSortClick onSortListener;// 点击两菜按钮后的事件回调

	public void setOnSortListener(OnSortClick onSortListener) {
		this.onSortListener = onSortListener;
	}

	public interface OnSortClick {
		/**
		 * 点击两菜按钮后的回调
		 * 
		 * @param sort_type
		 *            排序依据
		 * @param sort_asc_desc
		 *            排序规则
		 */
		public void onSort(String sort_type, String sort_asc_desc);
	}

	/**
	 * 排序依据
	 */
	private static final int CREATE_TIME = 0;
	private static final int TIME = 1;
	private static final int NAME = 2;
	private static final int SIZE = 3;
	private static final int STAR = 4;
	/**
	 * CREATE_TIME to STAR index the field rows, and ASC and DESC index the two order rows in the
	 * same array.
	 */
	private static final int ASC = 5;
	private static final int DESC = 6;

	public SortPopup(View anchor) {
		super(anchor);
	}

	@Override
	protected void initView() {
		root = (ViewGroup) inflater.inflate(R.layout.sort_popup, null);
		setContentView(root);
		// With this starting state, the first show() highlights the TIME row and the descending
		// button.
		sort_by = "modify_time";// 默认最近修改时间降序排列
		order = "desc";
		mSortBy = new RelativeLayout[7];

		mSortBy[CREATE_TIME] = (RelativeLayout) root
				.findViewById(R.id.sort_create_layout);
		mSortBy[TIME] = (RelativeLayout) root.findViewById(R.id.sort_time_layout);
		mSortBy[NAME] = (RelativeLayout) root.findViewById(R.id.sort_name_layout);
		mSortBy[SIZE] = (RelativeLayout) root.findViewById(R.id.sort_size_layout);
		mSortBy[STAR] = (RelativeLayout) root.findViewById(R.id.sort_star_layout);
		mSortBy[ASC] = (RelativeLayout) root.findViewById(R.id.sort_asc);
		mSortBy[DESC] = (RelativeLayout) root.findViewById(R.id.sort_desc);
		mAscSort = (ImageView) root.findViewById(R.id.sort_asc_btn);
		mDescSort = (ImageView) root.findViewById(R.id.sort_desc_btn);

		// 创建时间
		mSortBy[CREATE_TIME].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sort_by = "create_time";
				// Only the field changes here, and the last chosen order is sent unchanged. For
				// example, choosing asc and then this row gives the callback (create_time, asc).
				onSortListener.onSort(sort_by, order);
				window.dismiss();
			}
		});

		// 最近修改时间
		mSortBy[TIME].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sort_by = "modify_time";
				onSortListener.onSort(sort_by, order);
				window.dismiss();
			}
		});

		// 名称
		mSortBy[NAME].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sort_by = "note_title";
				onSortListener.onSort(sort_by, order);
				window.dismiss();
			}
		});

		// 大小
		mSortBy[SIZE].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sort_by = "note_size";
				onSortListener.onSort(sort_by, order);
				window.dismiss();
			}
		});

		// 收藏
		mSortBy[STAR].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sort_by = "star_level";
				onSortListener.onSort(sort_by, order);
				window.dismiss();
			}
		});

		// 升序项
		mSortBy[ASC].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row forwards to the small button, so the row and the button run one handler
				// and cannot behave differently.
				mAscSort.performClick();
			}
		});

		// 降序项
		mSortBy[DESC].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDescSort.performClick();
			}
		});

		// 升序
		mAscSort.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// sort_by is kept, so choosing ascending after the name row sends (note_title,
				// asc).
				order = "asc";
				onSortListener.onSort(sort_by, order);
				window.dismiss();

			}
		});

		// 降序
		mDescSort.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				order = "desc";
				onSortListener.onSort(sort_by, order);
				window.dismiss();

			}
		});
	}

	public void show() {
		// The popup is shown first and the current choices are marked after, so the highlight
		// reflects the state left by the last click.
		super.show(0);
		checkSelected();
	}

	private void checkSelected() {
		// All seven rows are cleared, the order rows included, before one field row is marked, so
		// at most one field row is highlighted.
		for (RelativeLayout rl : mSortBy) {
			rl.setBackgroundDrawable(null);
		}
		// Maps the stored key back to its row. A key not in this chain leaves no field row
		// highlighted.
		if (sort_by.equals("modify_time")) {
			setSelectied(TIME);
		} else if (sort_by.equals("note_size")) {
			setSelectied(SIZE);
		} else if (sort_by.equals("star_level")) {
			setSelectied(STAR);
		} else if (sort_by.equals("note_title")) {
			setSelectied(NAME);
		} else if (sort_by.equals("create_time")) {
			setSelectied(CREATE_TIME);
		}

		// The order is shown by the buttons' selected state, not by a row background. Any value
		// other than asc counts as descending.
		if (order.equals("asc")) {
			mAscSort.setSelected(true);
			mDescSort.setSelected(false);
		} else {
			mDescSort.setSelected(true);
			mAscSort.setSelected(false);
		}
	}

	/**
	 * Puts the selected-item drawable behind the row at index which. checkSelected clears it again
	 * before the next marking.
	 */
	private void setSelectied(int which) {
		mSortBy[which].setBackgroundDrawable(PubFunction
				.getResourcesDrawble(R.drawable.sort_popup_item_selected));
	}
}
