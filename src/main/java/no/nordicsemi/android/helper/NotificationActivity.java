/*
 * Bare Activity subclass that adds no behaviour of its own.
 */
package no.nordicsemi.android.helper;

import android.app.Activity;

public class NotificationActivity extends Activity {
}
