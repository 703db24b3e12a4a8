package com.drarilin.budgie;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.drarilin.budgie.dl.dao.AccountDao;
import com.drarilin.budgie.pl.MainActivity;
import com.drarilin.budgie.pl.fragment.AccountFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirstStartTest extends BudgieTest {

    @Test
    public void firstStartAsksToAuthoriseAndCancelClosesTheApp() throws Exception {
        Activity main = Robolectric.setupActivity(MainActivity.class);
        // With no account stored, the app asks for authorisation first.
        waitFor(() -> dialog() != null);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(app.getString(R.string.twitter_conf_msg)));

        press(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling the authorisation closes the app.
        waitFor(main::isFinishing);
    }

    @Test
    public void signingInAddsTheAccountSetsTheAlarmAndShowsItsPage() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> dialog() != null);
        press(DialogInterface.BUTTON_POSITIVE);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult accounts = shadowOf(main).getNextStartedActivityForResult();
        // On first start the accounts screen is started with startMode 1.
        assertEquals(1, accounts.intent.getIntExtra("startMode", 0));
        ActivityController<AccountFragment> signIn =
                Robolectric.buildActivity(AccountFragment.class, accounts.intent).setup();
        // the authorisation page opens in the browser; the browser comes back to the callback
        Intent browser = browserIntent();
        // The callback delivered as a new intent plays the browser's return to the app.
        signIn.newIntent(new Intent(Intent.ACTION_VIEW,
                authorize(browser.getDataString(), "budgie_owner")));
        waitFor(signIn.get()::isFinishing);

        assertEquals(MainActivity.RESULT_ACCOUNT_ADD, shadowOf(signIn.get()).getResultCode());
        assertEquals(OWNER, new AccountDao(app).getAccounts().get(0).getId());
        // After sign-in the check is scheduled every 60 × 60 × 1000 = 3,600,000 ms.
        assertEquals(60 * 60 * 1000, shadowOf(app.getSystemService(android.app.AlarmManager.class))
                .getNextScheduledAlarm().getIntervalMs());

        // The result is passed by hand with no data, as the accounts screen would return it.
        shadowOf(main).receiveResult(accounts.intent, MainActivity.RESULT_ACCOUNT_ADD, null);
        waitFor(() -> texts(main.findViewById(R.id.mainViewpager)).contains("@budgie_owner"));
        // The account's page shows the user's name, screen name and a number from the sample data.
        assertTrue(texts(main.findViewById(R.id.mainViewpager)).containsAll(
                java.util.Arrays.asList("Budgie Owner", "@budgie_owner", "4")));
    }

    @Test
    public void upgradeFromVersion1ClearsAccountsAndAsksToAuthoriseAgain() throws Exception {
        // A version-1 table is built by hand so the app's database helper sees an old database and
        // upgrades it.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("budgie_account.db"), null);
        db.execSQL("CREATE TABLE tbl_account (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER NOT NULL,"
                + " user_name TEXT NOT NULL, token TEXT NOT NULL, token_secret TEXT NOT NULL);");
        db.execSQL("INSERT INTO tbl_account (user_id, user_name, token, token_secret) VALUES (1001, 'a', 't', 's')");
        db.setVersion(1);
        db.close();

        Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> dialog() != null);
        // An upgrade from version 1 drops the stored accounts and shows this message instead of
        // the usual one.
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(app.getString(R.string.aouth_msg_lv2)));
        assertEquals(0, new AccountDao(app).getAccounts().size());
    }
}
