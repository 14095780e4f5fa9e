/*
 * Stand-in for q.rorbin.badgeview.Badge (BadgeView library): a count bubble drawn over a target
 * view. A number of 0 shows nothing and a negative number shows a plain dot.
 */
package q.rorbin.badgeview;

import android.view.View;

public interface Badge {

    Badge setBadgeNumber(int badgeNumber);

    Badge setBadgeText(String badgeText);

    /** True shows any number as it is; false shows numbers above 99 as "99+". */
    Badge setExactMode(boolean isExact);

    Badge setBadgeBackgroundColor(int color);

    /** Where the bubble sits on the target, as a Gravity value. */
    Badge setBadgeGravity(int gravity);

    Badge bindTarget(View targetView);

    /** Stops showing the bubble, fading it out when animate is true. */
    void hide(boolean animate);
}
