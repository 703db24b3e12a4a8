/*
 * Checks each stored account's Twitter followers against the copy in the local database, records
 * who followed and who left, and then notifies the user. onHandleIntent runs update and always
 * broadcasts ACTION_UPDATE_COMPLETE with any error text. It then posts notifications under two
 * fixed IDs, one for new followers and one for removals, naming the first ID of each list. update
 * and getDifferenceIds do the comparison, and a Twitter error stops the whole update before the
 * check date is saved.
 */
package com.drarilin.budgie.sl.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.drarilin.budgie.R;
import com.drarilin.budgie.dl.dao.AccountDao;
import com.drarilin.budgie.dl.dao.FriendDbDao;
import com.drarilin.budgie.dl.dao.TwitterDao;
import com.drarilin.budgie.dl.model.AccountModel;
import com.drarilin.budgie.dl.model.UserModel;
import com.drarilin.budgie.pl.MainActivity;
import com.drarilin.budgie.sl.Pref;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import twitter4j.TwitterException;

public class UpdateService extends IntentService {

	public static final String ACTION_UPDATE_COMPLETE = "com.budgie.action.update_complete";
	public static final String ACTION_NOTIFI_FOLLOW = "com.budgie.action.follow";
	public static final String ACTION_NOTIFI_UNFOLLOW = "com.budgie.action.unfollow";
	/**
	 * Extra on the completion broadcast; it is null when the update succeeded.
	 */
	public static final String KEY_UPDATE_ERROR_MESSAGE = "updateErrorMesage";
	/**
	 * Extra on the incoming intent; notifications are shown unless it is explicitly false.
	 */
	public static final String KEY_NOTIFICATION_ENABLED = "notificationEnabled";

	/**
	 * These are notification IDs and also PendingIntent request codes, so each new post replaces
	 * the earlier one of its kind.
	 */
	public static final int NOTIFICATION_FOLLOWER_ID = 130117;
	public static final int NOTIFICATION_REMOVER_ID = 130118;

	public UpdateService(String name) {
		super(name);
	}

	public UpdateService() {
		super("UpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = this.getApplicationContext();

		Map<AccountModel, Map<String, long[]>> result = null;
		String errMsg = null;
		try {
			result = update();
		} catch (TwitterException e) {
			e.printStackTrace();
			// Falls back to a localized generic message when Twitter gives no text.
			errMsg = e.isErrorMessageAvailable() ? e.getErrorMessage() : getString(R.string.error_twitter);

		} finally {
			// Sent from finally so listeners hear about every run, including failed ones.
			Intent i = new Intent();
			i.setAction(ACTION_UPDATE_COMPLETE);
			i.putExtra(KEY_UPDATE_ERROR_MESSAGE, errMsg);
			sendBroadcast(i);
		}

		boolean noti = intent.getBooleanExtra(KEY_NOTIFICATION_ENABLED,
				true);
		// Nothing to notify after a failure, with no accounts, or when the caller turned
		// notifications off.
		if (result == null || result.size() < 1 || noti == false) {
			return;
		}

		// These builders live outside the account loop, so each account's text is appended to the
		// text of earlier accounts and the combined message is posted again.
		StringBuilder msgFollower = new StringBuilder();
		StringBuilder msgRemover = new StringBuilder();
		long tmpFollowId = 0;
		long tmpRemoveId = 0;

		for (AccountModel accountModel : result.keySet()) {
			Map<String, long[]> r = result.get(accountModel);
			long[] followers = r.get("followers");
			long[] removers = r.get("removers");

			long[] ids = null;
			ArrayList<Long> idsList = new ArrayList<Long>();
			// Only the first new follower and the first remover are looked up; the rest are
			// summarized as a count.
			if (followers.length > 0) {
				idsList.add(followers[0]);
			}
			if (removers.length > 0) {
				idsList.add(removers[0]);
			}
			ids = new long[idsList.size()];
			for (int i = 0; i < idsList.size(); i++) {
				ids[i] = idsList.get(i);
			}

			TwitterDao twitterDao = new TwitterDao(context, accountModel);
			List<UserModel> userList = null;
			try {
				userList = twitterDao.getUsersByIds(ids);
			} catch (TwitterException e) {
				// If the user lookup fails, this account adds no notification text at all.
				continue;
			}

			Map<Long, UserModel> userMap = new HashMap<Long, UserModel>();
			for (UserModel um : userList) {
				userMap.put(um.getId(), um);
			}

			if (followers.length > 0) {
				msgFollower.append(getString(R.string.notification_account,
						accountModel.getName()));
				String userName = "";
				// A user missing from the lookup result is shown as "id:" followed by the number.
				if (userMap.get(followers[0]) != null) {
					userName = userMap.get(followers[0]).getScreenName();
				} else {
					userName = "id:" + followers[0];
				}
				// For example, three new followers give the first one's name plus a suffix for the
				// remaining 2.
				if (followers.length > 1) {
					userName += getString(R.string.notification_other,
							followers.length - 1);
				}
				msgFollower
						.append(getString(R.string.notification_follow, userName));

				// The notification opens the first account that had new followers, even when the
				// text covers several.
				if (tmpFollowId == 0) {
					tmpFollowId = accountModel.getId();
				}
			}

			if (removers.length > 0) {
				msgRemover.append(getString(R.string.notification_account,
						accountModel.getName()));
				String userName = "";
				if (userMap.get(removers[0]) != null) {
					userName = userMap.get(removers[0]).getScreenName() + " ";
				} else {
					userName = "id:" + removers[0];
				}
				if (removers.length > 1) {
					userName += getString(R.string.notification_other,
							removers.length - 1);
				}
				msgRemover
						.append(getString(R.string.notification_remove, userName));
				if (tmpRemoveId == 0) {
					tmpRemoveId = accountModel.getId();
				}
			}

			// Both builders are empty only when no account so far produced text.
			if (msgFollower.length() < 1 && msgRemover.length() < 1) {
				continue;
			}

			NotificationCompat.Builder notification = new
			        NotificationCompat.Builder(getApplicationContext());

			NotificationManagerCompat nc = NotificationManagerCompat.from(getApplicationContext());

			// Posting again under the same ID replaces the previous notification, so after the
			// loop the user sees one follower notification and one remover notification carrying
			// every account's text.
			if (msgFollower.length() > 0) {
				notification.setSmallIcon(R.drawable.ic_stat_follow);
				notification.setContentTitle(getText(R.string.app_name));
				notification.setContentText(msgFollower.toString());
				notification.setWhen(System.currentTimeMillis());

				Intent nintent = new Intent(context, MainActivity.class);
				nintent.putExtra("action", ACTION_NOTIFI_FOLLOW);
				nintent.putExtra("accountId", tmpFollowId);
				// FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent so the
				// account ID stays current.
				PendingIntent pintent = PendingIntent.getActivity(getApplicationContext(),
						NOTIFICATION_FOLLOWER_ID, nintent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.setContentIntent(pintent);
				notification.setAutoCancel(true);
				notification.setTicker(msgFollower.toString());

				nc.notify(NOTIFICATION_FOLLOWER_ID, notification.build());
			}

			if (msgRemover.length() > 0) {
				notification.setSmallIcon(R.drawable.ic_stat_unfollow);
				notification.setContentTitle(getText(R.string.app_name));
				notification.setContentText(msgRemover.toString());
				notification.setWhen(System.currentTimeMillis());

				Intent nintent = new Intent(context, MainActivity.class);
				nintent.putExtra("action", ACTION_NOTIFI_UNFOLLOW);
				nintent.putExtra("accountId", tmpRemoveId);
				PendingIntent pintent = PendingIntent.getActivity(getApplicationContext(),
						NOTIFICATION_REMOVER_ID, nintent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.setContentIntent(pintent);
				notification.setAutoCancel(true);
				notification.setTicker(msgRemover.toString());

				nc.notify(NOTIFICATION_REMOVER_ID, notification.build());
			}

		}
	}

	/**
	 * Compares each account's current Twitter followers with the stored list and returns, per
	 * account, a map holding "followers" and "removers" ID arrays. A TwitterException on any
	 * account aborts the whole run.
	 */
	public Map<AccountModel, Map<String, long[]>> update()
			throws TwitterException {

		AccountDao accountDao = new AccountDao(getApplicationContext());
		List<AccountModel> accountModels = accountDao.getAccounts();

		Map<AccountModel, Map<String, long[]>> ret = new HashMap<AccountModel, Map<String, long[]>>();

		long[] newFlwrs;
		long[] oldFlwrs;
		AccountModel accountModel = null;
		Context context = this.getApplicationContext();
		int len = accountModels.size();
		for (int i = 0; i < len; i++) {
			accountModel = accountModels.get(i);

			TwitterDao twitterDao = new TwitterDao(context, accountModel);
			FriendDbDao friendDbDao = new FriendDbDao(context);

			newFlwrs = twitterDao.getFollowers();
			oldFlwrs = friendDbDao.getAllFollowers(accountModel.getId());

			// 初回の場合
			if (oldFlwrs.length < 1) {
				// An empty stored list counts as a first run: the current list is saved and used
				// as the old one, so both differences come out empty and nobody is reported.
				oldFlwrs = newFlwrs;
				friendDbDao.setAllFollowers(newFlwrs, accountModel.getId());
			}

			// Removers are stored IDs that are missing now; followers are current IDs that were
			// not stored before.
			long[] removers = getDifferenceIds(oldFlwrs, newFlwrs);
			long[] followers = getDifferenceIds(newFlwrs, oldFlwrs);
			if (removers.length > 0 || followers.length > 0) {
				// The stored list is rewritten only when something changed.
				friendDbDao.setAllFollowers(newFlwrs, accountModel.getId());
			}

			if (followers.length > 0) {
				friendDbDao.setNewFollowers(followers, accountModel.getId());
			}
			if (removers.length > 0) {
				friendDbDao.setNewRemovers(removers, accountModel.getId());
				friendDbDao.removeNewFollower(removers, accountModel.getId());
			}

			Map<String, long[]> map = new HashMap<String, long[]>();
			map.put("followers", followers);
			map.put("removers", removers);

			ret.put(accountModel, map);
		}

		Pref pref = new Pref(context);
		// Reached only when every account was processed without error.
		pref.setUpdateDate(new Date());

		return ret;
	}

	/**
	 * Returns baseIds minus newIds, keeping order: base {1, 2, 3} and new {2, 4} give {1, 3}. Each
	 * match removes one occurrence, and contains plus remove scan the list again for every new ID.
	 */
	public long[] getDifferenceIds(long[] baseIds, long[] newIds) {
		ArrayList<Long> bases = new ArrayList<Long>(baseIds.length);
		for (int i = 0; i < baseIds.length; i++) {
			bases.add(baseIds[i]);
		}
		for (int i = 0; i < newIds.length; i++) {
			if (bases.contains(newIds[i])) {
				// The Long cast picks remove(Object); remove(int) would treat the ID as an index.
				bases.remove((Long) newIds[i]);
			}
		}
		long[] retIds = new long[bases.size()];
		for (int i = 0; i < retIds.length; i++) {
			retIds[i] = bases.get(i);
		}
		return retIds;
	}

    public void foreGround() {
	}

}
