/*
 * Shows a registration form with six fields and a legal notice whose HTML links can be tapped.
 * When the register button is tapped, every field is checked and each problem is marked on its own
 * field. If everything is valid, the code logs a "Register" analytics event and starts
 * RegisterTask with all six values on a thread pool. The fragment must be built through create(),
 * because onCreate reads its page number from the arguments.
 */
package es.zenravia.calvira.user.activity.login;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import es.zenravia.android.utils.tasks.FewlapsAsyncTask;
import es.zenravia.calvira.user.R;
import es.zenravia.calvira.user.tasks.RegisterTask;
import es.zenravia.calvira.user.utils.CheckFieldsUtils;

public class RegisterFragment extends Fragment {

	/**
	 * Key under which create() stores the page number; onCreate reads it back with the same key.
	 */
	public static final String ARG_PAGE = "page";

	// UI references.
	private EditText mNameView;
	private EditText mSurnameView;
	private EditText mMailView;
	private EditText mPwdView;
	private EditText mPwd2View;
	private EditText mMobileView;

	/**
	 * A snapshot of the field contents taken at the last registration attempt; execRegister passes
	 * these values to RegisterTask.
	 */
	private String mName;
	private String mSurname;
	private String mMail;
	private String mPassword;
	private String mPassword2;
	private String mMobile;

	/**
	 * The fragment's page number, which is set to the argument value for
	 * {@link #ARG_PAGE}.
	 */
	private int mPageNumber;

	/**
	 * Factory method for this fragment class. Constructs a new fragment for the
	 * given page number.
	 */
	public static RegisterFragment create(int pageNumber) {
		RegisterFragment fragment = new RegisterFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public RegisterFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without create(), no arguments are set, getArguments() returns null and this line
		// throws.
		mPageNumber = getArguments().getInt(ARG_PAGE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_register, container, false);
		mNameView = (EditText) rootView.findViewById(R.id.edtName);
		mSurnameView = (EditText) rootView.findViewById(R.id.edtSurname);
		mMailView = (EditText) rootView.findViewById(R.id.edtMail);
		mPwdView = (EditText) rootView.findViewById(R.id.edtPwd);
		mPwd2View = (EditText) rootView.findViewById(R.id.edtPwd2);
		mMobileView = (EditText) rootView.findViewById(R.id.edtMobile);
		
		TextView txtLegal = (TextView) rootView.findViewById(R.id.txtLegal);
		// The register_legal string is parsed as HTML, and LinkMovementMethod makes the links
		// inside it respond to taps.
		txtLegal.setText(Html.fromHtml(getResources().getString(R.string.register_legal)));
		txtLegal.setMovementMethod(LinkMovementMethod.getInstance());

		rootView.findViewById(R.id.layout_btn_register).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						attemptRegister();
					}
				});

		return rootView;
	}

	public int getPageNumber() {
		return mPageNumber;
	}

	/**
	 * The checks run from the mobile field up to the name field, and each failure overwrites
	 * focusView, so the last failing check sets the focus. For example, if both the mail and the
	 * mobile are invalid, both show errors and the mail field gets focus.
	 */
	public void attemptRegister() {

		// Reset errors.
		mNameView.setError(null);
		mSurnameView.setError(null);
		mMailView.setError(null);
		mPwdView.setError(null);
		mPwd2View.setError(null);
		mMobileView.setError(null);

		// Store values at the time of the registration attempt.
		mName = mNameView.getText().toString();
		mSurname = mSurnameView.getText().toString();
		mMail = mMailView.getText().toString();
		mPassword = mPwdView.getText().toString();
		mPassword2 = mPwd2View.getText().toString();
		mMobile = mMobileView.getText().toString();

		boolean cancel = false;
		View focusView = null;
		
		// Check for a valid mobile.
		if (TextUtils.isEmpty(mMobile)) {
			mMobileView.setError(getString(R.string.error_field_required));
			focusView = mMobileView;
			cancel = true;
		} else if (!CheckFieldsUtils.checkPhoneNumber(mMobile)) {
			mMobileView.setError(getString(R.string.error_invalid_phone));
			focusView = mMobileView;
			cancel = true;
		}
		
		// Check the password confirmation
		if (TextUtils.isEmpty(mPassword2)) {
			mPwd2View.setError(getString(R.string.error_field_required));
			focusView = mPwd2View;
			cancel = true;
		} else if (!mPassword.equals(mPassword2)) {
			mPwd2View.setError(getString(R.string.error_invalid_code2));
			focusView = mPwd2View;
			cancel = true;
		}

		// Check for a valid password
		if (TextUtils.isEmpty(mPassword)) {
			mPwdView.setError(getString(R.string.error_field_required));
			focusView = mPwdView;
			cancel = true;
		} else if (mPassword.length() < 5) {
			mPwdView.setError(getString(R.string.error_invalid_code));
			focusView = mPwdView;
			cancel = true;
		}

		// Check for a valid mail.
		if (TextUtils.isEmpty(mMail)) {
			mMailView.setError(getString(R.string.error_field_required));
			focusView = mMailView;
			cancel = true;
		} else if (!CheckFieldsUtils.checkMail(mMail)) {
			mMailView.setError(getString(R.string.error_invalid_mail));
			focusView = mMailView;
			cancel = true;
		}

		// The surname and the name only have to be non-empty; TextUtils.isEmpty does not trim, so
		// a single space passes.
		if (TextUtils.isEmpty(mSurname)) {
			mSurnameView.setError(getString(R.string.error_field_required));
			focusView = mSurnameView;
			cancel = true;
		}
		
		if (TextUtils.isEmpty(mName)) {
			mNameView.setError(getString(R.string.error_field_required));
			focusView = mNameView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt registration and focus the
			// first form field with an error.
			focusView.requestFocus();

		} else {
			// Kick off a background task to perform the registration.
			execRegister();
		}
	}

	private void execRegister() {
		// The event is logged before the task starts, so it counts attempts that passed validation
		// rather than completed registrations.
		FlurryAgent.logEvent("Register");
		RegisterTask task = new RegisterTask(this.getActivity(), mName,
				mSurname, mMail, mPassword, mPassword2, mMobile);

		// On API 11 and later the task runs on FewlapsAsyncTask.THREAD_POOL_EXECUTOR; older
		// versions use plain execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR,
					new Void[] {});
		} else {
			task.execute((Void) null);
		}
	}
}
