/*
 * Shows a list of users built from locally stored id lists. The arguments choose the mode, and the
 * loading code handles the new-follower and remover modes. Loading runs in stages: makeList starts
 * a database loader for the ids (in follower mode the stored follower ids can be appended),
 * makeList2 hands the first page of ids to a detail loader, and makeList3 installs the adapter and
 * a "more" footer. Clicking the footer runs getListNext, which loads the next page under the same
 * detail loader id and appends it, then getListNext2 refreshes the list. mUserIdModelList holds
 * all ids, mItemOffset how many were already sent to a detail loader, and mUserModelList the
 * loaded users.
 */
package com.drarilin.budgie.pl.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drarilin.budgie.R;
import com.drarilin.budgie.dl.model.AccountModel;
import com.drarilin.budgie.dl.model.UserIdModel;
import com.drarilin.budgie.dl.model.UserModel;
import com.drarilin.budgie.pl.adapter.ListitemAdapter;
import com.drarilin.budgie.sl.Pref;
import com.drarilin.budgie.sl.loader.FollowerIdsDbLoaderCallbacks;
import com.drarilin.budgie.sl.loader.NewFollowerDBLoaderCallbacks;
import com.drarilin.budgie.sl.loader.NewFollowerLoaderCallbacks;
import com.drarilin.budgie.sl.loader.NewRemoverDBLoaderCallbacks;
import com.drarilin.budgie.sl.loader.NewRemoverLoaderCallbacks;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import twitter4j.TwitterException;

public class NewUserListFragment extends ListFragment {

	/**
	 * 新着を表示する mode で使う
	 */
	public static final int MODE_FOLLOWER = 1;
	/**
	 * リムーブを表示する mode で使う
	 */
	public static final int MODE_REMOVER = 2;
	/**
	 * フォローを表示する mode で使う
	 */
	public static final int MODE_FOLLOW = 3;

	/**
	 * mode。引数で表示内容を決めるキー
	 */
	public static final String KEY_MODE = "mode";

	/**
	 * アカウントモデルのキー
	 */
	public static final String KEY_ACCOUNT_MODEL = "accountModel";

	/**
	 * ListFragment の内部コンテナに付ける id
	 */
	private static final int INTERNAL_PROGRESS_CONTAINER_ID = 0xff0002;
	/**
	 * setListShown in the support ListFragment looks up the progress and list containers by these
	 * two ids, which is why onCreateView assigns them to the containers of the custom layout.
	 */
	private static final int INTERNAL_LIST_CONTAINER_ID = 0xff0003;

	/**
	 * 新着ユーザをロードするローダ id
	 */
	private final static int NEW_FOLLOWER_DB_LOADER_ID = 0;

	/**
	 * 新着ユーザの詳細情報をロードするローダ id
	 */
	private final static int NEW_FOLLOWER_LOADER_ID = 2;

	/**
	 * フォロワー id リスト（addFollowerList == true で使う）をロードするローダ id
	 */
	private final static int FOLLOWER_IDS_DB_LOADER_ID = 1;

	/**
	 * 前回 view を離れた時のスクロール位置
	 */
	private int mY = 0;
	/**
	 * Adapter index of the first visible row, paired with mY, that row's top offset in pixels
	 * (negative when it is partly scrolled off); onPause records both and onActivityCreated
	 * restores them with setSelectionFromTop.
	 */
	private int mPosition = 0;
	/**
	 * アカウント情報
	 */
	private AccountModel mAccountModel;

	/**
	 * リストモード
	 * @see NewUserListFragment#MODE_FOLLOWER
	 * @see NewUserListFragment#MODE_REMOVER
	 * @see NewUserListFragment#MODE_FOLLOW
	 */
	private int mMode;

	/**
	 * 表示リスト
	 */
	private ArrayList<UserModel> mUserModelList;

	/**
	 * フッタ表示で使う view
	 */
	private View mFooterView;

	/**
	 * All ids to show, in order: replaced by the database loader result in makeList, possibly
	 * extended with follower ids, then cut into pages by makeList2 and getListNext using
	 * mItemOffset; it starts empty so a failed first database load still yields an empty list.
	 */
	private ArrayList<UserIdModel> mUserIdModelList = new ArrayList<UserIdModel>();

	/**
	 * 表示済みのインデックス
	 */
	private int mItemOffset = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only a recreated fragment has saved state; mMode and mAccountModel read here are
		// overwritten from the arguments in onCreateView and onActivityCreated, so the arguments
		// remain the source of both.
		if (savedInstanceState != null) {
			mY = savedInstanceState.getInt("mY");
			mPosition = savedInstanceState.getInt("mPosition");
			mAccountModel = savedInstanceState.getParcelable("mAccountModel");
			mMode = savedInstanceState.getInt("mMode");
			mUserModelList = savedInstanceState.getParcelableArrayList("mUserModelList");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mMode = getArguments().getInt(KEY_MODE);

		View v = inflater.inflate(R.layout.follow_list, container, false);

		// テキストのセット
		TextView listLabel = (TextView)v.findViewById(R.id.followListLabel);
		TextView emp = (TextView) v.findViewById(android.R.id.empty);
		// A mode outside the three constants keeps the label and empty text from the layout.
		if (mMode == MODE_FOLLOWER) {
			listLabel.setText(R.string.followerlist_list_label);
			emp.setText(R.string.followerlist_no_list);
		} else if (mMode == MODE_REMOVER) {
			listLabel.setText(R.string.removelist_list_label);
			emp.setText(R.string.removelist_no_list);
		} else if (mMode == MODE_FOLLOW) {
			listLabel.setText(R.string.followlist_list_label);
			emp.setText(R.string.followlist_no_list);
		}

		// プログレスとリストのコンテナに ListFragment の内部 id を付ける
		ProgressBar pb = (ProgressBar) v.findViewById(android.R.id.progress);
		((LinearLayout)pb.getParent()).setId(INTERNAL_PROGRESS_CONTAINER_ID);
		ListView lv = (ListView) v.findViewById(android.R.id.list);
		lv.setItemsCanFocus(false);
		((FrameLayout)lv.getParent()).setId(INTERNAL_LIST_CONTAINER_ID);

		// The footer is inflated once per view and is attached or detached later by makeList3 and
		// getListNext2 depending on whether ids remain.
		mFooterView = inflater.inflate(R.layout.list_item_more, null);
		mFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//　実行中の読み込みが無いことを確認する
				if (!getLoaderManager().hasRunningLoaders()) {
					getListNext();
				}
			}
		});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// リストの準備
		ListView lv = getListView();
		lv.setScrollingCacheEnabled(false);
		// On a first creation both values are 0, which shows the top of the list.
		lv.setSelectionFromTop(mPosition, mY);

		// アカウント情報
		mAccountModel = getArguments().getParcelable(KEY_ACCOUNT_MODEL);

		// 表示内容の読み込み
		viewUserList();
	}

	@Override
	public void onPause() {
		ListView lv = getListView();
		// Position is recorded only when users are loaded and a row is drawn; otherwise the
		// earlier values are kept for the next restore.
		if (mUserModelList != null && mUserModelList.size() > 0 && lv != null) {
			// スクロール位置を記憶
			View v = lv.getChildAt(0);
			if (v != null) {
				mPosition = lv.getFirstVisiblePosition();
				mY = lv.getChildAt(0).getTop();
			}
		}

		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// おかわりで最後のページだけになったローダは、view の再生成で使い回さない
		getLoaderManager().destroyLoader(NEW_FOLLOWER_LOADER_ID);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("mY", mY);
		outState.putInt("mPosition", mPosition);
		outState.putParcelable("mAccountModel", mAccountModel);
		outState.putInt("mMode", mMode);
		outState.putParcelableArrayList("mUserModelList", mUserModelList);
	}

	@Override
	public void setEmptyText(CharSequence text) {
		// The cast requires the ListView's empty view, taken from android.R.id.empty in the
		// layout, to be a TextView.
		TextView tv = (TextView) getListView().getEmptyView();
		tv.setText(text);
	}

	/**
	 * 対象アカウントを変更します
	 */
	public void notifyAccountChange() {

		// アカウント情報
		mAccountModel = getArguments().getParcelable(KEY_ACCOUNT_MODEL);

		// ローダのリセット
		LoaderManager lm = getLoaderManager();
		// initLoader reuses a live loader with the same id and its cached result, so all three are
		// destroyed to make the next makeList(false) read fresh data for the new account.
		lm.destroyLoader(NEW_FOLLOWER_DB_LOADER_ID);
		lm.destroyLoader(FOLLOWER_IDS_DB_LOADER_ID);
		lm.destroyLoader(NEW_FOLLOWER_LOADER_ID);

		// リストの読み込み
		if (isResumed()) {
			// When not resumed nothing loads here; the list is rebuilt by a later viewUserList
			// call such as the one in onActivityCreated.
			viewUserList();
		}
	}

	//----------------------------------------------------------------------------------------------
	// 表示リストの処理
	//----------------------------------------------------------------------------------------------
	/**
	 * 表示リストを生成して活性化します
	 * <br>UserModel を取得して表示します
	 * @param pUpdate
	 * 		true はローダを再起動する
	 */
	public void makeList(boolean pUpdate) {
		// Loaders get the application context rather than the activity, so they hold no reference
		// to it.
		final Context c = getActivity().getApplicationContext();

		// Hides the list behind the progress view and resets paging; mItemOffset stays 0 until
		// makeList2 takes the first page.
		setListShown(false);
		mItemOffset = 0;

		// DBの読み込み
		if (mMode == MODE_FOLLOWER) {
			NewFollowerDBLoaderCallbacks cb = new NewFollowerDBLoaderCallbacks(c, mAccountModel,
					new NewFollowerDBLoaderCallbacks.CallbacksListener() {
				@Override
				public void onLoadFinished(AccountModel pAccountModel,
						ArrayList<UserIdModel> pUserIdModelList) {

					// リストの保存
					mUserIdModelList = pUserIdModelList;

					// 設定されていれば、フォロワーの id を加える
					Context c = getActivity().getApplicationContext();
					Pref pref = new Pref(c);
					// The follower-id loader is chained from the first result so makeList2 only
					// runs once the combined list is ready.
					if (pref.getAddFollowerList()) {
						FollowerIdsDbLoaderCallbacks cb = new FollowerIdsDbLoaderCallbacks(c,
								pAccountModel, new FollowerIdsDbLoaderCallbacks.CallbacksListener() {
							@Override
							public void onLoadFinished(AccountModel pAccountModel,
									List<UserIdModel> pIds) {

								// addAll keeps ids that appear in both lists, so such a user can
								// be listed twice.
								mUserIdModelList.addAll(pIds);
								makeList2(pUpdate);
							}
						});
						NewUserListFragment.this.getLoaderManager().restartLoader(
								FOLLOWER_IDS_DB_LOADER_ID, null, cb);
					} else {
						makeList2(pUpdate);
					}
				}

				@Override
				public void onLoadError(AccountModel pAccountModel,
						TwitterException e) {

					// On a database error makeList2 still runs with the mUserIdModelList held
					// before, so the previous ids (or none) are shown.
					makeList2(pUpdate);
				}
			});
			// true forces a new database read with restartLoader; false lets initLoader deliver
			// the data of a loader that is still alive under this id.
			if (pUpdate) {
				getLoaderManager().restartLoader(NEW_FOLLOWER_DB_LOADER_ID, null, cb);
			} else {
				getLoaderManager().initLoader(NEW_FOLLOWER_DB_LOADER_ID, null, cb);
			}

		} else if (mMode == MODE_REMOVER) {
			NewRemoverDBLoaderCallbacks cb = new NewRemoverDBLoaderCallbacks(c, mAccountModel,
					new NewRemoverDBLoaderCallbacks.CallbacksListener() {
				@Override
				public void onLoadFinished(AccountModel pAccountModel,
						ArrayList<UserIdModel> pUserIdModelList) {

					// リストの保存
					mUserIdModelList = pUserIdModelList;

					makeList2(pUpdate);
				}

				@Override
				public void onLoadError(AccountModel pAccountModel,
						TwitterException e) {

					makeList2(pUpdate);
				}
			});
			if (pUpdate) {
				// Remover mode uses the same loader ids as follower mode; one fragment has one
				// mode, so the two do not compete.
				getLoaderManager().restartLoader(NEW_FOLLOWER_DB_LOADER_ID, null, cb);
			} else {
				getLoaderManager().initLoader(NEW_FOLLOWER_DB_LOADER_ID, null, cb);
			}
		}
	}

	/**
	 * 表示リストを生成する処理の続き
	 * @param pUpdate
	 * 		true はローダを再起動する
	 */
	private void makeList2(boolean pUpdate) {
		final Context c = getActivity().getApplicationContext();

		// ローダのおかわり数
		Pref pref = new Pref(c);
		// Page size from the settings screen, used for the first page and for each footer click.
		final int maxCnt = pref.getListCount();

		// リストと件数の準備
		ArrayList<UserIdModel> newFollowList = new ArrayList<UserIdModel>();
		// Example: with 25 ids and a page size of 10 the first 10 go to the detail loader and
		// mItemOffset becomes 10; with 7 ids all 7 go, mItemOffset becomes 7 and makeList3 drops
		// the footer.
		if (mUserIdModelList.size() > maxCnt) {
			for (int i=0; i < maxCnt; i++) {
				newFollowList.add(mUserIdModelList.get(i));
			}
			// 表示件数
			mItemOffset = maxCnt;
		} else {
			// Here newFollowList is the same list object as mUserIdModelList, not a copy.
			newFollowList = mUserIdModelList;
			// 表示件数
			mItemOffset = mUserIdModelList.size();
		}

		if (mMode == MODE_FOLLOWER) {
			NewFollowerLoaderCallbacks cb = new NewFollowerLoaderCallbacks(c, mAccountModel,
					newFollowList, new NewFollowerLoaderCallbacks.CallbacksListener() {
				@Override
				public void onLoadFinished(AccountModel pAccountModel,
						ArrayList<UserModel> pUserModelList, TwitterException e) {

					// Replaces the displayed users; when e is also set, the partial result is
					// still shown along with the toast.
					mUserModelList = pUserModelList;

					if (e != null) {
						// 途中でエラーがある場合はメッセージを表示する
						showErrorToast(e);
					}

					// プログレスを消して List を表示させる
					makeList3();
				}

				@Override
				public void onLoadError(AccountModel pAccountModel,
						TwitterException e) {

					showErrorToast(e);

					// プログレスを消して List を表示させる
					makeList3();
				}
			});
			if (pUpdate) {
				getLoaderManager().restartLoader(NEW_FOLLOWER_LOADER_ID, null, cb);
			} else {
				getLoaderManager().initLoader(NEW_FOLLOWER_LOADER_ID, null, cb);
			}

		} else if (mMode == MODE_REMOVER) {
			NewRemoverLoaderCallbacks cb = new NewRemoverLoaderCallbacks(c, mAccountModel,
					newFollowList, new NewRemoverLoaderCallbacks.CallbacksListener() {
				@Override
				public void onLoadFinished(AccountModel pAccountModel,
						ArrayList<UserModel> pUserModelList, TwitterException e) {

					mUserModelList = pUserModelList;

					if (e != null) {
						// 途中でエラーがある場合はメッセージを表示する
						showErrorToast(e);
					}

					makeList3();
				}

				@Override
				public void onLoadError(AccountModel pAccountModel,
						TwitterException e) {

					showErrorToast(e);

					makeList3();
				}
			});
			if (pUpdate) {
				getLoaderManager().restartLoader(NEW_FOLLOWER_LOADER_ID, null, cb);
			} else {
				getLoaderManager().initLoader(NEW_FOLLOWER_LOADER_ID, null, cb);
			}
		}
	}

	/**
	 * 表示リストを生成する処理の続き
	 */
	private void makeList3() {
		// アダプタの生成
		ListitemAdapter adp = new ListitemAdapter(this.getActivity(), R.layout.list_item,
				mUserModelList);
		// The footer is removed before being added so it is attached once per rebuild, and it is
		// added before setListAdapter because older ListView versions accept footers only before
		// an adapter is set.
		setListShown(false);

		// フッダの追加
		ListView listView = getListView();
		listView.removeFooterView(mFooterView);
		listView.addFooterView(mFooterView);

		setListAdapter(adp);
		// The footer stays only if at least one user was loaded and ids remain past mItemOffset:
		// 25 ids with offset 10 keeps it, 7 ids with offset 7 removes it.
		if (adp.getCount() > 0 && mItemOffset < mUserIdModelList.size()) {
			// 「さらに取得する」を表示
			showListMore();
		} else {
			// 「さらに取得する」は表示しない
			listView.removeFooterView(mFooterView);
		}
		setListShown(true);
	}

	/**
	 * リストを新しくします
	 */
	public void viewUserList() {
		// Uses initLoader, so data of loaders still alive is reused instead of read again.
		makeList(false);
		updateDate();
	}

	/**
	 * 更新日時を表示します
	 */
	public void updateDate() {
		TextView label = (TextView)getView().findViewById(R.id.followListLastupdateTxt);
		Pref pref = new Pref(this.getActivity().getApplicationContext());
		Date date = pref.getUpdateDate();
		// A missing update date shows as empty; otherwise the device's default date-time format is
		// used.
		label.setText(date == null ? "" : SimpleDateFormat.getDateTimeInstance().format(date));
	}

	/**
	 * 指定数のおかわりをロードします
	 */
	private void getListNext() {
		final Context c = getActivity().getApplicationContext();

		// プログレス表示
		showListLoading();

		// おかわり数
		Pref pref = new Pref(c);
		final int maxCnt = pref.getListCount();

		// 今から取り出すリストの準備
		ArrayList<UserIdModel> newFollowList = new ArrayList<UserIdModel>();
		// Example with 25 ids, page 10, offset 10: 15 is above 10, so ids 10 to 19 are taken and
		// the offset becomes 20; next click 5 is not, so ids 20 to 24 are taken and the offset
		// becomes 25, which makes getListNext2 drop the footer. The offset advances before
		// loading, so ids of a failed page are not retried.
		if (mUserIdModelList.size() - mItemOffset > maxCnt) {
			// ここでは常に表示済み件数からの読み込みになるので最後までのロードが可能になる
			for (int i=mItemOffset; i < mItemOffset + maxCnt; i++) {
				newFollowList.add(mUserIdModelList.get(i));
			}
			// 表示済み件数
			mItemOffset += maxCnt;
		} else {
			for (int i = mItemOffset; i < mUserIdModelList.size(); i++) {
				newFollowList.add(mUserIdModelList.get(i));
			}
			// 表示済み件数
			mItemOffset = mUserIdModelList.size();
		}

		if (mMode == MODE_FOLLOWER) {
			NewFollowerLoaderCallbacks cb = new NewFollowerLoaderCallbacks(c, mAccountModel,
					newFollowList, new NewFollowerLoaderCallbacks.CallbacksListener() {
				// Appends to the list set by makeList2; the adapter is notified only afterwards in
				// getListNext2.
				@Override
				public void onLoadFinished(AccountModel pAccountModel,
						ArrayList<UserModel> pUserModelList, TwitterException e) {

					// リストへの追加
					mUserModelList.addAll(pUserModelList);

					if (e != null) {
						// 途中でエラーがある場合はメッセージを表示する
						showErrorToast(e);
					}

					// プログレスを消して List を表示させる
					getListNext2();
				}

				@Override
				public void onLoadError(AccountModel pAccountModel,
						TwitterException e) {

					showErrorToast(e);

					// プログレスを消して List を表示させる
					getListNext2();
				}
			});
			// Always restartLoader: the loader for the previous page, under the same id, must be
			// replaced by one for the new ids.
			getLoaderManager().restartLoader(NEW_FOLLOWER_LOADER_ID, null, cb);

		} else if (mMode == MODE_REMOVER) {
			NewRemoverLoaderCallbacks cb = new NewRemoverLoaderCallbacks(c, mAccountModel,
					newFollowList, new NewRemoverLoaderCallbacks.CallbacksListener() {
				@Override
				public void onLoadFinished(AccountModel pAccountModel,
						ArrayList<UserModel> pUserModelList, TwitterException e) {

					// リストへの追加
					mUserModelList.addAll(pUserModelList);

					if (e != null) {
						// 途中でエラーがある場合はメッセージを表示する
						showErrorToast(e);
					}

					// プログレスを消して List を表示させる
					getListNext2();
				}

				@Override
				public void onLoadError(AccountModel pAccountModel,
						TwitterException e) {

					showErrorToast(e);

					// プログレスを消して List を表示させる
					getListNext2();
				}
			});
			getLoaderManager().restartLoader(NEW_FOLLOWER_LOADER_ID, null, cb);
		}
	}

	/**
	 * list をリロードして表示させる（おかわりカウント用）
	 */
	private void getListNext2() {
		ListView listView = getListView();

		// 表示更新
		notifyListUpdate();

		// Same rule as makeList3, without the adapter count check since users were already shown.
		if (mItemOffset < mUserIdModelList.size()) {
			// 「さらに取得する」を表示
			showListMore();
		} else {
			// 「さらに取得する」は表示しない
			listView.removeFooterView(mFooterView);
		}

		setListShown(true);
	}

	@Override
	// リストビューがクリックされた時
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		UserModel u = (UserModel) l.getAdapter().getItem(position);

		// ユーザ情報フラグメント
		UserViewFragment uv = new UserViewFragment();
		Bundle b = new Bundle();
		b.putParcelable("userModel", u);
		b.putString("myTag", getTag());
		uv.setArguments(b);
		uv.setTargetFragment(NewUserListFragment.this, 0 );
		uv.show(getFragmentManager(), "userView");
	}

	/**
	 * 表示を更新するのみです
	 */
	public void notifyListUpdate() {
		BaseAdapter adapter = (BaseAdapter) getListAdapter();

		if (adapter != null) {
			// The adapter is null until makeList3 has run once.
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 「さらに取得する」フッタのプログレスを表示します
	 */
	private void showListLoading(){
		// Switches the footer to its loading label with the progress visible; showListMore
		// reverses both.
		TextView t = (TextView) mFooterView.findViewById(R.id.listItemMoreLabel);
		t.setText(R.string.listitem_more_label_loading);
		View progress = mFooterView.findViewById(R.id.listItemMoreProgress);
		progress.setVisibility(View.VISIBLE);
	}

	/**
	 * 「さらに取得する」フッタを表示します
	 */
	private void showListMore(){
		TextView t = (TextView) mFooterView.findViewById(R.id.listItemMoreLabel);
		t.setText(R.string.listitem_more_label_more);
		View progress = mFooterView.findViewById(R.id.listItemMoreProgress);
		progress.setVisibility(View.GONE);
	}

	/**
	 * エラーメッセージを簡易表示します
	 * @param e
	 */
	private void showErrorToast(TwitterException e) {
		// Uses the message carried by the Twitter exception when there is one, otherwise the app's
		// generic error string.
		Toast.makeText(getActivity().getApplicationContext(),
				e.isErrorMessageAvailable() ? e.getErrorMessage() : getString(R.string.error_twitter),
				Toast.LENGTH_LONG).show();
	}
}
