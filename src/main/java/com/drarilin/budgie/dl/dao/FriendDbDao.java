/*
 * Keeps per-account follower data in three separate SQLite files: new followers, removers (rows
 * stored by the remover methods), and a full follower snapshot. Each file has its own open helper
 * at schema version 2. Every method builds a new helper from mContext, opens a connection, works,
 * and closes it. If the connection can't be opened, writes return silently and reads return null.
 * Rows are tied to an account by ac_id, and clearDataByTwitterId wipes one account from all three
 * stores.
 */
package com.drarilin.budgie.dl.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.drarilin.budgie.dl.model.UserIdModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FriendDbDao {

	/**
	 * Held strongly and handed to a new helper on every call; no helper or connection is cached
	 * between calls.
	 */
	private Context mContext;
	
	public FriendDbDao(Context c){
		mContext = c;     
	}
	
	/**
	 * One row per user id, with add_date in epoch milliseconds and ac_id naming the owning
	 * account.
	 */
	private static class RemoverDbOpenHelper extends SQLiteOpenHelper {

		private WeakReference<Context> mContext;

		public RemoverDbOpenHelper(Context context) {
			super(context, "budgie_remover.db", null, 2);
			mContext = new WeakReference<Context>(context);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE tbl_remover " + 
					"(_id INTEGER PRIMARY KEY AUTOINCREMENT," + 
					"user_id INTEGER NOT NULL," + 
					"add_date INTEGER NOT NULL," + 
					"ac_id INTEGER NOT NULL);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Version 1 tables had no ac_id column. The added column defaults to the id TwitterDao
			// returns at upgrade time, so all existing rows are assigned to that account.
			if (oldVersion <= 1) {
				db.execSQL("ALTER TABLE tbl_remover ADD ac_id INTEGER NOT NULL DEFAULT " + 
						TwitterDao.getTwitterID(mContext.get()) + ";");
			}
		}
	}

	/**
	 * Every row in the batch gets the same add_date, read once before the loop. All inserts commit
	 * together, and an empty array inserts nothing.
	 */
	public void setNewRemovers(long[] ids, long acId){
		SQLiteDatabase db = null;
		try {
			db = (new RemoverDbOpenHelper(mContext)).getWritableDatabase();
		} catch (SQLiteException e) {
			return;
		}
		Date d = new Date();
		db.beginTransaction();
		for(int i=0;i<ids.length;i++){
			ContentValues v = new ContentValues();
			v.put("user_id", ids[i]);
			v.put("add_date", d.getTime());
			v.put("ac_id", acId);
			db.insert("tbl_remover", null, v);
		}
		// Without this mark, endTransaction would roll back every insert in the batch.
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}
		
	/**
	 * Single insert with a caller-chosen date and no transaction. An existing row with the same
	 * user_id and ac_id is not checked for, so duplicates are kept.
	 */
	public void setNewRemover(long userId, Date removeDate, long acId){
		SQLiteDatabase db = null;
		try {
			db = (new RemoverDbOpenHelper(mContext)).getWritableDatabase();
		} catch (SQLiteException e) {
			return;
		}
		ContentValues v = new ContentValues();
		v.put("user_id", userId);
		v.put("add_date", removeDate.getTime());
		v.put("ac_id", acId);
		db.insert("tbl_remover", null, v);
		db.close();
	}
	
	public void setNewRemover(UserIdModel remover){
		setNewRemover(remover.getUserId(), remover.getDate(), remover.getAcId());
	}
	
	public void setNewFollowers(long[] ids, long acId){
		SQLiteDatabase db = null;
		try {
			db = (new FollowerDbOpenHelper(mContext)).getWritableDatabase();
		} catch (SQLiteException e) {
			return;
		}
		Date d = new Date();
		db.beginTransaction();
		for(int i=0;i<ids.length;i++){
			ContentValues v = new ContentValues();
			v.put("user_id", ids[i]);
			v.put("add_date", d.getTime());
			v.put("ac_id", acId);
			db.insert("tbl_follower", null, v);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}
		
	public void setNewFollower(long userId, Date followDate, long acId){
		SQLiteDatabase db = null;
		try {
			db = (new FollowerDbOpenHelper(mContext)).getWritableDatabase();
		} catch (SQLiteException e) {
			return;
		}
		ContentValues v = new ContentValues();
		v.put("user_id", userId);
		v.put("add_date", followDate.getTime());
		v.put("ac_id", acId);
		db.insert("tbl_follower", null, v);
		db.close();
	}
	
	public void setNewFollower(UserIdModel follower){
		setNewFollower(follower.getUserId(), follower.getDate(), follower.getAcId());
	}
	
	/**
	 * The array is sized from the cursor count and filled newest add_date first, across all
	 * accounts. The query sets no order for rows with equal dates.
	 */
	public UserIdModel[] getAllNewRemovers(){
		UserIdModel[] removers = null;
		SQLiteDatabase db = null;
		try {
			 db = (new RemoverDbOpenHelper(mContext)).getReadableDatabase();
		} catch (SQLiteException e) {
			return removers;
		}
		Cursor c = db.query("tbl_remover", null, null, null, null, null, "add_date desc", null);
		removers = new UserIdModel[c.getCount()];
		if (c.moveToFirst()) {
			int position = 0;
			do {
				removers[position] = new UserIdModel(
						c.getLong(c.getColumnIndex("user_id")), 
						new Date(c.getLong(c.getColumnIndex("add_date"))), 
						c.getLong(c.getColumnIndex("ac_id")));
				position++;
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return removers;
	}
	
	public UserIdModel[] getAllNewRemovers(long acId){
		UserIdModel[] removers = null;
		SQLiteDatabase db = null;
		try {
			 db = (new RemoverDbOpenHelper(mContext)).getReadableDatabase();
		} catch (SQLiteException e) {
			return removers;
		}
		Cursor c = db.query("tbl_remover", null, "ac_id=?",
				new String[]{Long.toString(acId)}, null, null, "add_date desc", null);
		removers = new UserIdModel[c.getCount()];
		if (c.moveToFirst()) {
			int position = 0;
			do {
				removers[position] = new UserIdModel(
						c.getLong(c.getColumnIndex("user_id")), 
						new Date(c.getLong(c.getColumnIndex("add_date"))), 
						c.getLong(c.getColumnIndex("ac_id")));
				position++;
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return removers;
	}
		
	public UserIdModel[] getAllNewFollowers(){
		UserIdModel[] followers = null;
		SQLiteDatabase db = null;
		try {
			 db = (new FollowerDbOpenHelper(mContext)).getReadableDatabase();
		} catch (SQLiteException e) {
			return followers;
		}
		// The _id tiebreak keeps a batch from setNewFollowers, whose rows share one add_date, in
		// insertion order. For example, ids {5, 9} stored as _id 10 and 11 come back 5 then 9.
		Cursor c = db.query("tbl_follower", null, null, null, null, null, "add_date desc, _id asc");
		followers = new UserIdModel[c.getCount()];
		if (c.moveToFirst()) {
			int position = 0;
			do {
				followers[position] = new UserIdModel(
						c.getLong(c.getColumnIndex("user_id")), 
						new Date(c.getLong(c.getColumnIndex("add_date"))), 
						c.getLong(c.getColumnIndex("ac_id")));
				position++;
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return followers;
	}
	
	public UserIdModel[] getAllNewFollowers(long acId){
		UserIdModel[] followers = null;
		SQLiteDatabase db = null;
		try {
			 db = (new FollowerDbOpenHelper(mContext)).getReadableDatabase();
		} catch (SQLiteException e) {
			return followers;
		}
		Cursor c = db.query("tbl_follower", null, "ac_id=?",
				new String[]{Long.toString(acId)}, null, null, "add_date desc, _id asc");
		followers = new UserIdModel[c.getCount()];
		if (c.moveToFirst()) {
			int position = 0;
			do {
				followers[position] = new UserIdModel(
						c.getLong(c.getColumnIndex("user_id")), 
						new Date(c.getLong(c.getColumnIndex("add_date"))), 
						c.getLong(c.getColumnIndex("ac_id")));
				position++;
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return followers;
	}
	
	public void clearNewRemover(){
		SQLiteDatabase db = null;
		try{
			db = (new RemoverDbOpenHelper(mContext)).getWritableDatabase();
		}catch (SQLiteException e) {
			return;
		}
		db.delete("tbl_remover", null, null);
		db.close();
	}
	
	public void clearNewRemover(long acId){
		SQLiteDatabase db = null;
		try{
			db = (new RemoverDbOpenHelper(mContext)).getWritableDatabase();
		}catch (SQLiteException e) {
			return;
		}
		db.delete("tbl_remover", "ac_id=?", new String[]{Long.toString(acId)});
		db.close();
	}
	
	public void clearNewFollower(){
		SQLiteDatabase db = null;
		try{
			db = (new FollowerDbOpenHelper(mContext)).getWritableDatabase();
		}catch (SQLiteException e) {
			return;
		}
		db.delete("tbl_follower", null, null);
		db.close();
	}
	
	public void clearNewFollower(long acId){
		SQLiteDatabase db = null;
		try{
			db = (new FollowerDbOpenHelper(mContext)).getWritableDatabase();
		}catch (SQLiteException e) {
			return;
		}
		db.delete("tbl_follower", "ac_id=?", new String[]{Long.toString(acId)});
		db.close();
	}
	
	/**
	 * acId is a boxed Long that is unboxed for the query, so it must not be null. All deletes
	 * share one transaction, and ids that are not stored delete nothing.
	 */
	public void removeNewFollower(long[] ids, Long acId){
		SQLiteDatabase db = null;
		try{
			db = (new FollowerDbOpenHelper(mContext)).getWritableDatabase();
		}catch (SQLiteException e) {
			return;
		}
		db.beginTransaction();
		for(int i=0;i<ids.length;i++){
			db.delete("tbl_follower", "user_id=? AND ac_id=?",
					new String[]{Long.toString(ids[i]),Long.toString(acId)});
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}
	
	/**
	 * Same schema and version 1 upgrade as the remover store, in its own database file.
	 */
	private static class FollowerDbOpenHelper extends SQLiteOpenHelper {
		
		private WeakReference<Context> mContext;

		public FollowerDbOpenHelper(Context context) {
			super(context, "budgie_follower.db", null, 2);
			mContext = new WeakReference<Context>(context);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE tbl_follower " + 
					"(_id INTEGER PRIMARY KEY AUTOINCREMENT," + 
					"user_id INTEGER NOT NULL," + 
					"add_date INTEGER NOT NULL," + 
					"ac_id INTEGER NOT NULL);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion <= 1) {

				db.execSQL("ALTER TABLE tbl_follower ADD ac_id INTEGER NOT NULL DEFAULT " + 
						TwitterDao.getTwitterID(mContext.get()) + ";");
			}
		}
	}
	
	/**
	 * Replaces the account's whole snapshot: old rows for acId are deleted and the new ids
	 * inserted in one transaction. Readers therefore see either the old set or the new one. An
	 * empty array leaves the account with no rows.
	 */
	public void setAllFollowers(long[] followers, long acId){
		SQLiteDatabase db = null;
		try {
			db = (new AllFollowerDbOpenHelper(mContext)).getWritableDatabase();
		} catch (SQLiteException e) {
			return;
		}
		db.beginTransaction();
		db.delete("tbl_allfollower", "ac_id=?", new String[]{Long.toString(acId)});
		for(long f : followers){
			ContentValues v = new ContentValues();
			v.put("user_id",f);
			v.put("ac_id", acId);
			db.insert("tbl_allfollower", null, v);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}
	
	public long[] getAllFollowers(Long acId){
		long[] allFollowers = null;
		SQLiteDatabase db = null;
		try {
			 db = (new AllFollowerDbOpenHelper(mContext)).getReadableDatabase();
		} catch (SQLiteException e) {
			return allFollowers;
		}
		// Sorted ascending by user_id; the array is empty when acId has no rows.
		Cursor c = db.query("tbl_allfollower", null, "ac_id=?", new String[]{Long.toString(acId)}, null, null, "user_id asc", null);
		allFollowers = new long[c.getCount()];
		if (c.moveToFirst()) {
			int position = 0;
			do {
				allFollowers[position] = c.getLong(c.getColumnIndex("user_id"));
				position++;
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return allFollowers;
	}
	
	public List<Long> getAllFollowersList(Long acId){
		List<Long> allFollowers = null;
		SQLiteDatabase db = null;
		try {
			 db = (new AllFollowerDbOpenHelper(mContext)).getReadableDatabase();
		} catch (SQLiteException e) {
			return allFollowers;
		}
		Cursor c = db.query("tbl_allfollower", null, "ac_id=?", new String[]{Long.toString(acId)}, null, null, "user_id asc", null);
		allFollowers = new ArrayList<Long>(c.getCount());
		if (c.moveToFirst()) {
			do {
				allFollowers.add(c.getLong(c.getColumnIndex("user_id")));
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return allFollowers;
	}
	
	/**
	 * The date is null because tbl_allfollower has no add_date column. ac_id is taken from the
	 * argument, not read from the row.
	 */
	public List<UserIdModel> getAllFollowersUserIdModelList(Long acId){
		List<UserIdModel> allFollowers = null;
		SQLiteDatabase db = null;
		try {
			 db = (new AllFollowerDbOpenHelper(mContext)).getReadableDatabase();
		} catch (SQLiteException e) {
			return allFollowers;
		}
		Cursor c = db.query("tbl_allfollower", null, "ac_id=?", new String[]{Long.toString(acId)}, null, null, "user_id asc", null);
		allFollowers = new ArrayList<UserIdModel>(c.getCount());
		if (c.moveToFirst()) {
			do {
				allFollowers.add(new UserIdModel(
						c.getLong(c.getColumnIndex("user_id")),
						null,
						acId));
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return allFollowers;
	}
	
	public void clearAllFollowers(long twid){
		SQLiteDatabase db = null;
		try{
			db = (new AllFollowerDbOpenHelper(mContext)).getWritableDatabase();
		}catch (SQLiteException e) {
			return;
		}
		db.delete("tbl_allfollower", "ac_id=?", 
				new String[]{
					Long.toString(twid)
				});
		db.close();
	}
	
	/**
	 * Each clear opens its own database and no transaction spans them. If one fails to open, the
	 * others still run and the account is only partly cleared.
	 */
	public void clearDataByTwitterId(long twid){
		clearNewFollower(twid);
		clearNewRemover(twid);
		clearAllFollowers(twid);
	}
	
	/**
	 * Snapshot table with no add_date; version 1 files get ac_id added the same way as in the
	 * other two stores.
	 */
	private static class AllFollowerDbOpenHelper extends SQLiteOpenHelper {
		
		private WeakReference<Context> mContext;

		public AllFollowerDbOpenHelper(Context context) {
			super(context, "budgie_allfollower.db", null, 2);
			mContext = new WeakReference<Context>(context);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE tbl_allfollower " + 
					"(_id INTEGER PRIMARY KEY AUTOINCREMENT," + 
					"user_id INTEGER NOT NULL," + 
					"ac_id INTEGER NOT NULL);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion <= 1) {

				db.execSQL("ALTER TABLE tbl_allfollower ADD ac_id INTEGER NOT NULL DEFAULT " + 
						TwitterDao.getTwitterID(mContext.get()) + ";");
				
			}
		}
	}
}
