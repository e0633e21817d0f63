// Stand-in for the FIR.im crash reporting / update SDK, which is not available here.
// It reports nothing; it only records that init was called.
package im.fir.sdk;

import android.content.Context;

public class FIR {
	/** true once init was called */
	public static boolean initialised;

	public static void init(Context context) {
		initialised = true;
	}
}
