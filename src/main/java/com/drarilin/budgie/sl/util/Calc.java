/*
 * Subtracts one array of long ids from another as multisets, keeping the remaining ids in their
 * original order.
 */
package com.drarilin.budgie.sl.util;

import java.util.ArrayList;

public class Calc {

    private static long[] mIds;

    private static CalcReceiver mOnCompHandler;

    public interface CalcReceiver {
        public void onRemoverComplete(long[] ids);
    }

    // Returns the ids of baseIds with one occurrence removed for each matching id in newIds.
    public static long[] getIds(long[] baseIds, long[] newIds) {

        ArrayList<Long> bases = new ArrayList<Long>(baseIds.length);
        for (int i = 0; i < baseIds.length; i++) bases.add(baseIds[i]);

        // Boxing with Long.valueOf picks remove(Object), not remove(int index); only the first
        // match is removed, so base {5, 5, 7} minus {5} gives {5, 7}.
        for (int i = 0; i < newIds.length; i++) if (bases.contains(newIds[i]))
            bases.remove(Long.valueOf(newIds[i]));

        long[] retIds = new long[bases.size()];

        for (int i = 0; i < retIds.length; i++) retIds[i] = bases.get(i);

        return retIds;
    }

}
