package es.zenravia.calvira.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import es.zenravia.calvira.user.service.STService;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void withoutStoredPasswordShowsVersionAndOpensLoginAfterTwoSeconds() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		assertEquals(year + " / 1.0", ((TextView) splash.findViewById(R.id.txtVersion)).getText().toString());
		Intent service = shadowOf(splash).getNextStartedService();
		assertEquals(STService.class.getName(), service.getComponent().getClassName());

		Intent next = null;
		long end = System.currentTimeMillis() + 5000;
		while (next == null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			next = shadowOf(splash).getNextStartedActivity();
		}
		assertNotNull(next);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
