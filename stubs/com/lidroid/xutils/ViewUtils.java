// Stand-in for com.lidroid.xutils.ViewUtils of xUtils, which no registry serves. xUtils injects
// fields marked with its annotations (@ViewInject and the like); no file of the app uses any of
// them, so injecting an activity has nothing to do.
package com.lidroid.xutils;

import android.app.Activity;

public class ViewUtils {

    public static void inject(Activity activity) {
    }
}
