/*
 * Lets the user reorder catalogs by dragging rows by their handle, and saves the new order on
 * request. init builds the drag list and the adapter first, then loads catalogs through
 * MainPro.GetBaseCatalogList using the CatalogInfo from the launching intent. The adapter is
 * attached only if that load succeeds. Each drop removes and reinserts an item and sets needSave,
 * a flag shared by the adapter and the activity. The finish menu item writes the order through
 * MainPro.SetCatalogsOrder only when needSave is set, and the back key asks for confirmation
 * before unsaved changes are discarded.
 */
package com.nd.android.note.view.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.view.MenuItem;
import com.nd.android.common.PubFun;
import com.nd.android.note.R;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.entity.CatalogInfo;
import com.nd.android.note.view.BaseSherlockActivity;
import com.nd.android.note.view.customwidget.DragListView;
import com.nd.android.note.view.customwidget.DragSortController;

import java.util.ArrayList;

public class CatalogOrder extends BaseSherlockActivity implements ActionBarSherlock.OnCreateOptionsMenuListener, ActionBarSherlock.OnOptionsItemSelectedListener
{
	/**
	 * Adapter over the loaded CatalogInfo items; it edits that same list in place, so getItems
	 * returns the order to save.
	 */
	public class CatalogAdapter extends BaseAdapter
	{
		private class Holder
		{
			TextView tvTitle;
			ImageView tvOrder;
		}

		/**
		 * Null until setData; the activity attaches the adapter only after loading succeeds, so no
		 * method reads it before then.
		 */
		private ArrayList<Object> mList;
		private final Context mContext;
		private final int mLayoutId;

		public CatalogAdapter(Context context, int textViewResourceId) {
			this.mContext = context;
			mLayoutId = textViewResourceId;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public ArrayList<Object> getItems()
		{
			return mList;
		}

		@Override
		public View getView(int position, View rowView, ViewGroup parent) {
			final CatalogInfo catalog = (CatalogInfo)mList.get(position);
			Holder holder;
			if (rowView == null)
			{
				holder = new Holder();

				LayoutInflater inflater = LayoutInflater.from(mContext);				
				rowView = inflater.inflate(mLayoutId, null);
				holder.tvTitle = (TextView) rowView.findViewById(R.id.tvCatalog);
				holder.tvOrder = (ImageView) rowView.findViewById(R.id.tvOrder);
				rowView.setTag(holder);
			}
			else
			{
				holder = (Holder)rowView.getTag();
			}
			
			// The background and the icon are both resolved by drawable name from the catalog's
			// file fields.
			int bgType = mContext.getResources().getIdentifier(catalog.catalog_color_file,"drawable", mContext.getPackageName());
			rowView.setBackgroundResource(bgType);
			holder.tvTitle.setText(((CatalogInfo)mList.get(position)).catalog_name);
			int iconType = mContext.getResources().getIdentifier(catalog.catalog_icon_file,"drawable", mContext.getPackageName());
			// PC catalogs whose icon is the default or zero show the fixed unknown-PC icon to the
			// left of the title.
			if((catalog.moblie_flag==Const.MOBILE_FLAG.PC)&&((catalog.catalog_icon==Const.CATALOG_ICON.DEFAULT)||(catalog.catalog_icon==0)))
			{
				holder.tvTitle.setCompoundDrawablesWithIntrinsicBounds(PubFunction.getResourcesDrawble(R.drawable.catalog_ico_unknown_pc), null, null, null);
			}
			else
			{
				holder.tvTitle.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(iconType), null, null, null);
			}
			
			holder.tvOrder.setTag(position);
			
			return rowView;
		}

		/**
		 * Notifies observers, so a drop causes a single refresh after both its remove and insert
		 * steps.
		 */
		public void insert(int to, Object object) {
			mList.add(to, object);
			notifyDataSetChanged();
			needSave = true;
		}
		
		/**
		 * Does not notify; the drop handler calls it and then reinserts the item right away.
		 */
		public void remove(int position)
		{
			mList.remove(position);
			needSave = true;
		}
		
		public void setData(ArrayList<Object> list) {
			mList = list;
		}

	}
	
	private DragListView lvList;
	private CatalogAdapter mAdapter;
	
	private boolean needSave = false;
	
	/**
	 * OK finishes without saving, and Cancel only dismisses the dialog. The false return is handed
	 * back from onKeyDown in place of super.onKeyDown.
	 */
	private boolean exitConfirm()
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setIcon(android.R.drawable.ic_dialog_info);
		dlg.setTitle(R.string.confirm);
		dlg.setMessage(R.string.exit_confirm);
		dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				finish();
			}
		});
		dlg.setNegativeButton(R.string.cancel,null);
		dlg.show();
		return false;
	}

	@Override
	protected void init() {
		// initView must run before setData, which uses both lvList and mAdapter.
		mSherlock.setContentView(R.layout.catalog_order);
		initView();
		setData();
	}
	
	private void initView()
	{
		lvList = (DragListView)findViewById(R.id.lvList);
		lvList.setDivider(null);
		lvList.setDropListener(new DragListView.DropListener()
		{
			@Override
			public void drop(int from, int to)
			{
				// Example: with [A, B, C], drop(0, 2) removes A to give [B, C], then inserts it at
				// index 2 to give [B, C, A].
				Object catalog = mAdapter.getItem(from);
				mAdapter.remove(from);
				mAdapter.insert(to, catalog);
			}
		});
		
		DragSortController mController = buildController(lvList);
		lvList.setFloatViewManager(mController);
		lvList.setOnTouchListener(mController);
		lvList.setDragEnabled(true);
		
		// The application context is used for inflation and for resource lookups in the rows.
		mAdapter = new CatalogAdapter(getApplicationContext(), R.layout.catalog_order_adapter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        // Forwards to Sherlock, which builds its own menu through the overload below.
        return mSherlock.dispatchCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu)
	{
		// The string id doubles as the item id, which onOptionsItemSelected matches.
		menu.add(0, R.string.finish, 0, R.string.finish).setIcon(R.drawable.ico_menu_save).setShowAsAction(
				com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM
				| com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A repeat count of zero limits the check to the first event of a press, so holding back
		// does not stack dialogs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			if(needSave)
				return exitConfirm();
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.string.finish:
				onSave();
				break;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Saves the catalog order if it was changed, then closes the screen.
	 */
	public void onSave(){
		// Starts at 0, so an unchanged order counts as success and the screen closes without
		// writing anything.
		int result = 0;
		if(needSave)
		{
			result = MainPro.SetCatalogsOrder(mAdapter.getItems());
		}
		
		// A nonzero result from MainPro is passed to ShowToast and the screen stays open, with
		// needSave still set.
		if(result==0) {
			setResult(RESULT_OK);
			finish();
		}
		else
			PubFun.ShowToast(this, result);
	}

	private void setData()
	{
		ArrayList<Object> catalogs = new ArrayList<Object>();

		// If the extra is absent, c is null and is passed on as it is.
		CatalogInfo c = (CatalogInfo)getIntent().getSerializableExtra("CATALOG_INFO");
		int result = MainPro.GetBaseCatalogList(catalogs, c);
		// On failure the adapter is never attached, so its null list is never read.
		if (result==0)
		{
			mAdapter.setData(catalogs);
			lvList.setAdapter(mAdapter);
		}
		else
			PubFun.ShowToast(this, result);
	}
	
	/*
	 * Builds the touch controller that drags list rows by their order handle.
	 */
	private DragSortController buildController(DragListView dslv) {
		// Drags start only from the tvOrder handle; removal is off, sorting is on, and the
		// floating row uses the light orange color.
		DragSortController controller = new DragSortController(dslv);
		controller.setDragHandleId(R.id.tvOrder);
		controller.setRemoveEnabled(false);
		controller.setSortEnabled(true);
		controller.setBackgroundColor(PubFunction.getResourcesColor(R.color.light_orange));
		controller.setDragInitMode(0);
		return controller;
	}
}
