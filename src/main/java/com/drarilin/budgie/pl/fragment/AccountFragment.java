/*
 * Activity, despite its name, for managing signed-in accounts. Accounts from AccountDao are shown
 * as user rows loaded through AccountLoaderCallbacks. A tap returns the account's index with
 * RESULT_ACCOUNT_SELECT, and a confirmed long press deletes the account and its FriendDbDao data
 * and reloads. Adding an account runs OAuthTask twice: first it fetches a request token into
 * sRequestToken and opens the browser, then onNewIntent receives the callback and passes the
 * verifier in. The second run saves the account, schedules the alarm and finishes with
 * RESULT_ACCOUNT_ADD.
 */
package com.drarilin.budgie.pl.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.drarilin.budgie.R;
import com.drarilin.budgie.dl.dao.AccountDao;
import com.drarilin.budgie.dl.dao.FriendDbDao;
import com.drarilin.budgie.dl.dao.TwitterDao;
import com.drarilin.budgie.dl.model.AccountModel;
import com.drarilin.budgie.dl.model.UserModel;
import com.drarilin.budgie.pl.MainActivity;
import com.drarilin.budgie.pl.adapter.ListitemAdapter;
import com.drarilin.budgie.sl.loader.AccountLoaderCallbacks;
import com.drarilin.budgie.sl.service.AlarmService;

import java.util.ArrayList;
import java.util.List;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * アカウント画面。ログイン済みアカウントの一覧、選択、追加、削除
 */
public class AccountFragment extends AppCompatActivity implements AccountLoaderCallbacks.CallbacksListener {

	/** Twitter の認証後に戻るアドレス（マニフェストのインテントフィルタ） */
	public static final String CALLBACK_URL = "budgie://oauth";

	/** 認証中のリクエストトークン（ブラウザから戻るまで保持） */
	private static RequestToken sRequestToken;

	/**
	 * Replaced on every loadAccounts. indexOf maps tapped rows back to positions in this list.
	 */
	private ArrayList<AccountModel> mAccountModels;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);

		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);

		ListView list = (ListView) findViewById(R.id.accountList);
		// アカウントの選択
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// The extra holds the position in mAccountModels, found by ID, rather than the row
				// position in the ListView.
				data.putExtra("selectedUserIndex", indexOf((UserModel) parent.getItemAtPosition(position)));
				setResult(MainActivity.RESULT_ACCOUNT_SELECT, data);
				finish();
			}
		});
		// アカウントの削除
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final UserModel u = (UserModel) parent.getItemAtPosition(position);
				MsgDialog.showConfirm(AccountFragment.this,
						getString(R.string.account_remove_confirm_msg, u.getScreenName()),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Removes the account first, then its stored friend data, then
								// reloads so the list no longer shows it.
								new AccountDao(getApplicationContext()).removeAccount(u.getId());
								new FriendDbDao(getApplicationContext()).clearDataByTwitterId(u.getId());
								loadAccounts();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				return true;
			}
		});
		// アカウントの追加
		findViewById(R.id.accountAddButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new OAuthTask().execute();
			}
		});

		loadAccounts();

		// Starts sign-in right away when launched with startMode 1. Checking savedInstanceState
		// keeps a recreated activity from starting it again.
		if (savedInstanceState == null && getIntent().getIntExtra("startMode", 0) == 1) {
			new OAuthTask().execute();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// ブラウザでの認証からの戻り
		Uri uri = intent.getData();
		// The callback is used only if a request token is pending. After the process restarts,
		// sRequestToken is null and the return is ignored.
		if (uri != null && uri.toString().startsWith(CALLBACK_URL) && sRequestToken != null) {
			new OAuthTask().execute(uri.getQueryParameter("oauth_verifier"));
		}
	}

	/**
	 * destroyLoader before initLoader forces a fresh load with the new list. initLoader alone
	 * would keep an existing loader with its old callbacks and data.
	 */
	private void loadAccounts() {
		mAccountModels = new AccountDao(getApplicationContext()).getAccounts();
		LoaderManager lm = getSupportLoaderManager();
		lm.destroyLoader(0);
		lm.initLoader(0, null, new AccountLoaderCallbacks(getApplicationContext(), mAccountModels, this));
	}

	/**
	 * Returns 0 when no account matches, so an unknown row selects the first account.
	 */
	private int indexOf(UserModel u) {
		for (int i = 0; i < mAccountModels.size(); i++) {
			if (mAccountModels.get(i).getId() == u.getId()) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public void onLoadFinished(List<UserModel> users) {
		ListView list = (ListView) findViewById(R.id.accountList);
		list.setAdapter(new ListitemAdapter(this, R.layout.list_item, users));
	}

	@Override
	public void onLoadError(TwitterException exception) {
		ListView list = (ListView) findViewById(R.id.accountList);
		list.setAdapter(new ListitemAdapter(this, R.layout.list_item, new ArrayList<UserModel>()));
		if (exception != null) {
			showError(exception);
		}
	}

	private void showError(TwitterException e) {
		// Shows the API's own message when it has one, and otherwise a generic error string.
		MsgDialog.show(this, e.isErrorMessageAvailable() ? e.getErrorMessage() : getString(R.string.error_twitter));
	}

	/**
	 * Twitter の OAuth 認証。<br>
	 * verifier なしで実行するとリクエストトークンを取得してブラウザで認証画面を開き、
	 * verifier ありで実行するとアクセストークンを取得してアカウントを登録する。
	 */
	private class OAuthTask extends AsyncTask<String, Void, Object> {
		@Override
		protected Object doInBackground(String... verifier) {
			try {
				if (verifier.length == 0) {
					return TwitterDao.getRequestToken(getApplicationContext(), CALLBACK_URL);
				}
				return TwitterDao.getAccessToken(getApplicationContext(), sRequestToken, verifier[0]);
			} catch (TwitterException e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			// The result's type selects the case: an exception, an AccessToken from the second
			// step, or otherwise the RequestToken from the first step.
			if (result instanceof TwitterException) {
				showError((TwitterException) result);
			} else if (result instanceof AccessToken) {
				AccessToken at = (AccessToken) result;
				// Clearing the pending token makes onNewIntent ignore any repeated callback.
				sRequestToken = null;
				AccountModel ac = new AccountModel();
				ac.setId(at.getUserId());
				ac.setName(at.getScreenName());
				ac.setToken(at.getToken());
				ac.setTokenSecret(at.getTokenSecret());
				new AccountDao(getApplicationContext()).setAccount(ac);
				// The alarm is scheduled after the account is saved.
				AlarmService.setAlarm(getApplicationContext());
				setResult(MainActivity.RESULT_ACCOUNT_ADD);
				finish();
			} else {
				// Kept in the static field so it is still available when the browser returns to
				// this activity.
				sRequestToken = (RequestToken) result;
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sRequestToken.getAuthorizationURL())));
			}
		}
	}
}
