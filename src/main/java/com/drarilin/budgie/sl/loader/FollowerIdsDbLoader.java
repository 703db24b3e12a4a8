/*
 * Reads all stored follower id records for one account from the local database through FriendDbDao
 * on a background thread. Nothing is cached, so every onStartLoading runs a fresh query. Results
 * that arrive after a reset are dropped.
 */
package com.drarilin.budgie.sl.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.drarilin.budgie.dl.dao.FriendDbDao;
import com.drarilin.budgie.dl.model.AccountModel;
import com.drarilin.budgie.dl.model.UserIdModel;

import java.util.List;

public class FollowerIdsDbLoader extends AsyncTaskLoader<List<UserIdModel>> {
	private AccountModel mAccountModel;

	public FollowerIdsDbLoader(Context context, AccountModel accountModel) {
		super(context);
		mAccountModel=accountModel;
	}

	@Override
	public List<UserIdModel> loadInBackground() {
		// A new dao is made for each load, so nothing is shared between loads.
		FriendDbDao dao = new FriendDbDao (getContext());
		return dao.getAllFollowersUserIdModelList(mAccountModel.getId());
	}

	@Override 
	public void deliverResult(List<UserIdModel> result) {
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

	@Override protected void onReset() {
	    super.onReset();

	    // Ensure the loader is stopped
	    onStopLoading();
	}
}
