/*
 * Wraps twitter4j calls for one signed-in account. The constructor builds a client from the app's
 * consumer key and the account's access token. Instance methods use that client to page through
 * follower and followed ID lists, to look up users in batches together with their follow
 * relationship, and to follow or unfollow. The static OAuth methods each build a fresh client with
 * the consumer key only, so getRequestToken must run first and its token must be passed with the
 * verifier to getAccessToken. The other static methods read single account values from the
 * SharedPreferences file named by SPNAME.
 */
package com.drarilin.budgie.dl.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarilin.budgie.R;
import com.drarilin.budgie.dl.model.AccountModel;
import com.drarilin.budgie.dl.model.UserModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import twitter4j.Friendship;
import twitter4j.IDs;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter へのアクセス。<br>
 * API と OAuth のアドレスは twitter4j の設定から読む。
 */
public class TwitterDao {

	/** 一度に lookup できるユーザー数 */
	private static final int LOOKUP_MAX = 100;

	/** 旧バージョンがアカウントを保存していた設定 */
	private static final String SPNAME = "budgie_data";

	/**
	 * Client authorized as mAccountModel. Every instance method calls the API through it.
	 */
	private Twitter mTwitter;
	/**
	 * Handed to every UserModel built by getUsersByIds, so each result records which account
	 * fetched it.
	 */
	private AccountModel mAccountModel;

	/**
	 * Token and secret are copied into the client once here, so later setter calls on accountModel
	 * do not change the client.
	 */
	public TwitterDao(Context context, AccountModel accountModel) {
		mAccountModel = accountModel;
		mTwitter = createTwitter(context);
		mTwitter.setOAuthAccessToken(
				new AccessToken(accountModel.getToken(), accountModel.getTokenSecret()));
	}

	/**
	 * The client carries the consumer key and secret from string resources but no access token. It
	 * serves as the base for the instance client and for both OAuth steps.
	 */
	private static Twitter createTwitter(Context context) {
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(context.getString(R.string.twitter_consumer_key),
				context.getString(R.string.twitter_consumer_secret));
		return twitter;
	}

	/**
	 * First OAuth step. The returned token carries the authorization URL to open in the browser,
	 * and the provider later redirects to callbackUrl with a verifier.
	 */
	public static RequestToken getRequestToken(Context context, String callbackUrl)
			throws TwitterException {
		return createTwitter(context).getOAuthRequestToken(callbackUrl);
	}

	/**
	 * Second OAuth step. It needs the same RequestToken object that getRequestToken returned, plus
	 * the verifier taken from the callback.
	 */
	public static AccessToken getAccessToken(Context context, RequestToken requestToken,
			String verifier) throws TwitterException {
		return createTwitter(context).getOAuthAccessToken(requestToken, verifier);
	}

	public long[] getFollowers() throws TwitterException {
		return getIds(true);
	}

	/**
	 * IDs of the users this account follows, which the Twitter API calls friends.
	 */
	public long[] getFollows() throws TwitterException {
		return getIds(false);
	}

	/**
	 * Starts at cursor -1, the API's first page, and follows getNextCursor until hasNext is false.
	 * Each page is kept separately and its length added to len. Example: pages of 3 and 2 IDs give
	 * len 5, and the second page is copied to positions 3 and 4. API order is preserved and
	 * nothing is deduplicated.
	 */
	private long[] getIds(boolean followers) throws TwitterException {
		List<long[]> pages = new ArrayList<long[]>();
		int len = 0;
		long cursor = -1;
		IDs ids;
		do {
			ids = followers ? mTwitter.getFollowersIDs(cursor) : mTwitter.getFriendsIDs(cursor);
			pages.add(ids.getIDs());
			len += ids.getIDs().length;
			cursor = ids.getNextCursor();
		} while (ids.hasNext());

		// Sized exactly from the summed page lengths, so the copy loop fills every slot.
		long[] ret = new long[len];
		int pos = 0;
		for (long[] page : pages) {
			System.arraycopy(page, 0, ret, pos, page.length);
			pos += page.length;
		}
		return ret;
	}

	/**
	 * Splits ids into chunks of LOOKUP_MAX. Each chunk costs two requests: lookupFriendships for
	 * relationships and lookupUsers for profiles, joined by user ID. Example: 250 IDs give chunks
	 * [0,100), [100,200) and [200,250), so six requests. An empty array makes no request and
	 * returns an empty list. An ID missing from the lookupUsers response produces no entry.
	 */
	public List<UserModel> getUsersByIds(long[] ids) throws TwitterException {
		List<UserModel> list = new ArrayList<UserModel>(ids.length);
		for (int i = 0; i < ids.length; i += LOOKUP_MAX) {
			long[] part = Arrays.copyOfRange(ids, i, Math.min(i + LOOKUP_MAX, ids.length));
			// Rebuilt for each chunk, because relationships are only needed for the users in the
			// same chunk.
			Map<Long, Friendship> friendships = new HashMap<Long, Friendship>();
			for (Friendship f : mTwitter.lookupFriendships(part)) {
				friendships.put(f.getId(), f);
			}
			for (User u : mTwitter.lookupUsers(part)) {
				Friendship f = friendships.get(u.getId());
				// A user with no Friendship entry gets false for both flags. isFollowing means the
				// account follows the user, isFollowedBy the reverse, matching the constructor's
				// isFollow and isFollower order.
				list.add(new UserModel(u, mAccountModel,
						f != null && f.isFollowing(), f != null && f.isFollowedBy()));
			}
		}
		return list;
	}

	/**
	 * Duplicate IDs collapse to one entry, the last one built. HashMap iteration order is
	 * unspecified.
	 */
	public Map<Long, UserModel> getUsersMapByIds(long[] ids) throws TwitterException {
		Map<Long, UserModel> map = new HashMap<Long, UserModel>();
		for (UserModel u : getUsersByIds(ids)) {
			map.put(u.getId(), u);
		}
		return map;
	}

	/**
	 * Returns true when the API returned a user. API or network failures throw rather than return
	 * false.
	 */
	public boolean follow(long userId) throws TwitterException {
		return mTwitter.createFriendship(userId) != null;
	}

	/**
	 * Same contract as follow: true on a returned user, and an exception on failure.
	 */
	public boolean unFollow(long userId) throws TwitterException {
		return mTwitter.destroyFriendship(userId) != null;
	}

	private static SharedPreferences getSP(Context context) {
		return context.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns 0 when no ID is stored.
	 */
	public static long getTwitterID(Context context) {
		return getSP(context).getLong("twitter_id", 0);
	}

	/**
	 * Returns null when the key is absent, and so do the token and secret getters below.
	 */
	public static String getTwitterName(Context context) {
		return getSP(context).getString("twitter_name", null);
	}

	public static String getTwitterToken(Context context) {
		return getSP(context).getString("twitter_token", null);
	}

	public static String getTwitterTokenSecret(Context context) {
		return getSP(context).getString("twitter_token_secret", null);
	}
}
