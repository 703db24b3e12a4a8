package com.drarilin.budgie;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;

import com.drarilin.budgie.dl.dao.TwitterDao;
import com.drarilin.budgie.pl.MainActivity;
import com.drarilin.budgie.pl.fragment.SettingFragment;
import com.drarilin.budgie.sl.Pref;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PeriodicCheckTest extends BudgieTest {

    ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    void fireAlarm() throws Exception {
        // Sends the alarm's PendingIntent as AlarmManager would, then waits for the service it
        // starts.
        alarms().peekNextScheduledAlarm().operation.send();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        runStartedUpdateService();
    }

    @Test
    public void alarmChecksNotifiesAndTheNotificationOpensTheAccount() throws Exception {
        addAccount("budgie_owner");
        addAccount("budgie_second");
        new Pref(app).setCheckUpdateInterval(30);
        // Boot schedules the check at the interval from the settings: 30 × 60 × 1000 = 1,800,000
        // ms.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> alarms().peekNextScheduledAlarm() != null);
        assertEquals(30 * 60 * 1000, alarms().peekNextScheduledAlarm().getIntervalMs());

        // the first check takes the followers as they are
        fireAlarm();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The first check only records the current followers, so nothing is notified.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // dave follows the second account, frank unfollows it
        new TwitterDao(app, signIn("dave_news")).follow(SECOND);
        new TwitterDao(app, signIn("frank_o")).unFollow(SECOND);
        fireAlarm();
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        assertTrue(texts.contains("budgie_second: dave_news followed you. "));
        // The texts are matched exactly, including the double space.
        assertTrue(texts.contains("budgie_second: frank_o  unfollowed you. "));

        // tapping the remover notification opens the second account's removers
        Notification removed = shadowOf(nm).getNotification(130118);
        Intent tap = shadowOf(removed.contentIntent).getSavedIntent();
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, tap).setup();
        MainActivity main = opened.get();
        waitFor(() -> list(main, 1).contains("@frank_o"));
        ViewPager accounts = (ViewPager) main.findViewById(R.id.mainViewpager);
        ViewPager lists = (ViewPager) main.findViewById(R.id.mainListParent);
        // The tap opens account page 1 on its removers tab (1).
        assertEquals(1, accounts.getCurrentItem());
        assertEquals(1, lists.getCurrentItem());

        // the user goes to the first account, leaves and comes back: the notification is not applied again
        accounts.setCurrentItem(0);
        // Restarting and resuming must not apply the notification's positions again.
        opened.pause().stop().restart().resume();
        assertEquals(0, accounts.getCurrentItem());
        assertEquals(1, lists.getCurrentItem());
    }

    @Test
    public void turningTheCheckOffInTheSettingsCancelsTheAlarm() throws Exception {
        addAccount("budgie_owner");
        ActivityController<SettingFragment> settings = Robolectric.buildActivity(SettingFragment.class).setup();
        ((CheckBox) settings.get().findViewById(R.id.settingCheckSearvice)).setChecked(false);
        // The settings take effect when the screen pauses.
        settings.pause();
        // Turning the check off cancels the alarm, and turning it back on schedules it again.
        assertNull(alarms().peekNextScheduledAlarm());

        settings.resume();
        ((CheckBox) settings.get().findViewById(R.id.settingCheckSearvice)).setChecked(true);
        settings.pause();
        assertNotNull(alarms().peekNextScheduledAlarm());
    }
}
