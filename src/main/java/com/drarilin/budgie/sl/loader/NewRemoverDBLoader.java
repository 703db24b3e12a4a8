/*
 * Queries the local database for one account's new removers through FriendDbDao and copies the
 * returned array into an ArrayList on a background thread. Every start runs a fresh query with no
 * cache, and a result that arrives after a reset is dropped.
 */
package com.drarilin.budgie.sl.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.drarilin.budgie.dl.dao.FriendDbDao;
import com.drarilin.budgie.dl.model.AccountModel;
import com.drarilin.budgie.dl.model.UserIdModel;

import java.util.ArrayList;

import twitter4j.TwitterException;

public class NewRemoverDBLoader extends AsyncTaskLoader<ArrayList<UserIdModel>> {
	
	private TwitterException mTwitterException;
	public TwitterException getTwitterException() {
		return mTwitterException;
	}

	private AccountModel mAccountModel;


	public NewRemoverDBLoader(Context context, AccountModel accountModel) {
		super(context);
		mAccountModel=accountModel;

	}

	@Override
	public ArrayList<UserIdModel> loadInBackground() {
		ArrayList<UserIdModel> ret = new ArrayList<UserIdModel> ();

		FriendDbDao dao = new FriendDbDao (getContext());
		UserIdModel[] users=dao.getAllNewRemovers(mAccountModel.getId());
		
		// A null array from the dao yields an empty list, so this loader's result is never null.
		if (users!=null) {
			for (int i=0;i<users.length;i++) {
				ret.add(users[i]);
			}
		}

		return ret;
	}

	@Override 
	public void deliverResult(ArrayList<UserIdModel> result) {
	    if (isReset()) {
	        return;
	    }

	    super.deliverResult(result);
	}

	@Override protected void onStartLoading() {
	    forceLoad();
	}

	@Override protected void onStopLoading() {
	    // Attempt to cancel the current load task if possible.
	    cancelLoad();
	}

	/**
	 * The base reset runs first, then onStopLoading cancels any load still running.
	 */
	@Override protected void onReset() {
	    super.onReset();

	    // Ensure the loader is stopped
	    onStopLoading();
	}	
}
