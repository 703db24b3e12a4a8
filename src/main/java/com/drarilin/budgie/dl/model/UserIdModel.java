/*
 * Immutable record pairing a user ID with a date and the ID in mAcId, read from rows of
 * FriendDbDao.
 */
package com.drarilin.budgie.dl.model;

import java.util.Date;

/**
 * FriendDbDao の 1 行（全フォロワーの行では date は null）
 */
public class UserIdModel {
	private long mUserId;
	private Date mDate;
	private long mAcId;

	/**
	 * All three values are fixed here, and date may be null as the class comment notes.
	 */
	public UserIdModel(long userId, Date date, long acId) {
		mUserId = userId;
		mDate = date;
		mAcId = acId;
	}

	public long getUserId() {
		return mUserId;
	}

	public Date getDate() {
		return mDate;
	}

	public long getAcId() {
		return mAcId;
	}
}
