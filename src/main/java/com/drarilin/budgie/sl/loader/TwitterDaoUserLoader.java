/*
 * Loads user models for a set of ids through TwitterDao, backed by a static id-to-user cache
 * shared by every instance and account. onStartLoading delivers straight from the cache when every
 * id is present, and otherwise forces loadInBackground. That method fetches just the missing ids,
 * adds them to the cache and returns the cached users in input order. clearAllCache replaces the
 * cache wholesale.
 */
package com.drarilin.budgie.sl.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.drarilin.budgie.dl.dao.TwitterDao;
import com.drarilin.budgie.dl.model.AccountModel;
import com.drarilin.budgie.dl.model.UserModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import twitter4j.TwitterException;

public class TwitterDaoUserLoader extends AsyncTaskLoader<List<UserModel>> {

	/**
	 * Keyed only by user id, not by account, so users fetched for one account are served to
	 * loaders for other accounts too.
	 */
	private static Map<Long, UserModel> sUsers = Collections.synchronizedMap(new HashMap<Long, UserModel>());

	public static void clearAllCache(){
		sUsers = Collections.synchronizedMap(new HashMap<Long, UserModel> ());
	}

	private AccountModel mAccountModel;
	private long[] mIds;
	private TwitterException mTwitterException;

	public TwitterDaoUserLoader(Context context, AccountModel am, long[] ids) {
		super(context);
		mAccountModel = am;
		mIds = ids;
	}

	public TwitterException getTwitterException() {
		return mTwitterException;
	}

	public void setTwitterException(TwitterException mTwitterException) {
		this.mTwitterException = mTwitterException;
	}

	@Override
	public List<UserModel> loadInBackground() {

		ArrayList<Long> loadIdList = new ArrayList<Long>();
		for(int i = 0; i < mIds.length; i++){
			if(!sUsers.containsKey(mIds[i])){
				loadIdList.add(mIds[i]);
			}
		}
		long[] loadIds = new long[loadIdList.size()];
		for(int i = 0; i < loadIdList.size(); i++){
			loadIds[i] = loadIdList.get(i);
		}

		TwitterDao td = new TwitterDao(getContext(), mAccountModel);
		List<UserModel> loadedUserModelList = null;
		try {
			// The network call is skipped when nothing is missing, leaving the list null.
			if(loadIdList.size() > 0){
				loadedUserModelList = td.getUsersByIds(loadIds);
			}
			if(loadedUserModelList != null){
				for(UserModel um : loadedUserModelList){
					sUsers.put(um.getId(), um);
				}
			}
		} catch (TwitterException e) {
			e.printStackTrace();
			// An error leaves the cache as it was, so users cached before still appear in the
			// result below.
			mTwitterException = e;
		}

		ArrayList<UserModel> retList = new ArrayList<UserModel>();
		// Ids the fetch did not return are simply left out. Example: ids 5 and 6 with 5 cached and
		// the fetch failing yield a one-item list holding user 5.
		for (int i = 0; i < mIds.length; i++) {
			if(sUsers.containsKey(mIds[i])){
				retList.add(sUsers.get(mIds[i]));
			}
		}
		// An empty list becomes null, which the callbacks treat as an error even when the fetch
		// did not throw, such as when no requested user came back.
		return (retList.size() > 0) ? retList : null;

	}

	@Override
	public void deliverResult(List<UserModel> data) {
		if (isReset()) {
			// The Loader has been reset; ignore the result.
		} else {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {

		boolean isRequestLoad = false;
		List<UserModel> users = new ArrayList<UserModel>(mIds.length);

		/** ユーザ一覧を走査する */
		for(int i = 0; i < mIds.length; i++){
			// A single uncached id is enough to force a reload, and the partial list built so far
			// is discarded.
			if(!sUsers.containsKey(mIds[i])){ isRequestLoad = true; break; }
			users.add(sUsers.get(mIds[i]));
		}

		// The cached path delivers a list even when it is empty, for example for an empty id
		// array, unlike loadInBackground, which turns an empty result into null.
		if(isRequestLoad){
			forceLoad();
		} else {
			/** ユーザ一覧はキャッシュ済みであった */
			deliverResult(users);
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
	}

}
