/*
 * Starts an activity of the given class from the given activity, with no extras.
 */
package com.prilario.app.util;

import android.app.Activity;
import android.content.Intent;

public class IntentUtil {

	public static void start_activity(Activity activity, Class<?> cls) {
		Intent intent = new Intent(activity, cls);
		activity.startActivity(intent);
	}

}
