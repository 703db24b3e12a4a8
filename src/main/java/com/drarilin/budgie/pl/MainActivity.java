/*
 * Shows one page per stored account in an upper pager and a follower/remover tab list for the
 * selected account in a lower pager, plus a banner ad. createBudgieView builds both pagers from
 * AccountDao, and updateData rebuilds them after loader caches are cleared. A manual refresh
 * registers an UpdateReceiver, starts UpdateService and shows a loading dialog until the
 * completion broadcast or a cancel unregisters the receiver. mAccountModelList and mAcIdx are
 * shared by all of these; the index is kept across rotation and applied in onResume, which can
 * also jump to a page named by notification extras.
 */
package com.drarilin.budgie.pl;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.drarilin.budgie.R;
import com.drarilin.budgie.dl.dao.AccountDao;
import com.drarilin.budgie.dl.model.AccountModel;
import com.drarilin.budgie.pl.adapter.AccountPageAdapter;
import com.drarilin.budgie.pl.adapter.ListPageAdapter;
import com.drarilin.budgie.pl.fragment.AccountFragment;
import com.drarilin.budgie.pl.fragment.MsgDialog;
import com.drarilin.budgie.pl.fragment.SettingFragment;
import com.drarilin.budgie.sl.loader.NewFollowerLoader;
import com.drarilin.budgie.sl.loader.NewRemoverLoader;
import com.drarilin.budgie.sl.loader.TwitterDaoUserLoader;
import com.drarilin.budgie.sl.receiver.UpdateReceiver;
import com.drarilin.budgie.sl.service.AlarmService;
import com.drarilin.budgie.sl.service.UpdateService;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    /**
     * Request codes for startActivityForResult; onActivityResult tells the account and settings
     * screens apart by them.
     */
    public static final int REQUESTCODE_SETTING = 10;
    public static final int REQUESTCODE_ACCOUNT = 20;
    /**
     * Result codes the settings and account screens send back; onActivityResult branches on them.
     */
    public static final int RESULT_TWITTER_CLEAR = 101;
    public static final int RESULT_ACCOUNT_SELECT = 201;
    public static final int RESULT_ACCOUNT_ADD = 202;
    public static final int REQUESTCODE_OAUTH = 0;

    private AdView mAdView;

    /////////////////////////////////////////////////////////////////
    // Instance
    /////////////////////////////////////////////////////////////////
    private UpdateReceiver mUpdateReceiver;

    /**
     * Accounts in page order; positions in the upper pager index straight into this list.
     */
    private ArrayList<AccountModel> mAccountModelList;

    /** 表示中のアカウントのインデックス */
    private int mAcIdx = 0;
    /**
     * Set in onResume and cleared in onStop, so update callbacks only touch the UI while the
     * screen is in front.
     */
    private boolean isResumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // Runs before the ad is set up, so the account pagers, or the authorization dialog when
        // there are no accounts, come first.
        createBudgieView();


        // 通知をクリア
        NotificationManager nm =
                (NotificationManager)getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Clears every notification this app posted, because opening the main screen counts as
        // having seen them.
        nm.cancelAll();

        // 広告を生成
        FrameLayout adArea = (FrameLayout) findViewById(R.id.adArea);
        mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        adArea.addView(mAdView);
        mAdView.loadAd(new AdRequest.Builder().build());
    }


    @Override
    protected void onDestroy() {
        // Releases the ad and unregisters any update receiver still registered, so it does not
        // outlive the activity.
        if(mAdView != null){
            mAdView.destroy();
        }
        if(mUpdateReceiver != null){
            unregisterReceiver(mUpdateReceiver);
            mUpdateReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // 画面回転時などのデータ保持
        outState.putInt("mAcIdx", mAcIdx);
        outState.putParcelableArrayList("mAccountModelList", mAccountModelList);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mAcIdx = savedInstanceState.getInt("mAcIdx");
        mAccountModelList = savedInstanceState.getParcelableArrayList("mAccountModelList");
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;

        // With no accounts there are no pages to select, so index and notification extras are
        // ignored.
        if(mAccountModelList != null && mAccountModelList.size() > 0){
            ViewPager vp = (ViewPager) findViewById(R.id.mainViewpager);
            vp.setCurrentItem(mAcIdx);

            /** 通知から起動された場合は該当があるか検索 */
            Intent intent = getIntent();
            // -1 means the activity was not opened from a notification; the shown account's id is
            // then used instead.
            long aid = intent.getLongExtra("accountId", -1);
            if(aid == -1 && mAcIdx >= 0) {
                aid = mAccountModelList.get(mAcIdx).getId();
            }
            // A page is chosen only when an action extra is present. For example, accountId 42
            // with the unfollow action selects account 42's page and list tab 1 (removers), while
            // any other action selects tab 0 (followers).
            if(aid > -1) {
                // 該当アカウントのページを選択
                String ac = intent.getStringExtra("action");
                if (ac != null && ac.equals("com.budgie.action.unfollow")) {
                    changeTabByIdx(aid, 1);
                } else if (ac != null) {
                    changeTabByIdx(aid, 0);
                }

            }
            // 通知の指定は一度だけ反映する
            intent.removeExtra("accountId");
            // Removing the extras means a later onResume on the same intent does not jump back to
            // the notified page.
            intent.removeExtra("action");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isResumed = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // 復帰時に表示を更新する
        updateData();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result comes from the superclass; the menu actions below do not change it.
        boolean ret = super.onOptionsItemSelected(item);
        switch(item.getItemId()){
            case R.id.menu_reflesh:
                startUpdateData();
                // A manual refresh also resets the periodic update alarm.
                AlarmService.setAlarm(getApplicationContext());
                break;
            case R.id.menu_accounts:
                Intent accountIntent = new Intent(this, AccountFragment.class);
                startActivityForResult(accountIntent, REQUESTCODE_ACCOUNT);
                break;
            case R.id.menu_settings:
                Intent settingIntent = new Intent(this, SettingFragment.class);
                startActivityForResult(settingIntent, REQUESTCODE_SETTING);
                break;
            default:
                break;
        }
        return ret;
        }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // startUpdateData runs after every settings result, the clear result included, since
        // finish() only schedules closing.
        if(requestCode == REQUESTCODE_SETTING){
            if(resultCode == RESULT_TWITTER_CLEAR){
                // ツイッターのアカウント情報をクリア
                AlarmService.cancelAlarm(getApplicationContext());
                AccountDao acd = new AccountDao(getApplicationContext());
                acd.clearAllAccount();
                finish();
            }
            startUpdateData();
        } else if(requestCode == REQUESTCODE_ACCOUNT){
            // アカウント/ユーザーカラムの選択の場合
            if(resultCode == RESULT_ACCOUNT_ADD){

                AccountDao ad = new AccountDao(getApplicationContext());
                ArrayList<AccountModel> list = ad.getAccounts();
                // アカウントが一つ追加された場合、一覧に存在しない場合があるのでもう一度作成
                if(list.size() == 1){
                    createBudgieView();
                }
            } else if(resultCode == RESULT_ACCOUNT_SELECT){
                // ユーザー選択
                mAcIdx = data.getIntExtra("selectedUserIndex", 0);
            }
        }
    }

    /**
     * バディ表示の作成
     */
    private void createBudgieView(){
        AccountDao ad = new AccountDao(getApplicationContext());
        mAccountModelList = ad.getAccounts();

        // アカウントがない場合は案内を出す
        if(mAccountModelList.size() < 1){
            // 更新を止める
            AlarmService.cancelAlarm(getApplicationContext());

            // オーソリ手順が未だならOAUTHのダイアログ
            if(AccountDao.getUpdateDb() == AccountDao.UPDATE_DB_NONE){
                MsgDialog.showTwitterConf(
                        this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                oauth();
                            }
                        },
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }
                );
                // バージョンアップ時のオーソリ
            } else if(AccountDao.getUpdateDb() == AccountDao.UPDATE_DB_2){
                MsgDialog.showConfirm(
                        this,
                        getString(R.string.aouth_msg_lv2),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                oauth();
                            }
                        },
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }
                );
            }

        } else {

            FragmentManager fm = getSupportFragmentManager();
            AccountPageAdapter apa = new AccountPageAdapter(fm, mAccountModelList);
            ViewPager vp = (ViewPager) findViewById(R.id.mainViewpager);
            vp.setAdapter(apa);

            // Keeps the lower list in step with the upper pager: selecting page 2 rebuilds the
            // list for account 2 and stores 2 in mAcIdx for saving and later refreshes.
            vp.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);

                    AccountModel accountModel = mAccountModelList.get(position);
                    // 開いているアカウントに従って一覧の表示を変える
                    changeUserListAccount(accountModel);

                    //現在のアカウントの退避
                    mAcIdx = position;
                }
            });

            // 一覧は先頭のアカウントで作成
            ListPageAdapter listPageAdapter = new ListPageAdapter(
                    getSupportFragmentManager()
                    , mAccountModelList.get(0)
                    , new String[]{
                    getString(R.string.tab_label_follower),
                    getString(R.string.tab_label_remover)}
            );
            ViewPager listViewPager = (ViewPager) findViewById(R.id.mainListParent);
            listViewPager.setAdapter(listPageAdapter);
            PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.list_tabs);
            tabs.setViewPager(listViewPager);
        }
    }
    /**
     * Selects the page whose account id matches, with animation, then the given list tab. An
     * unknown id falls back to page 0.
     */
    private void changeTabByIdx(long id, int tabIndex){
        if(mAccountModelList != null){
            int idx = 0;
            for(int i = 0; i < mAccountModelList.size(); i++){
                if(mAccountModelList.get(i).getId() == id){
                    idx = i;
                    break;
                }
            }
            ViewPager vp = (ViewPager) findViewById(R.id.mainViewpager);
            vp.setCurrentItem(idx, true);
            ((ViewPager) findViewById(R.id.mainListParent)).setCurrentItem(tabIndex);
        }
    }


    /**
     * Twitterの認証画面起動(ツイッターダイアログやボタンなどからの)
     */
    public void oauth(){

        // アカウント画面(別アクティビティ)で開くようにする
        Intent intent = new Intent(getApplicationContext(), AccountFragment.class);
        // startMode 1 asks the account screen to begin authorization; its result comes back under
        // REQUESTCODE_ACCOUNT like any other account change.
        intent.putExtra("startMode", 1);
        startActivityForResult(intent, REQUESTCODE_ACCOUNT);
    }


    /**
     * Unregistering the previous receiver first keeps at most one registered, so repeated
     * refreshes do not stack callbacks.
     */
    private void createUpdateReceiver() {
        if (mUpdateReceiver != null) {
            unregisterReceiver(mUpdateReceiver);
        }

        // 更新レシーバーの登録
        mUpdateReceiver = new UpdateReceiver(new UpdateReceiver.CallbacksListener() {
            @Override
            public void onSuccess() {
                // Both outcomes unregister the receiver and hide the loading dialog before
                // touching the UI, whether or not the screen is in front.
                stopUpdateServiceReceiver();

                if(isResumed) {
                    updateData();
                }
            }

            @Override
            public void onError(String errorMessage) {
                stopUpdateServiceReceiver();

                // エラーメッセージ対応
                if(isResumed) {
                    showMsg(errorMessage);
                }
            }
        });
        // Only broadcasts with the update-complete action reach the receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.budgie.action.update_complete");
        registerReceiver(mUpdateReceiver, intentFilter);

    }

    /**
     * 表示データの更新処理
     */
    private void updateData(){
        // DB更新時にtwitter専用キャッシュをクリア
        NewFollowerLoader.clearAllCache();
        // Loader caches are cleared first, so rebuilt pages read the updated database instead of
        // old results.
        NewRemoverLoader.clearAllCache();
        TwitterDaoUserLoader.clearAllCache();

        AccountDao ad = new AccountDao(getApplicationContext());
        mAccountModelList =  ad.getAccounts();
        // 表示中のアカウントが削除された場合は先頭に戻す
        if(mAcIdx >= mAccountModelList.size()){
            mAcIdx = 0;
        }

        AccountPageAdapter apa = new AccountPageAdapter(getSupportFragmentManager(), mAccountModelList);
        ViewPager vp = (ViewPager) findViewById(R.id.mainViewpager);

        // 更新がないとページが変わらないことを考慮して一旦Adapterを外す
        vp.setAdapter(null);
        vp.setAdapter(apa);
        vp.setCurrentItem(mAcIdx);

        // The list is rebuilt here only for index 0; other indices rely on the page-change
        // listener from createBudgieView to rebuild it.
        if(mAcIdx == 0 && mAccountModelList.size() > 0){
            AccountModel accountModel = mAccountModelList.get(0);
            // 先頭ページの場合は一覧も切り替える
            changeUserListAccount(accountModel);
        }

    }


    /**
     * 更新処理の開始
     */
    private void startUpdateData() {
        // The dialog is shown and the receiver registered before the service starts, so the
        // completion broadcast finds a listener.
        showUpdateLoading(true);
        // 更新レシーバーの登録
        createUpdateReceiver();
        Intent intent = new Intent(getApplicationContext(), UpdateService.class);
        // Tells UpdateService this run was started from the screen, by passing false for
        // notificationEnabled.
        intent.putExtra("notificationEnabled", false);
        startService(intent);
    }

    /**
     * 更新処理の停止
     */
    private void stopUpdateServiceReceiver() {
        showUpdateLoading(false);
        if (mUpdateReceiver != null) {
            unregisterReceiver(mUpdateReceiver);
        }
        // Cleared even when already null, so the null checks in onDestroy and createUpdateReceiver
        // stay correct.
        mUpdateReceiver = null;
    }

    /**
     * フォロワー一覧・リムーバー一覧(いずれも最新)の表示切替
     * @param accountModel
     */
    private void changeUserListAccount(AccountModel accountModel){
        ViewPager vp = (ViewPager) findViewById(R.id.mainListParent);
        // The follower/remover tab is remembered so switching accounts keeps the same tab; for
        // example, staying on removers when moving to another account.
        int current = vp.getCurrentItem();
        ListPageAdapter adapter = new ListPageAdapter(
                getSupportFragmentManager()
                , accountModel
                , new String[]{
                getString(R.string.tab_label_follower),
                getString(R.string.tab_label_remover)}
        );
        vp.setAdapter(null);
        vp.setAdapter(adapter);
        PagerSlidingTabStrip tab = (PagerSlidingTabStrip) findViewById(R.id.list_tabs);
        // The tab strip must be bound again because the pager now has a new adapter.
        tab.setViewPager(vp);
        vp.setCurrentItem(current, false);
    }

    public void showMsg(final String msg) {

        // The Handler uses the calling thread's looper, so the dialog is shown on a later pass of
        // that loop and not inside the receiver callback.
        Handler handler  = new Handler();

        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        MsgDialog.show(MainActivity.this, msg);
                    }
                }
        );
    }



    /**
     * 更新ダイアログを更新
     * @param show
     */
    public void showUpdateLoading(boolean show) {
        // The fragment tag lets a shown dialog be found again, so repeated calls never stack
        // dialogs and hiding works after recreation.
        UpdateLoadingDialog uld = (UpdateLoadingDialog) getSupportFragmentManager().findFragmentByTag("updateLoadingDialog");
        if (show) {
            if (uld == null) {
                uld = new UpdateLoadingDialog();
                uld.show(getSupportFragmentManager(), "updateLoadingDialog");
            }
        } else {
            if (uld != null) {
                // Allowing state loss lets the dialog be dismissed even after the activity state
                // has been saved, as can happen when the broadcast arrives in the background.
                uld.dismissAllowingStateLoss();
            }
        }
    }

    public void notifyListDataSetChanged(){
        ViewPager vp = (ViewPager) findViewById(R.id.mainListParent);
        // The cast relies on the lower pager always being given a ListPageAdapter, which
        // createBudgieView and changeUserListAccount both do.
        ListPageAdapter adapter = (ListPageAdapter) vp.getAdapter();
        adapter.notifyListDataSetChanged();
    }

    /**
     * Progress dialog shown during a manual update; it lives in the fragment manager, so it
     * survives rotation and showUpdateLoading can find it by tag.
     */
    public static class UpdateLoadingDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = null;

            FragmentActivity fa = getActivity();
            // When the fragment is not attached to an activity, no dialog is built and null is
            // returned.
            if (fa == null) {
                return dialog;
            }


            String msg = fa.getString(R.string.text_loading);

            dialog = new ProgressDialog(fa);
            dialog.setMessage(msg);
            dialog.setCancelable(true);
            // Both the dialog and the fragment are made cancelable, so back or an outside touch
            // cancels it and calls onCancel.
            setCancelable(true);
            dialog.setOnCancelListener(this);

            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            ((MainActivity) getActivity()).stopUpdateServiceReceiver();
        }
    }


}
