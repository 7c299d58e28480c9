package com.nd.android.note.view.share;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.nd.android.note.business.SharePro;
import com.nd.android.note.entity.PersonContact;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the person contacts for sharing in the background, caching the list and reloading when
 * content changes.
 */
public class PersonContactListLoader extends AsyncTaskLoader<List<PersonContact>> {

	ArrayList<PersonContact> mPcList;
	public PersonContactListLoader(Context context ) {
		super(context);
	}
	@Override
	public List<PersonContact> loadInBackground() {
		ArrayList<PersonContact> pcList = new ArrayList<PersonContact>();
		
		int ireturn = SharePro.GetPersonContacts(pcList);

		if (ireturn == 0){
			return pcList;
		}else{
			// A failed fetch delivers null, which leaves no cache, so the next start loads again.
			return null;
		}
	}
    /**
     * Called when there is new data to deliver to the client. The data is only
     * passed on if the loader is started; it is always kept in mPcList.
     */
    @Override 
    public void deliverResult(List<PersonContact> pcList) {
        if (isReset()) {
            // The result came in after the loader was reset; release it.
            if (pcList != null) {
                onReleaseResources(pcList);
            }
        }
        List<PersonContact> oldCursor = pcList;
        // The delivered list becomes the cache, so onStartLoading can deliver it again without a
        // reload.
        mPcList = (ArrayList) pcList;

        if (isStarted()) {
            // Only deliver the result while the loader is started.
            super.deliverResult(pcList);
        } 

        // At this point we can release the resources associated with 'oldCursor'.
        if (oldCursor != null) {
            onReleaseResources(oldCursor);
        }
    }
    
    /**
     * Delivers the cached contact list right away if there is one, and starts
     * a new load if there is no cached list or the content has changed.
     */
    @Override 
    protected void onStartLoading() {
        if (mPcList != null) {
            deliverResult(mPcList);
        }
        // A new load starts when there is no cached list or the content was marked changed.
        if (takeContentChanged() || mPcList == null) {
            forceLoad();
        }
    }
    
    /**
     * Must be called from the UI thread, triggered by a call to stopLoading().
     */
    @Override protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Must be called from the UI thread, triggered by a call to cancel(). Releases
     * the resources of the canceled result.
     */
    @Override public void onCanceled(List<PersonContact> cursor) {
        super.onCanceled(cursor);
        onReleaseResources(cursor);
    }

    /**
     * Must be called from the UI thread, triggered by a call to reset(). Stops the
     * loader and releases the cached contact list.
     */
    @Override protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'mPcList'
        // if needed.
        if (mPcList != null) {
            onReleaseResources(mPcList);
            // Clearing the cache makes the next start load fresh data.
            mPcList = null;
        }
    }
    
    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void onReleaseResources(List<PersonContact> cursor) {
        //nothing need to be done
    }


}
