/*
 * An activity for the settings screen. onCreate fills the checkboxes and fields from Pref, wires
 * confirm-then-clear buttons for the stored new followers and removers, and shows the app version,
 * a link and the licenses dialog. Edits are written back to Pref only in onPause, where a change
 * to the update-check flag or interval also resets the alarm through AlarmService. The home button
 * returns to MainActivity.
 */
package com.drarilin.budgie.pl.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.drarilin.budgie.R;
import com.drarilin.budgie.dl.dao.FriendDbDao;
import com.drarilin.budgie.pl.MainActivity;
import com.drarilin.budgie.sl.Pref;
import com.drarilin.budgie.sl.service.AlarmService;

public class SettingFragment extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the keyboard closed when the screen opens even though it contains number fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		this.setContentView(R.layout.setting);

		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Newfollower クリアボタンのリスナ
		Button clf = (Button)findViewById(R.id.settingClearNewfollower);
		clf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Data is cleared only from the first listener; the second one is empty, so
				// declining changes nothing.
				MsgDialog.showConfirm(SettingFragment.this, getString(R.string.setting_clear_newfollower_confirm_msg),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								FriendDbDao friendDbDao = new FriendDbDao(getApplicationContext());
								friendDbDao.clearNewFollower();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
			}
		});

		// Newremover クリアボタンのリスナ
		Button clr = (Button)findViewById(R.id.settingClearNewremover);
		clr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MsgDialog.showConfirm(SettingFragment.this, getString(R.string.setting_clear_newremover_confirm_msg),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								FriendDbDao friendDbDao = new FriendDbDao(getApplicationContext());
								friendDbDao.clearNewRemover();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
			}
		});
		Pref pref = new Pref(this.getApplicationContext());

		// チェックボックスのセット
		CheckBox cb = (CheckBox)findViewById(R.id.settingCheckSearvice);
		// Checked state is set before the listener below is attached, so the listener does not
		// fire for it.
		cb.setChecked(pref.getIsCheckUpdate());

		// チェックボックスのリスナ
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
				// The interval field is editable only while the update check is on.
				EditText et = (EditText)findViewById(R.id.settingCheckSearviceMini);
				if (flag) {
					et.setEnabled(true);
				} else {
					et.setEnabled(false);
				}
			}
		});

		EditText et = (EditText)findViewById(R.id.settingCheckSearviceMini);
		et.setText(Integer.toString(pref.getCheckUpdateInterval()));
		// Needed because the listener above only reacts to later changes, not to the initial state
		// set from Pref.
		if (cb.isChecked()) {
			et.setEnabled(true);
		} else {
			et.setEnabled(false);
		}
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Hides the keyboard whenever the field gains or loses focus.
				InputMethodManager inputMethodManager = (InputMethodManager)SettingFragment.this.getSystemService(INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});

		// チェックボックスのセット
		CheckBox addCk = (CheckBox)findViewById(R.id.settingAddFollowerList);
		addCk.setChecked(pref.getAddFollowerList());

		// 表示リストの個数
		EditText listCtE = (EditText)findViewById(R.id.settingDisplayListNum);
		listCtE.setText(Integer.toString(pref.getListCount()));

		// このアプリ情報
		TextView tv = (TextView)findViewById(R.id.aboutVer);
		PackageManager packageManager = getPackageManager();
		PackageInfo packageInfo;
		try {
			// Shows the installed version name; if the package lookup fails the label is left
			// empty.
			packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			tv.setText(packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			tv.setText("");
		}
		ImageButton tw = (ImageButton)findViewById(R.id.aboutTwitter4j);

		tw.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				// Opens the URL from the string resource with ACTION_VIEW, so any app that handles
				// it can show it.
				i.setData(Uri.parse(getString(R.string.about_twitter4j_url)));
				i.setAction("android.intent.action.VIEW");
				startActivity(i);
			}
		});

		Button licensesButton = (Button) findViewById(R.id.licensesButton);

		licensesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LicenseFragment licenseFragment = new LicenseFragment();
				licenseFragment.show(getSupportFragmentManager(), "licensesDialog");
			}
		});

	}

	@Override
	protected void onPause() {

		// 設定の保存
		Pref pref = new Pref(getApplicationContext());

		// チェックボックスの設定
		CheckBox cb = (CheckBox)findViewById(R.id.settingCheckSearvice);
		// Compared against the stored value before setIsCheckUpdate overwrites it; reversing the
		// two lines would never reset the alarm.
		boolean checkChanged = cb.isChecked() != pref.getIsCheckUpdate();
		pref.setIsCheckUpdate(cb.isChecked());
		if (checkChanged) {
			// アラームの設定または解除
			AlarmService.setAlarm(getApplicationContext());
		}

		// チェックの間隔の設定
		EditText et = (EditText)findViewById(R.id.settingCheckSearviceMini);
		String est = et.getText().toString();
		// An empty field keeps the stored interval; a different number is saved and the alarm
		// reset so it takes effect, so setAlarm can run twice when the flag changed as well.
		if (!est.equals("") && est != null) {
			// 設定されている時間と一致しない場合のみ
			if (Integer.valueOf(est) != pref.getCheckUpdateInterval()) {
				pref.setCheckUpdateInterval(Integer.valueOf(est));
				// アラームの再設定
				AlarmService.setAlarm(getApplicationContext());
			}
		}

		// フォローリストを追加するかの設定
		CheckBox addCk = (CheckBox)findViewById(R.id.settingAddFollowerList);
		pref.setAddFollowerList(addCk.isChecked());

		// 表示リストの個数
		EditText listCtE = (EditText)findViewById(R.id.settingDisplayListNum);
		String cnt = listCtE.getText().toString();
		// An empty field keeps the stored count, which NewUserListFragment uses as its page size
		// in makeList2 and getListNext.
		if (!cnt.equals("") && cnt != null) {
			// 設定されている個数と一致しない場合のみ
			if (Integer.valueOf(cnt) != pref.getListCount()) {
				pref.setListCount(Integer.valueOf(cnt));
			}
		}

		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			// オプションの HOME がクリックされた時

			// 戻るアイコン
			Intent intent = new Intent(this, MainActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP finishes activities above an existing MainActivity in the
			// task instead of stacking a second one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}
}
