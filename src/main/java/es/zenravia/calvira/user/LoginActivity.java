package es.zenravia.calvira.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;

import es.zenravia.calvira.user.activity.login.LoginFragment;
import es.zenravia.calvira.user.activity.login.RegisterFragment;
import es.zenravia.calvira.user.ui.STDialog;

/**
 * Login screen: a pager with the login page (0) and the register page (1). The tasks started from
 * the pages keep their progress dialog here and show their messages through showDialog. Back on
 * the register page returns to the login page.
 */
public class LoginActivity extends FragmentActivity {

	private static final int NUM_PAGES = 2;

	/**
	 * Progress dialog of the running login, register or reminder request.
	 */
	public STDialog progressDialog;

	private ViewPager mPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new LoginPagerAdapter(getSupportFragmentManager()));
	}

	/**
	 * On the register page goes back to the login page; on the login page leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		if (mPager.getCurrentItem() == 0) {
			super.onBackPressed();
		} else {
			mPager.setCurrentItem(mPager.getCurrentItem() - 1);
		}
	}

	/**
	 * Informative dialog with no listener attached.
	 */
	public void showDialog(String title, String message) {
		STDialog dialog = STDialog.createInformativeDialog(this, title, message, null);
		dialog.show();
	}

	private class LoginPagerAdapter extends FragmentPagerAdapter {

		public LoginPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			if (position == 0) {
				return LoginFragment.create(position);
			}
			return RegisterFragment.create(position);
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}
	}
}
