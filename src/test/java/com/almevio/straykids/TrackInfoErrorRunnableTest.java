/*
 * Checks that the track-info error runnable removes a screen's dialog 3 and reports the failure
 * with a long toast.
 */
package com.almevio.straykids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoErrorRunnableTest {
	/**
	 * A bare activity whose onCreateDialog makes a ProgressDialog for any id, so showDialog(3) has
	 * a dialog to remove.
	 */
	public static class Screen extends Activity {
		@Override
		protected Dialog onCreateDialog(int id) {
			return new ProgressDialog(this);
		}
	}

	@Test
	public void removesTheProgressDialogAndToastsTheFailure() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		screen.showDialog(3);
		new TrackInfoErrorRunnable(screen).run();
		// No dialog left under id 3 means it was removed, not just dismissed.
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}
}
