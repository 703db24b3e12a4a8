package com.drarilin.budgie;

import com.drarilin.budgie.dl.dao.FriendDbDao;
import com.drarilin.budgie.sl.service.UpdateService;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class RulesTest extends BudgieTest {

    @Test
    public void followerDifferenceRemovesOneOccurrenceForEachMatch() {
        UpdateService service = new UpdateService();
        assertArrayEquals(new long[]{1, 2, 4}, service.getDifferenceIds(new long[]{1, 2, 2, 3, 4}, new long[]{3, 2, 5}));
        assertArrayEquals(new long[]{}, service.getDifferenceIds(new long[]{}, new long[]{1}));
        assertArrayEquals(new long[]{7, 8}, service.getDifferenceIds(new long[]{7, 8}, new long[]{}));
    }

    @Test
    public void recordsOfOneAccountLeaveTheOtherAccountsAlone() {
        FriendDbDao dao = new FriendDbDao(app);
        dao.setNewFollowers(new long[]{ALICE, ERIN}, OWNER);
        dao.setNewFollowers(new long[]{ALICE}, SECOND);
        dao.setNewRemovers(new long[]{ERIN}, OWNER);
        dao.setNewRemovers(new long[]{ERIN}, SECOND);
        dao.setAllFollowers(new long[]{ALICE}, OWNER);
        dao.setAllFollowers(new long[]{ALICE, ERIN}, SECOND);

        dao.removeNewFollower(new long[]{ALICE}, OWNER);
        assertEquals(ERIN, dao.getAllNewFollowers(OWNER)[0].getUserId());
        assertEquals(ALICE, dao.getAllNewFollowers(SECOND)[0].getUserId());

        dao.setAllFollowers(new long[]{ERIN}, OWNER);
        assertArrayEquals(new long[]{ERIN}, dao.getAllFollowers(OWNER));
        assertArrayEquals(new long[]{ALICE, ERIN}, dao.getAllFollowers(SECOND));

        dao.clearDataByTwitterId(OWNER);
        assertEquals(0, dao.getAllNewFollowers(OWNER).length + dao.getAllNewRemovers(OWNER).length
                + dao.getAllFollowers(OWNER).length);
        assertEquals(1, dao.getAllNewFollowers(SECOND).length);
        assertEquals(1, dao.getAllNewRemovers(SECOND).length);
        assertEquals(2, dao.getAllFollowers(SECOND).length);
    }
}
