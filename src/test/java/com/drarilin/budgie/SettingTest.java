package com.drarilin.budgie;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.drarilin.budgie.dl.dao.FriendDbDao;
import com.drarilin.budgie.pl.fragment.SettingFragment;
import com.drarilin.budgie.sl.Pref;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SettingTest extends BudgieTest {

    @Test
    public void valuesAreSavedOnLeavingAndAnEmptyNumberKeepsTheOldValue() throws Exception {
        ActivityController<SettingFragment> settings = Robolectric.buildActivity(SettingFragment.class).setup();
        SettingFragment s = settings.get();
        assertEquals("60", ((EditText) s.findViewById(R.id.settingCheckSearviceMini)).getText().toString());
        ((CheckBox) s.findViewById(R.id.settingAddFollowerList)).setChecked(true);
        ((EditText) s.findViewById(R.id.settingDisplayListNum)).setText("5");
        ((EditText) s.findViewById(R.id.settingCheckSearviceMini)).setText("");
        settings.pause();

        Pref pref = new Pref(app);
        assertTrue(pref.getAddFollowerList());
        assertEquals(5, pref.getListCount());
        assertEquals(60, pref.getCheckUpdateInterval());
    }

    @Test
    public void clearButtonsClearTheirListAfterConfirming() throws Exception {
        FriendDbDao dao = new FriendDbDao(app);
        dao.setNewFollowers(new long[]{ERIN}, OWNER);
        dao.setNewRemovers(new long[]{ALICE}, OWNER);
        SettingFragment s = Robolectric.setupActivity(SettingFragment.class);

        s.findViewById(R.id.settingClearNewfollower).performClick();
        waitFor(() -> dialog() != null);
        assertTrue(texts(dialog().getWindow().getDecorView())
                .contains(app.getString(R.string.setting_clear_newfollower_confirm_msg)));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, dao.getAllNewFollowers().length);

        s.findViewById(R.id.settingClearNewfollower).performClick();
        waitFor(() -> dialog() != null);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, dao.getAllNewFollowers().length);
        assertEquals(1, dao.getAllNewRemovers().length);

        s.findViewById(R.id.settingClearNewremover).performClick();
        waitFor(() -> dialog() != null);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, dao.getAllNewRemovers().length);
    }

    @Test
    public void showsTheVersionAndTheLicences() throws Exception {
        SettingFragment s = Robolectric.setupActivity(SettingFragment.class);
        assertEquals("1.0", ((TextView) s.findViewById(R.id.aboutVer)).getText().toString());

        s.findViewById(R.id.licensesButton).performClick();
        waitFor(() -> dialog() != null);
        String licences = String.join("\n", texts(dialog().getWindow().getDecorView()));
        assertTrue(licences.contains("Twitter4J") && licences.contains("Glide")
                && licences.contains("PagerSlidingTabStrip") && licences.contains("Android Support Library"));
    }
}
