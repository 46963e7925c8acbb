/*
 * Stands where the vendor's optional seamless-transition SDK would: without it, the activity opens
 * with a scale-up from the tapped view. On low battery or high load it starts nothing and returns
 * false, and the caller starts the activity itself.
 */
package icu.leen125.encotime;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.view.View;

/** 无缝过渡：缺 OPPO View 时降级为系统缩放动画。 */
public class OppoAnim {

    public static boolean startSeamless(Activity a, View from, Intent it) {
        if (OppoDiagnostics.lowBattery() || OppoRes.highLoad(a)) return false;
        ActivityOptions o = ActivityOptions.makeScaleUpAnimation(from, 0, 0, from.getWidth(), from.getHeight());
        a.startActivity(it, o.toBundle());
        return true;
    }
}
