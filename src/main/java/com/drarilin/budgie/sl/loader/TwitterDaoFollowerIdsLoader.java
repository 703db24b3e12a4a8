/*
 * Loads one account's follower ids through TwitterDao and keeps each successful result in a static
 * map keyed by account id. onStartLoading delivers the cached array when one is present and
 * otherwise forces a background load. deliverResult stores non-null arrays, and onReset drops the
 * account's entry so the next start fetches again. A failed load returns null and keeps the
 * exception for the callbacks.
 */
package com.drarilin.budgie.sl.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.drarilin.budgie.dl.dao.TwitterDao;
import com.drarilin.budgie.dl.model.AccountModel;

import java.util.HashMap;
import java.util.Map;

import twitter4j.TwitterException;

public class TwitterDaoFollowerIdsLoader extends AsyncTaskLoader<long[]> {

	/**
	 * A plain HashMap, touched only from the loader lifecycle methods and deliverResult, which
	 * AsyncTaskLoader runs on the main thread, not from loadInBackground.
	 */
	private static Map<Long, long[]> sFollowerIdsMap = new HashMap<Long, long[]>();

	private AccountModel mAccountModel;
	private TwitterException mTwitterException;

	public TwitterDaoFollowerIdsLoader(Context context, AccountModel am) {
		super(context);
		mAccountModel = am;
	}

	public TwitterException getTwitterException() {
		return mTwitterException;
	}

	public void setTwitterException(TwitterException mTwitterException) {
		this.mTwitterException = mTwitterException;
	}

	@Override
	public long[] loadInBackground() {
		TwitterDao td = new TwitterDao(getContext(), mAccountModel);
		long[] ret = null;
		try {
			ret = td.getFollowers();
		} catch (TwitterException e) {
			e.printStackTrace();
			mTwitterException = e;
		}
		return ret;
	}

	@Override
	public void deliverResult(long[] data) {
		if (isReset()) {
			// The Loader has been reset; ignore the result.
		} else {
			if (data != null) {
				// Null results are not cached, so a failed load is retried on the next start
				// instead of the failure being replayed.
				sFollowerIdsMap.put(mAccountModel.getId(), data);
			}
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if(sFollowerIdsMap.containsKey(mAccountModel.getId())){
			deliverResult(sFollowerIdsMap.get(mAccountModel.getId()));
		} else {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		// Removing the entry makes the next loader for this account fetch fresh ids instead of
		// reusing the stored array.
		sFollowerIdsMap.remove(mAccountModel.getId());
	}

}
