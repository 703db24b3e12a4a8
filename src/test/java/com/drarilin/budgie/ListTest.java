package com.drarilin.budgie;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.drarilin.budgie.dl.dao.AccountDao;
import com.drarilin.budgie.dl.dao.FriendDbDao;
import com.drarilin.budgie.pl.MainActivity;
import com.drarilin.budgie.pl.fragment.NewUserListFragment;
import com.drarilin.budgie.pl.fragment.UserListTabListener;
import com.drarilin.budgie.sl.Pref;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

import twitter.TwitterStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListTest extends BudgieTest {
    /**
     * More ids of sample users.
     */
    static final long BOB = 1004, DAVE = 1006, FRANK = 1008;

    static ListView listView(MainActivity main, int tab) {
        return (ListView) page(main, tab).findViewById(android.R.id.list);
    }

    @Test
    public void newFollowersListLoadsMoreByTheListCount() throws Exception {
        addAccount("budgie_owner");
        new FriendDbDao(app).setNewFollowers(new long[]{DAVE, ERIN, FRANK}, OWNER);
        // Three followers with a list count of 2 give a first page of two rows plus a "More" row.
        new Pref(app).setListCount(2);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> list(main, 0).containsAll(Arrays.asList("@dave_news", "@erin_k", "More")));
        assertFalse(list(main, 0).contains("@frank_o"));

        ((View) listView(main, 0).findViewById(R.id.listItemMoreLabel).getParent()).performClick();
        waitFor(() -> list(main, 0).contains("@frank_o"));
        // Once all three are shown there is no "More" row.
        assertFalse(list(main, 0).contains("More"));

        // the page's view is made anew, as the pager does: the list starts again from its first page
        FragmentManager fm = main.getSupportFragmentManager();
        Fragment followers = listPage(main, 0);
        // Detaching destroys the page's view while keeping the fragment. The pending detach is run
        // before the attach so they happen as two steps.
        fm.beginTransaction().detach(followers).commit();
        fm.executePendingTransactions();
        fm.beginTransaction().attach(followers).commit();
        waitFor(() -> list(main, 0).containsAll(Arrays.asList("@dave_news", "@erin_k", "More")));
        assertFalse(list(main, 0).contains("@frank_o"));
    }

    @Test
    public void noMoreRowWhenTheListFitsTheListCount() throws Exception {
        addAccount("budgie_owner");
        new FriendDbDao(app).setNewFollowers(new long[]{DAVE, ERIN, FRANK}, OWNER);
        // Three followers with a list count of 3 fill the page exactly, so there is no "More" row.
        new Pref(app).setListCount(3);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> list(main, 0).containsAll(Arrays.asList("@dave_news", "@erin_k", "@frank_o")));
        assertFalse(list(main, 0).contains("More"));
    }

    @Test
    public void settingAddsAllFollowersAndRemoversAreListed() throws Exception {
        addAccount("budgie_owner");
        FriendDbDao dao = new FriendDbDao(app);
        dao.setNewFollowers(new long[]{ERIN}, OWNER);
        dao.setAllFollowers(new long[]{ALICE, BOB}, OWNER);
        dao.setNewRemovers(new long[]{DAVE}, OWNER);
        // With this setting, the new followers page also lists every follower, so ALICE and BOB
        // appear beside ERIN.
        new Pref(app).setAddFollowerList(true);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> list(main, 0).containsAll(Arrays.asList("@erin_k", "@alice_w", "@bob_builder"))
                && list(main, 1).contains("@dave_news"));
    }

    @Test
    public void userDialogShowsTheUserAfterRotationAndFollowsAndUnfollows() throws Exception {
        addAccount("budgie_owner");
        new FriendDbDao(app).setNewFollowers(new long[]{ERIN}, OWNER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> list(controller.get(), 0).contains("@erin_k"));
        shadowOf(listView(controller.get(), 0)).performItemClick(0);
        waitFor(() -> dialog() != null);
        List<String> shown = texts(dialog().getWindow().getDecorView());
        assertTrue(shown.containsAll(Arrays.asList("Erin Kato", "@erin_k", "Sapporo", "Just joined.", "7",
                app.getString(R.string.listitem_isfollow_false), "Follow")));

        // rotation: the state goes through a Parcel
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // Writing through a Parcel catches state that cannot be written or read back, which an
        // in-memory Bundle would hide.
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        // The test's class loader is set so the app's own classes in the state can be read back.
        restored.setClassLoader(getClass().getClassLoader());
        controller.pause().stop().destroy();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup(restored).get();
        waitFor(() -> userDialog(main) != null);
        // The restored dialog must show exactly the texts shown before.
        assertEquals(shown, texts(userDialog(main).getWindow().getDecorView()));

        Button follow = (Button) userDialog(main).findViewById(R.id.userviewBtnFollow);
        follow.performClick();
        // Both the server's follow state and the button label must change.
        waitFor(() -> TwitterStub.follows(OWNER, ERIN) && "Unfollow".contentEquals(follow.getText()));
        follow.performClick();
        waitFor(() -> !TwitterStub.follows(OWNER, ERIN) && "Follow".contentEquals(follow.getText()));

        // a follow that fails leaves the button as it was
        TwitterStub.stop();
        follow.performClick();
        Fragment dialogFragment = main.getSupportFragmentManager().findFragmentByTag("userView");
        // Loader 0 being gone means the failed request has finished.
        waitFor(() -> dialogFragment.getLoaderManager().getLoader(0) == null);
        assertEquals("Follow", follow.getText().toString());
    }

    static Dialog userDialog(MainActivity main) {
        DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("userView");
        return f == null ? null : f.getDialog();
    }

    @Test
    public void removerMissedByAFailedLookupIsListedOnTheNextLoad() throws Exception {
        addAccount("budgie_owner");
        new FriendDbDao(app).setNewRemovers(new long[]{DAVE}, OWNER);
        // The port is read back so the restarted server answers at the same address.
        int port = new URL(System.getProperty("twitter4j.restBaseURL")).getPort();
        TwitterStub.stop();
        ActivityController<MainActivity> offline = Robolectric.buildActivity(MainActivity.class).setup();
        // With the server down the lookup fails and the page shows the empty-list text. DAVE's row
        // stays in the database.
        waitFor(() -> list(offline.get(), 1).contains(app.getString(R.string.removelist_no_list)));
        offline.pause().stop().destroy();

        // Twitter is back; its restart forgot the tokens, so the account signs in again
        TwitterStub.start(port, "stubs/twitter/users.txt");
        // The restarted server no longer knows the old tokens, so the account is removed and
        // signed in again.
        new AccountDao(app).clearAllAccount();
        addAccount("budgie_owner");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> list(main, 1).contains("@dave_news"));
    }

    @Test
    public void tabListenerLeavesTheCommitToTheActionBar() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        UserListTabListener listener = new UserListTabListener(main, NewUserListFragment.MODE_REMOVER, "remover");
        FragmentTransaction ft = main.getSupportFragmentManager().beginTransaction();
        listener.onTabSelected(null, ft);
        ft.commit();
    }

    @Test
    public void swipingToAnotherAccountShowsItsLists() throws Exception {
        addAccount("budgie_owner");
        addAccount("budgie_second");
        FriendDbDao dao = new FriendDbDao(app);
        dao.setNewFollowers(new long[]{ERIN}, OWNER);
        dao.setNewRemovers(new long[]{DAVE}, OWNER);
        dao.setNewFollowers(new long[]{FRANK}, SECOND);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> list(main, 0).contains("@erin_k") && list(main, 1).contains("@dave_news"));

        ((ViewPager) main.findViewById(R.id.mainViewpager)).setCurrentItem(1);
        // The second account has FRANK as a new follower and no removers.
        waitFor(() -> list(main, 0).contains("@frank_o")
                && list(main, 1).contains(app.getString(R.string.removelist_no_list)));
        assertFalse(list(main, 0).contains("@erin_k"));
    }
}
