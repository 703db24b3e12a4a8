/*
 * Shows the logged-in account's own profile: onActivityCreated reads the AccountModel from the
 * arguments and starts a loader through TwitterDaoUserLoaderCallbacks for that account's own id.
 * The loader answers through onLoadFinished or onLoadError. The first returned user is kept in
 * mUserModel and written into the profile image, name, screen name and follower count views.
 * mUserModel is saved in instance state and restored in onCreateView, so a recreated fragment
 * redraws from it without loading again. The fragment needs arguments holding KEY_ACCOUNT_MODEL
 * and a MainActivity host.
 */
package com.drarilin.budgie.pl.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.drarilin.budgie.R;
import com.drarilin.budgie.dl.model.AccountModel;
import com.drarilin.budgie.dl.model.UserModel;
import com.drarilin.budgie.pl.MainActivity;
import com.drarilin.budgie.sl.loader.TwitterDaoUserLoaderCallbacks;

import java.util.List;

import twitter4j.TwitterException;

/**
 * TOP画面のフラグメントクラス
 */
public class TopFragment
        extends
        Fragment
        implements
        TwitterDaoUserLoaderCallbacks.CallbacksListener {
    /**
     * Argument key under which the creator must put the AccountModel; onActivityCreated reads it
     * with getParcelable.
     */
    public final static String KEY_ACCOUNT_MODEL = "accountModel";
    /** ログイン済みアカウント情報 */
    private AccountModel mAccountModel;
    /** ログイン済ユーザー情報 */
    private UserModel mUserModel;

    /** UIスレッド（現在は未使用） */
    protected Handler mHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // インスタンスステートの回復
        if (savedInstanceState != null) {
            // Restored here, before onActivityCreated runs, so that the null check there can
            // choose between loading and simply redrawing.
            mUserModel = savedInstanceState.getParcelable("mUserModel");
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.top, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // アカウント情報類を取得する
        mAccountModel = getArguments().getParcelable(KEY_ACCOUNT_MODEL);

        // ユーザーデータのロード（インスタンスステートがあれば表示内容の復元）
        if (mUserModel == null) {
            // Reached on first creation, or when the state saved before recreation held no user
            // because loading had not finished.
            loadUser();
        } else {
            // The views already exist here, because onActivityCreated runs after onCreateView has
            // returned.
            setUserViewContents();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // インスタンスステートの作成
        if (mUserModel != null) {
            // Saved only once loaded; if the fragment is recreated before the load finishes, the
            // user is loaded again.
            outState.putParcelable("mUserModel", mUserModel);
        }

        // ステートが空の場合はダミーの値を入れておく
        if (outState.isEmpty()) {
            outState.putBoolean("WORKAROUND_FOR_BUG_19917_KEY", true);
        }
    }


    /**
     * ユーザーデータのロード開始
     */
    private void loadUser() {
        // With no account nothing is requested, and the views keep their layout defaults.
        if (mAccountModel != null) {
            // The id array holds only the account's own id, so the result list is expected to hold
            // that user at index 0.
            TwitterDaoUserLoaderCallbacks callbacks = new TwitterDaoUserLoaderCallbacks(
                    getActivity().getApplicationContext(),
                    mAccountModel,
                    new long[]{mAccountModel.getId()},
                    this
            );

            // ローダーの指定
            LoaderManager mgr = getLoaderManager();
            // restartLoader drops any earlier loader with id 0, so every call fetches fresh data
            // instead of redelivering a cached result.
            mgr.restartLoader(0, null, callbacks);
        }
    }

    /**
     * ユーザーのプロフィール画像をロードする
     * @param iv 画像を表示するImageViewオブジェクト
     * @param imageUrl ロードするURL
     */
    private void loadImage(ImageView iv, String imageUrl) {
        // The request is bound to this fragment's lifecycle, and the silhouette drawable is shown
        // while the image loads.
        Glide.with(this)
                .load(imageUrl)
                .fitCenter()
                .placeholder(R.drawable.silhouette)
                .crossFade()
                .into(iv);
    }


    /**
     * ユーザー情報を画面に設定する<br />
     * 画面表示を変更する場合は、こちらのメソッドを修正すること。
     */
    private void setUserViewContents() {
        // getView is null once the view is gone, for example when a load finishes afterwards;
        // nothing is drawn then, but mUserModel is still kept for onSaveInstanceState.
        View v = getView();
        if (v != null) {
            // プロフ画像
            ImageView img = (ImageView) v.findViewById(R.id.topProfImg);
            loadImage(img, mUserModel.getBiggerProfileImageURL());
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener reads mUserModel at click time, so it opens the web profile
                    // page of whichever user is current then.
                    Uri uri = Uri.parse("http://twitter.com/" + mUserModel.getScreenName());
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                }
            });

            // ユーザー名
            TextView name = (TextView) v.findViewById(R.id.topUserName);
            name.setText(mUserModel.getName());
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse("http://twitter.com/" + mUserModel.getScreenName());
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                }
            });

            // スクリーンネーム
            TextView scname = (TextView) v.findViewById(R.id.topUserId);
            scname.setText("@" + mUserModel.getScreenName());
            scname.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse("http://twitter.com/" + mUserModel.getScreenName());
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                }
            });

            // フォロワー数
            TextView fcnt = (TextView) v.findViewById(R.id.topUserFollowerCnt);
            // Prefixing an empty string turns the int into text; passing the int to setText would
            // treat it as a string resource id.
            fcnt.setText("" + mUserModel.getFollowersCount());
        }
    }


    @Override
    public void onLoadFinished(List<UserModel> users) {
        // データが1件以上あるか？
        if (users.size() < 1) {
            // An empty result is handled like a failure with no exception, so onLoadError shows
            // the generic resource message.
            onLoadError(null);
        } else { // データがあった場合
            // Only the first element is used; because a single id was requested, that is the
            // account owner.
            mUserModel = users.get(0);

            // 表示
            setUserViewContents();
        }
    }

    @Override
    public void onLoadError(TwitterException exception) {
        // The host must be MainActivity, or this cast throws ClassCastException.
        MainActivity ma = (MainActivity)getActivity();

        // 例外に含まれるメッセージを使う？
        if (exception != null && exception.isErrorMessageAvailable()) {
            // The message from the API is used only when isErrorMessageAvailable reports one;
            // otherwise the localized resource text is shown.
            ma.showMsg(exception.getErrorMessage());
        } else {
            // リソースのメッセージを表示する
            ma.showMsg(this.getString(R.string.error_twitter));
        }
    }
}
