/*
 * Shows another user's profile in a dialog, built from the UserModel passed in the arguments, and
 * lets the account follow or unfollow that user. onCreateDialog fills the views and keeps the root
 * view in mView. The follow button calls follow(), which starts loader id 0 again. onCreateLoader
 * shows the loading indicator and picks UnfollowLoader or FollowLoader from the current follow
 * flag. onLoadFinished sets the flag from the result, rewires the button, destroys the loader and
 * hides the indicator. When the dialog is dismissed, the host MainActivity is asked to refresh its
 * list, because the shared UserModel's follow flag may have changed.
 */
package com.drarilin.budgie.pl.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.drarilin.budgie.R;
import com.drarilin.budgie.dl.dao.TwitterDao;
import com.drarilin.budgie.dl.model.UserModel;
import com.drarilin.budgie.pl.MainActivity;

import java.text.SimpleDateFormat;

import twitter4j.TwitterException;

/**
 * ユーザー情報確認のフラグメント<br />
 * 主にフラグメントダイアログとして使用する。
 */
public class UserViewFragment
        extends
        DialogFragment
        implements
        LoaderManager.LoaderCallbacks<Boolean> {
    /**
     * Argument key for the UserModel to show; onCreateDialog calls methods on it without a null
     * check, so it must be present.
     */
    public final static String KEY_USER_MODEL = "userModel";
    /** 生成元フラグメントのタグ名 */
    public final static String KEY_FRAGMENT_TAG = "myTag";

    /** ダイアログ表示対象のユーザー情報 */
    private UserModel mUserModel;
    /** 生成元フラグメントのタグ名 */
    private String mParentTag;
    /** このフラグメントのルートになるビュー */
    private View mView;


    /**
     * ユーザーのプロフィール画像をロードする
     * @param iv 画像を表示するImageViewオブジェクト
     * @param imageUrl ロードするURL
     */
    private void loadImage(ImageView iv, String imageUrl) {
        // The request is bound to this dialog fragment's lifecycle, and the silhouette drawable is
        // shown while the image loads.
        Glide.with(this)
                .load(imageUrl)
                .fitCenter()
                .placeholder(R.drawable.silhouette)
                .crossFade()
                .into(iv);
    }

    /**
     * フォロー操作を行う
     */
    private void follow() {
        // フォロー処理はバックグラウンドで行うため、ここではLoaderを作成して動作させる。
        LoaderManager lm = getLoaderManager();
        // Destroying first makes initLoader build a new loader through onCreateLoader; otherwise
        // initLoader would reuse the finished loader from the previous click and deliver its old
        // result again.
        lm.destroyLoader(0);
        lm.initLoader(0, null, this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The host refresh below is skipped when the fragment is no longer attached, because
        // getActivity then returns null.
        super.onDismiss(dialog);

        // 親画面に対して再描画を促す
        if (getActivity() != null) {
            ((MainActivity)getActivity()).notifyListDataSetChanged();
        }

        mUserModel = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // No parent is given because the view is handed to the AlertDialog through setView rather
        // than attached to a container.
        View view = inflater.inflate(R.layout.user_view, null, false);

        // 表示対象のユーザーを取得する
        mUserModel = getArguments().getParcelable(KEY_USER_MODEL);
        mParentTag = getArguments().getString(KEY_FRAGMENT_TAG);

        // プロフ画像
        ImageView img = (ImageView) view.findViewById(R.id.userviewImg);
        loadImage(img, mUserModel.getBiggerProfileImageURL());

        // ユーザー名
        TextView name = (TextView) view.findViewById(R.id.userviewName);
        name.setText(mUserModel.getName());

        // スクリーンネーム
        TextView scName = (TextView) view.findViewById(R.id.userviewScreenName);
        scName.setText("@" + mUserModel.getScreenName());

        // フォロー状況
        TextView fow = (TextView) view.findViewById(R.id.userviewIsFollow);
        if (mUserModel.isFollow()) {
            fow.setText(R.string.listitem_isfollow_true);
        } else {
            fow.setText(R.string.listitem_isfollow_false);
        }

        // フォロー関係アイコン
        ImageView ar = (ImageView) view.findViewById(R.id.userviewArrow);
        // Both flags give arrow_lr, follower only gives arrow_r, follow only gives arrow_l, and
        // neither gives a transparent image.
        if (mUserModel.isFollower()) {
            if (mUserModel.isFollow()) {
                ar.setImageResource(R.drawable.arrow_lr);
            } else {
                ar.setImageResource(R.drawable.arrow_r);
            }
        } else if (mUserModel.isFollow()) {
            ar.setImageResource(R.drawable.arrow_l);
        } else {
            ar.setImageResource(R.drawable.transparent);
        }

        // 所在地
        TextView loc = (TextView) view.findViewById(R.id.userviewLocation);
        loc.setText(mUserModel.getLocation());

        // HP
        TextView web = (TextView) view.findViewById(R.id.userviewWeb);
        web.setText(mUserModel.getURL());

        // 自己紹介
        TextView desc = (TextView) view.findViewById(R.id.userviewDesc);
        desc.setText(mUserModel.getDescription());

        // 作成日時
        TextView createat = (TextView) view.findViewById(R.id.userviewCreatedat);
        // Formatted in the default locale's date and time style, the same as the discovery date
        // below.
        createat.setText(SimpleDateFormat.getDateTimeInstance().format(mUserModel.getCreatedAt()));

        // ステータス数
        TextView tweetNum = (TextView) view.findViewById(R.id.userviewTweetCnt);
        // Integer.toString is needed because setText with an int would look up a string resource
        // id.
        tweetNum.setText(Integer.toString(mUserModel.getStatusesCount()));

        // フォロー数
        TextView follow = (TextView) view.findViewById(R.id.userviewFollowCnt);
        follow.setText(Integer.toString(mUserModel.getFriendsCount()));

        // フォロワー数
        TextView follower = (TextView) view.findViewById(R.id.userviewFollowerCnt);
        follower.setText(Integer.toString(mUserModel.getFollowersCount()));

        // 発見日時
        TextView uvd = (TextView) view.findViewById(R.id.userviewDate);
        if (mUserModel.getDiscoveryDate() != null) {
            uvd.setText(SimpleDateFormat.getDateTimeInstance().format(mUserModel.getDiscoveryDate()));
        } else { // 発見日時が無い場合
            uvd.setText("???");
        }

        // フォロー・アンフォローボタン
        Button foBtn = (Button) view.findViewById(R.id.userviewBtnFollow);
        // Both branches run the same action and differ only in the label; onCreateLoader decides
        // between follow and unfollow from the flag at click time.
        if (mUserModel.isFollow()) {
            foBtn.setText(R.string.userview_btn_unfollow);
            foBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    follow();
                    // The button stays disabled until onLoadFinished enables it again, so a second
                    // request cannot start while one is running.
                    view.setEnabled(false);
                }
            });
        } else {
            foBtn.setText(R.string.userview_btn_follow);
            foBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    follow();
                    view.setEnabled(false);
                }
            });
        }

        // 閉じるボタン
        Button coBtn = (Button) view.findViewById(R.id.userviewBtnClose);
        coBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        // ユーザーエリア
        View userArea = view.findViewById(R.id.userviewUserArea);
        userArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("http://twitter.com/" + mUserModel.getScreenName());
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // mView keeps this root so onLoadFinished can find the follow button after the dialog is
        // built.
        builder.setView(view);

        // View要素を保持しておく
        mView = view;

        return builder.create();
    }

    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        // ローディング表示開始
        MsgDialog.showLoading(true, getActivity());

        // The flag is read when the loader is created: a followed user gets UnfollowLoader, and
        // any other gets FollowLoader. The application context keeps the loader from holding the
        // activity.
        return mUserModel.isFollow() ?
                new UnfollowLoader(getActivity().getApplicationContext(), mUserModel) :
                new FollowLoader(getActivity().getApplicationContext(), mUserModel);
    }

    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean result) {
        Button foBtn = (Button) mView.findViewById(R.id.userviewBtnFollow);
        // 成功した場合は自分のデータも書き換える（失敗した場合は元の状態に戻す）
        if (mUserModel.isFollow() == result) {
            mUserModel.setIsFollow(false);
            foBtn.setText(R.string.userview_btn_follow);
            foBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    follow();
                }
            });
            foBtn.setEnabled(true);
        } else {
            mUserModel.setIsFollow(true);
            foBtn.setText(R.string.userview_btn_unfollow);
            foBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    follow();
                }
            });
            foBtn.setEnabled(true);
        }

        // ローダーの片付け
        getLoaderManager().destroyLoader(0);

        // ローディング表示終了
        Handler handler = new Handler();
        // The Handler belongs to the thread that delivers onLoadFinished, so hiding the indicator
        // runs only after this callback has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                MsgDialog.showLoading(false, getActivity());
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<Boolean> loader) {
    }

    /**
     * フォロー処理を行うローダークラス
     */
    private static class FollowLoader
            extends
            AsyncTaskLoader<Boolean> {
        /** フォロー対象のユーザー */
        private UserModel mUserModel;

        /**
         * 唯一のコンストラクタ
         * @param context コンテキスト
         * @param u フォロー対象のユーザー
         */
        public FollowLoader(Context context, UserModel u) {
            super(context);

            mUserModel = u;
        }

        @Override
        public Boolean loadInBackground() {
            // The DAO uses the account stored in the target user's model, and the call runs on the
            // loader's background thread.
            TwitterDao tg = new TwitterDao(getContext(), mUserModel.getAccountModel());
            boolean tof;

            try {
                // A TwitterException is turned into false, so onLoadFinished treats it like a
                // rejected request; other exceptions are not caught here.
                tof = tg.follow(mUserModel.getId());
            } catch (TwitterException e) {
                e.printStackTrace();
                tof = false;
            }

            return tof;
        }

        @Override
        protected void onStartLoading() {
            // There is no cached result, so the request runs again every time the loader is
            // started.
            forceLoad();
        }
    }

    /**
     * アンフォロー処理を行うローダークラス
     */
    private static class UnfollowLoader
            extends
            AsyncTaskLoader<Boolean> {
        /** アンフォロー対象のユーザー */
        private UserModel mUserModel;

        /**
         * 唯一のコンストラクタ
         * @param context コンテキスト
         * @param u アンフォロー対象のユーザー
         */
        public UnfollowLoader(Context context, UserModel u) {
            super(context);

            mUserModel = u;
        }

        @Override
        public Boolean loadInBackground() {
            TwitterDao tg = new TwitterDao(getContext(), mUserModel.getAccountModel());
            boolean tof;

            try {
                // Mirrors FollowLoader: the same account lookup and the same mapping of
                // TwitterException to false, but it calls unFollow.
                tof = tg.unFollow(mUserModel.getId());
            } catch (TwitterException e) {
                e.printStackTrace();
                tof = false;
            }

            return tof;
        }

        @Override
        protected void onStartLoading() {
            forceLoad();
        }
    }
}
