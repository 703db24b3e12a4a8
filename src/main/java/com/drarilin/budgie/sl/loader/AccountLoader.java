/*
 * Fetches user profiles for a list of accounts in the background with one batched lookup, and
 * keeps the last delivered list in a static field shared by all instances. onStartLoading hands
 * back that cached list at once when present, otherwise it starts a load. onReset clears the
 * cache, so the next start fetches again. A failed lookup yields null, and the exception stays
 * readable through getTwitterException.
 */
package com.drarilin.budgie.sl.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.drarilin.budgie.dl.dao.TwitterDao;
import com.drarilin.budgie.dl.model.AccountModel;
import com.drarilin.budgie.dl.model.UserModel;

import java.util.ArrayList;
import java.util.List;

import twitter4j.TwitterException;

public class AccountLoader extends AsyncTaskLoader<List<UserModel>>{
	/**
	 * Process-wide cache shared by every AccountLoader instance; null means nothing is cached.
	 */
	private static List<UserModel> sUserModels;
	public static List<UserModel> getUserModels() {
		return sUserModels;
	}

	public static void setUserModels(List<UserModel> userModels) {
		AccountLoader.sUserModels = userModels;
	}

	private List<AccountModel> mAccountModels;

	private TwitterException mTwitterException;
	public TwitterException getTwitterException() {
		return mTwitterException;
	}
	public void setTwitterException(TwitterException mTwitterException) {
		this.mTwitterException = mTwitterException;
	}

	public AccountLoader(Context context,List<AccountModel> list) {
		super(context);
		// A null list is replaced with an empty one, so loadInBackground can call size without a
		// null check.
		this.mAccountModels=(list!=null)?list:new ArrayList<AccountModel>();
	}

	@Override
	public List<UserModel> loadInBackground() {
		List<UserModel> ret=null;

		// An empty account list returns null without any network call and leaves mTwitterException
		// null; the callbacks still route this null result to onLoadError.
		if (mAccountModels.size()<1) {
			return ret;
		}

		// TwitterDao is built from the first account only, and all ids go through it in a single
		// getUsersByIds call.
		TwitterDao twitterDao=new TwitterDao (getContext(), mAccountModels.get(0));
		long[] ids=new long[mAccountModels.size()];
		for (int i=0;i<mAccountModels.size();i++) {
			ids[i]=mAccountModels.get(i).getId();
		}
		try {
			ret=twitterDao.getUsersByIds(ids);
		} catch (TwitterException e) {
			e.printStackTrace();
			this.mTwitterException=e;
		}

		return ret;
	}

	@Override
	public void deliverResult(List<UserModel> result) {
		if (isReset()) {
			return;
		}

		// Null results are cached too, so after a failure sUserModels is null and the next
		// onStartLoading forces a fresh load.
		setUserModels(result);
		super.deliverResult(result);
	}

    @Override protected void onStartLoading() {

    	if (sUserModels!=null) {
    		deliverResult(sUserModels);
    	} else {
    		forceLoad();
    	}
    }

    @Override protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // Clears the static cache, which affects every other AccountLoader as well.
        sUserModels = null;
    }
}
