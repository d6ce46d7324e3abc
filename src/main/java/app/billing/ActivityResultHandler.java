package app.billing;

import android.content.Intent;

/**
 * Takes an activity result that belongs to it, such as the end of a purchase flow.
 */
public interface ActivityResultHandler {
	/**
	 * Returns true when the result was this handler's and has been handled.
	 */
	boolean handleResult(int requestCode, int resultCode, Intent data);
}
