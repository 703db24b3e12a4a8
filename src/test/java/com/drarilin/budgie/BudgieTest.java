/*
 * Abstract base for Robolectric tests. Before each test it starts TwitterStub on localhost with
 * users.txt, points twitter4j's REST and OAuth URLs at it through system properties, and resets
 * process-wide caches and AccountDao's sUpdateDb. Helpers repeat AccountFragment's OAuth steps
 * without a browser and save accounts. Others run the main looper while background work finishes,
 * run the UpdateService the app started, and read the visible texts of MainActivity's lower pager
 * pages and dialogs.
 */
package com.drarilin.budgie;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarilin.budgie.dl.dao.AccountDao;
import com.drarilin.budgie.dl.dao.TwitterDao;
import com.drarilin.budgie.dl.model.AccountModel;
import com.drarilin.budgie.pl.MainActivity;
import com.drarilin.budgie.pl.fragment.AccountFragment;
import com.drarilin.budgie.sl.loader.AccountLoader;
import com.drarilin.budgie.sl.loader.NewFollowerLoader;
import com.drarilin.budgie.sl.loader.NewRemoverLoader;
import com.drarilin.budgie.sl.loader.TwitterDaoUserLoader;
import com.drarilin.budgie.sl.service.UpdateService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import twitter.TwitterStub;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against the stand-in Twitter server of stubs/twitter, with its sample data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BudgieTest {
    /**
     * Fixed user IDs shared with subclasses.
     */
    static final long OWNER = 1001, SECOND = 1002, ALICE = 1003, ERIN = 1007;
    /**
     * Static so each start call receives the port returned by the previous one.
     */
    private static int sPort;

    protected Application app;

    @Before
    public void startServer() throws Exception {
        sPort = TwitterStub.start(sPort, "stubs/twitter/users.txt");
        String base = "http://127.0.0.1:" + sPort;
        // Set before the app builds any client, so TwitterDao's clients talk to the local server.
        System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "/oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
        app = RuntimeEnvironment.getApplication();

        // the app's caches and the upgrade flag live as long as the process
        NewFollowerLoader.clearAllCache();
        NewRemoverLoader.clearAllCache();
        TwitterDaoUserLoader.clearAllCache();
        AccountLoader.setUserModels(null);
        Field updateDb = AccountDao.class.getDeclaredField("sUpdateDb");
        updateDb.setAccessible(true);
        // Reflection is needed because the field is private. Resetting it keeps one test's upgrade
        // state out of the next.
        updateDb.setInt(null, AccountDao.UPDATE_DB_NONE);
    }

    /** The browser's part of signing in: follows the authorisation address, returns the callback */
    static Uri authorize(String authorizationUrl, String screenName) throws Exception {
        // Appended with "&", which presumes the authorization URL already carries a query string.
        // The screen name tells the server which user signs in.
        HttpURLConnection c = (HttpURLConnection) new URL(
                authorizationUrl + "&screen_name=" + screenName).openConnection();
        c.setInstanceFollowRedirects(false);
        return Uri.parse(c.getHeaderField("Location"));
    }

    /** Signs in to the stand-in server as the user, as the accounts screen does */
    AccountModel signIn(String screenName) throws Exception {
        RequestToken rt = TwitterDao.getRequestToken(app, AccountFragment.CALLBACK_URL);
        Uri callback = authorize(rt.getAuthorizationURL(), screenName);
        AccessToken at = TwitterDao.getAccessToken(app, rt, callback.getQueryParameter("oauth_verifier"));
        AccountModel ac = new AccountModel();
        ac.setId(at.getUserId());
        ac.setName(at.getScreenName());
        ac.setToken(at.getToken());
        ac.setTokenSecret(at.getTokenSecret());
        return ac;
    }

    AccountModel addAccount(String screenName) throws Exception {
        AccountModel ac = signIn(screenName);
        new AccountDao(app).setAccount(ac);
        return ac;
    }

    /** Runs the main looper until the condition holds, while background work goes on */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds, each advancing the paused main looper by 25 ms and then sleeping 25 ms
        // so background threads progress. That gives about 10 s of real sleep before the test
        // fails with "timed out".
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /** Plays Android's part: runs the update service that the app started */
    void runStartedUpdateService() throws InterruptedException {
        // Asserts that the next started service is UpdateService, then runs onCreate and
        // onStartCommand with startId 1 and waits until it calls stopSelf.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), intent.getComponent().getClassName());
        ServiceController<UpdateService> service =
                Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    /** The next page that the app opened in the browser */
    Intent browserIntent() throws InterruptedException {
        // A one-element array lets the lambda store its result, since lambdas capture only
        // effectively final locals. Started activities that are not VIEW intents are consumed and
        // skipped.
        Intent[] browser = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && Intent.ACTION_VIEW.equals(i.getAction())) {
                browser[0] = i;
            }
            return browser[0] != null;
        });
        return browser[0];
    }

    /** The page of the lower pager: 0 new followers, 1 removers */
    static Fragment listPage(MainActivity main, int tab) {
        // FragmentPagerAdapter tags its pages "android:switcher:" plus the container ID and the
        // position. Positions follow ListPageAdapter's MODES.
        return main.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.mainListParent + ":" + tab);
    }

    static View page(MainActivity main, int tab) {
        Fragment f = listPage(main, tab);
        // An empty View stands in when the page or its view does not exist yet, so list returns an
        // empty list instead of failing.
        return f == null || f.getView() == null ? new View(main) : f.getView();
    }

    static List<String> list(MainActivity main, int tab) {
        return texts(page(main, tab));
    }

    /** Presses a button of the open dialog */
    static void press(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        // Idling runs the work the click posted, such as the listener and dismissal. If no dialog
        // is showing, dialog() returns null and the cast call fails.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog dialog() {
        // Returns the latest dialog only while it is still showing, otherwise null.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The texts that a person sees in the view */
    static List<String> texts(View v) {
        // Depth-first in child order, collecting each non-empty TextView text, buttons included. A
        // view that is not shown skips its whole subtree.
        List<String> texts = new ArrayList<>();
        if (v.isShown()) {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                texts.add(((TextView) v).getText().toString());
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
                }
            }
        }
        return texts;
    }
}
