package es.zenravia.calvira.user.activity.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.zenravia.calvira.user.LoginActivity;
import es.zenravia.calvira.user.MapActivity;
import es.zenravia.calvira.user.R;
import es.zenravia.calvira.user.STApplication;
import es.zenravia.calvira.user.StandIns;
import es.zenravia.calvira.user.utils.PreferenceUtil;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

	@Rule
	public StandIns standIns = new StandIns();

	@Test
	public void loginStoresCredentialsAndOpensMap() throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edit_user)).setText("ana@example.com");
		((EditText) login.findViewById(R.id.edit_pass)).setText("secret1");
		login.findViewById(R.id.layout_btn_login).performClick();

		final Intent[] next = new Intent[1];
		StandIns.waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		assertEquals(MapActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals("secret1", PreferenceUtil.getUserPwd(RuntimeEnvironment.getApplication()));
		assertEquals("Ana", ((STApplication) login.getApplication()).getUser_2().getName());
	}
}
