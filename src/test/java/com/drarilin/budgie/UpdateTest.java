package com.drarilin.budgie;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.drarilin.budgie.dl.dao.AccountDao;
import com.drarilin.budgie.dl.dao.TwitterDao;
import com.drarilin.budgie.dl.model.AccountModel;
import com.drarilin.budgie.pl.MainActivity;
import com.drarilin.budgie.sl.service.UpdateService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import twitter.TwitterStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends BudgieTest {

    void refresh(MainActivity main) throws InterruptedException {
        shadowOf(main).clickMenuItem(R.id.menu_reflesh);
        runStartedUpdateService();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("updateLoadingDialog") == null);
    }

    @Test
    public void refreshRecordsWhoFollowedAndWhoUnfollowed() throws Exception {
        addAccount("budgie_owner");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        // the first update takes the followers as they are
        refresh(main);
        waitFor(() -> list(main, 0).contains(app.getString(R.string.followerlist_no_list))
                && list(main, 1).contains(app.getString(R.string.removelist_no_list)));

        // erin follows, alice unfollows
        new TwitterDao(app, signIn("erin_k")).follow(OWNER);
        new TwitterDao(app, signIn("alice_w")).unFollow(OWNER);
        refresh(main);
        waitFor(() -> list(main, 0).contains("@erin_k") && list(main, 1).contains("@alice_w"));
        assertFalse(list(main, 0).contains("@alice_w"));

        // erin unfollows again: she moves from the new followers to the removers
        new TwitterDao(app, signIn("erin_k")).unFollow(OWNER);
        refresh(main);
        waitFor(() -> list(main, 1).contains("@erin_k") && !list(main, 0).contains("@erin_k"));
    }

    @Test
    public void twitterErrorIsShownToTheUser() throws Exception {
        AccountModel ac = new AccountModel();
        ac.setId(OWNER);
        ac.setName("budgie_owner");
        ac.setToken("1001-unknown");
        ac.setTokenSecret("secret");
        new AccountDao(app).setAccount(ac);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> dialog() != null);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Invalid or expired token."));
        dialog().dismiss();

        shadowOf(main).clickMenuItem(R.id.menu_reflesh);
        runStartedUpdateService();
        waitFor(() -> dialog() != null);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Invalid or expired token."));

        // a refresh that can't reach Twitter is reported as an error, not as a success
        TwitterStub.stop();
        refresh(main);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(app.getString(R.string.error_twitter),
                sent.get(sent.size() - 1).getStringExtra(UpdateService.KEY_UPDATE_ERROR_MESSAGE));
    }
}
