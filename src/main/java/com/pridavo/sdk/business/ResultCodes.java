/*
 * Holds fixed numeric result codes and derives four event codes from the sizes of the event
 * category lists, so the derived codes sit just past the existing categories. All values are set
 * once when the class loads and are read through static getters.
 */
package com.pridavo.sdk.business;

import java.util.List;

public final class ResultCodes {
    public static final int CODE_6001 = 6001;
    public static final int CODE_6002 = 6002;
    public static final int CODE_6003 = 6003;
    public static final int CODE_6005 = 6005;
    public static final int CODE_6006 = 6006;
    public static final int CODE_6008 = 6008;
    public static final int CODE_6009 = 6009;
    public static final int CODE_10003 = 10003;
    public static final int CODE_6010 = 6010;
    public static final int CODE_6011 = 6011;
    public static final int CODE_6012 = 6012;
    /**
     * Equals the size of getCategories() when the class loads; if that list has 5 entries, this is
     * 5.
     */
    public static final int PAUSE_EVENT = EventType.getCategories().size();
    public static final int ACTIVITY_RESULT_EVENT;
    public static final int DESTROY_EVENT;
    public static final int EXTRA_CODE_3;

    static {
        List<?> baseCategories = EventType.BASE_CATEGORIES;
        ACTIVITY_RESULT_EVENT = baseCategories.size() + 1;
        DESTROY_EVENT = baseCategories.size() + 2;
        EXTRA_CODE_3 = baseCategories.size() + 3;
    }

    public static final int getActivityResultEvent() {
        return ACTIVITY_RESULT_EVENT;
    }

    public static final int getDestroyEvent() {
        return DESTROY_EVENT;
    }

    public static final int getPauseEvent() {
        return PAUSE_EVENT;
    }

    public static final int getExtraCode3() {
        return EXTRA_CODE_3;
    }
}
