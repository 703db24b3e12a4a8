package com.drarilin.budgie;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.drarilin.budgie.dl.dao.AccountDao;
import com.drarilin.budgie.dl.dao.FriendDbDao;
import com.drarilin.budgie.pl.MainActivity;
import com.drarilin.budgie.pl.fragment.AccountFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adds, selects and removes accounts through the accounts screen, which the main screen starts for
 * a result.
 */
public class AccountScreenTest extends BudgieTest {

    ActivityController<MainActivity> main;

    /** Opens the accounts screen from the menu, as the main screen is left for it */
    ActivityController<AccountFragment> openAccounts(ShadowActivity.IntentForResult[] started) throws Exception {
        shadowOf(main.get()).clickMenuItem(R.id.menu_accounts);
        started[0] = shadowOf(main.get()).getNextStartedActivityForResult();
        main.pause().stop();
        ActivityController<AccountFragment> accounts =
                Robolectric.buildActivity(AccountFragment.class, started[0].intent).setup();
        waitFor(() -> texts(accounts.get().findViewById(R.id.accountList)).contains("@budgie_owner"));
        return accounts;
    }

    /** Back on the main screen with the accounts screen's result */
    void back(ShadowActivity.IntentForResult started, ActivityController<AccountFragment> accounts) {
        // Hands over the accounts screen's result code and intent, as Android does when that
        // screen returns.
        shadowOf(main.get()).receiveResult(started.intent, shadowOf(accounts.get()).getResultCode(),
                shadowOf(accounts.get()).getResultIntent());
        accounts.pause().stop().destroy();
        main.restart().resume();
    }

    int positionOf(ActivityController<AccountFragment> accounts, String screenName) {
        ListView list = (ListView) accounts.get().findViewById(R.id.accountList);
        for (int i = 0; i < list.getCount(); i++) {
            // getChildAt covers only rows that have views, so a row that is not laid out counts as
            // absent. The result is -1 then.
            if (texts(list.getChildAt(i)).contains(screenName)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void accountsAreAddedSelectedAndRemovedWithTheirData() throws Exception {
        addAccount("budgie_owner");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];

        // add a second account
        ActivityController<AccountFragment> accounts = openAccounts(started);
        accounts.get().findViewById(R.id.accountAddButton).performClick();
        Intent browser = browserIntent();
        // The signed-in callback comes back to the accounts screen as a new intent, as from the
        // browser.
        accounts.newIntent(new Intent(Intent.ACTION_VIEW, authorize(browser.getDataString(), "budgie_second")));
        waitFor(accounts.get()::isFinishing);
        assertEquals(MainActivity.RESULT_ACCOUNT_ADD, shadowOf(accounts.get()).getResultCode());
        back(started[0], accounts);
        ViewPager pages = (ViewPager) main.get().findViewById(R.id.mainViewpager);
        // The pager has one page per account, so adding the second makes two.
        waitFor(() -> pages.getAdapter().getCount() == 2);

        // select it
        ActivityController<AccountFragment> selecting = openAccounts(started);
        waitFor(() -> positionOf(selecting, "@budgie_second") >= 0);
        shadowOf((ListView) selecting.get().findViewById(R.id.accountList))
                .performItemClick(positionOf(selecting, "@budgie_second"));
        assertEquals(MainActivity.RESULT_ACCOUNT_SELECT, shadowOf(selecting.get()).getResultCode());
        back(started[0], selecting);
        // The second account's page is at index 1.
        waitFor(() -> pages.getCurrentItem() == 1);

        // remove it, with what was recorded for it
        FriendDbDao dao = new FriendDbDao(app);
        // The second account gets rows in all three tables and the owner gets one. The asserts
        // below then show that removal deletes only the removed account's data.
        dao.setNewFollowers(new long[]{ERIN}, SECOND);
        dao.setNewRemovers(new long[]{ALICE}, SECOND);
        dao.setAllFollowers(new long[]{ALICE, ERIN}, SECOND);
        dao.setNewFollowers(new long[]{ERIN}, OWNER);
        ActivityController<AccountFragment> removing = openAccounts(started);
        waitFor(() -> positionOf(removing, "@budgie_second") >= 0);
        ListView accountList = (ListView) removing.get().findViewById(R.id.accountList);
        int position = positionOf(removing, "@budgie_second");
        // A long click asks to remove the account. The confirmation dialog must be showing before
        // OK can be pressed.
        accountList.getOnItemLongClickListener().onItemLongClick(accountList, accountList.getChildAt(position), position, 0);
        waitFor(() -> dialog() != null);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> positionOf(removing, "@budgie_second") < 0);

        assertEquals(1, new AccountDao(app).getAccounts().size());
        assertEquals(0, dao.getAllNewFollowers(SECOND).length + dao.getAllNewRemovers(SECOND).length
                + dao.getAllFollowers(SECOND).length);
        assertEquals(1, dao.getAllNewFollowers(OWNER).length);
        // The screen is finished here so back() can pass its result to the main screen.
        removing.get().finish();
        back(started[0], removing);
        waitFor(() -> texts(pages).contains("@budgie_owner"));
        assertFalse(texts(pages).contains("@budgie_second"));
    }
}
