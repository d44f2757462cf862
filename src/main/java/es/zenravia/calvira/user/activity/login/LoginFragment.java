/*
 * Shows the login form pre-filled with the saved user name and password, and checks the input when
 * the login button is tapped. Valid credentials go to LoginTask, which runs on a thread pool.
 * Tapping the remember-password area sends the typed user to STRestManager.rememberPassword in the
 * background and then reports the result in an informative dialog. While that request runs, a
 * progress dialog is kept on the host LoginActivity, so the fragment must be hosted by that
 * activity. It must also be built through create(), because onCreate reads its page number from
 * the arguments.
 */
package es.zenravia.calvira.user.activity.login;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import es.zenravia.android.utils.CheckFieldsUtils;
import es.zenravia.android.utils.tasks.FewlapsAsyncTask;
import es.zenravia.calvira.user.LoginActivity;
import es.zenravia.calvira.user.R;
import es.zenravia.calvira.user.STApplication;
import es.zenravia.calvira.user.service.STRestManager;
import es.zenravia.calvira.user.tasks.LoginTask;
import es.zenravia.calvira.user.ui.STDialog;
import es.zenravia.calvira.user.utils.LoadingIconUtil;
import es.zenravia.calvira.user.utils.PreferenceUtil;

public class LoginFragment extends Fragment {

    /**
     * Key under which create() stores the page number in the arguments bundle; onCreate reads it
     * back with the same key.
     */
    public static final String ARG_PAGE = "page";

    // UI references.
    private EditText mUserView;
    private EditText mPwdView;
    private LinearLayout lRememberPassword;

    /**
     * mUser and mPassword first hold the stored credentials read in onCreateView, then each login
     * attempt overwrites them with the field contents; execLogin passes these values on.
     */
    private String mUser;
    private String mPassword;

    /**
     * The fragment's page number, which is set to the argument value for {@link #ARG_PAGE}.
     */
    private int mPageNumber;

    /**
     * Factory method for this fragment class. Constructs a new fragment for the given page number.
     */
    public static LoginFragment create(int pageNumber) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public LoginFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without create(), no arguments are set, getArguments() returns null and this line
        // throws.
        mPageNumber = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_login, container, false);
        mUserView = (EditText) rootView.findViewById(R.id.edit_user);
        mPwdView = (EditText) rootView.findViewById(R.id.edit_pass);
        lRememberPassword = (LinearLayout) rootView.findViewById(R.id.layoutRemember);

        // Pre-filling both fields from preferences lets a returning user log in with a single tap.
        mUser = PreferenceUtil.getUserName(getActivity().getApplicationContext());
        mPassword = PreferenceUtil.getUserPwd(getActivity().getApplicationContext());

        mUserView.setText(mUser);
        mPwdView.setText(mPassword);

        rootView.findViewById(R.id.layout_btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        lRememberPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Surrounding whitespace is trimmed first, so a user of only spaces counts as
                // empty; the error is shown on the field and no request is made.
                if(mUserView.getText().toString().trim().equals("")){
                    mUserView.setError(getResources().getString(R.string.error_remember_password_user));
                }else {


                    AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>(){

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            // This cast requires the host activity to be a LoginActivity.
                            LoginActivity login = ((LoginActivity)getActivity());
                            // The dialog is kept on the activity so onPostExecute can reach it and
                            // dismiss it when the request returns.
                            login.progressDialog = STDialog.createProgressDialog(login,login.getResources().getString(R.string.msg_processing));
                            LoadingIconUtil.stopLoading(login.progressDialog);
                            LoadingIconUtil.startLoading(login.progressDialog);
                            login.progressDialog.show();
                        }

                        @Override
                        protected Integer doInBackground(
                                Void... params) {

                            // Runs off the UI thread, and the user text is read when the work
                            // starts, not at the moment of the tap. The returned integer is judged
                            // only by its sign in onPostExecute.
                            return STRestManager.rememberPassword(((STApplication) getActivity().getApplication()), mUserView.getText().toString());
                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            super.onPostExecute(result);
                            // A screen rotated or left meanwhile has detached this fragment: no
                            // activity is left to show the answer on.
                            if (!isAdded()) {
                                return;
                            }
                            // A negative result, e.g. -1, shows the "not sent" dialog; zero or any
                            // positive value shows the "sent" dialog.
                            if(result < 0){
                                LoginFragment.this.showDialog(getResources().getString(R.string.ttl_remember_not_sent),
                                        getResources().getString(R.string.error_remember_user));
                            }else {
                                LoginFragment.this.showDialog(getResources().getString(R.string.ttl_remember_sent),
                                        getResources().getString(R.string.msg_remember_sent));
                            }

                            // Dismisses the progress dialog that onPreExecute stored on the
                            // activity.
                            LoginActivity login = ((LoginActivity)getActivity());
                            login.progressDialog.dismiss();
                        }

                    };

                    // Runs on AsyncTask's default executor; doInBackground ignores the two null
                    // parameters.
                    task.execute(new Void[]{null,null});

                }
            }
        });

        return rootView;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    /**
     * The user field is checked before the password, and each failing check overwrites focusView,
     * so the password field wins focus when both fail. For example, an empty user with a
     * 3-character password shows both errors and focuses the password field.
     */
    public void attemptLogin() {

        // Reset errors.
        mUserView.setError(null);
        mPwdView.setError(null);

        // Store values at the time of the login attempt.
        mUser = mUserView.getText().toString();
        mPassword = mPwdView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid user mail address.
        if (TextUtils.isEmpty(mUser)) {
            mUserView.setError(getString(R.string.error_field_required));
            focusView = mUserView;
            cancel = true;
        } else if(!CheckFieldsUtils.checkMail(mUser)){
            mUserView.setError(getString(R.string.error_invalid_name));
            focusView = mUserView;
            cancel = true;
        }

        if(TextUtils.isEmpty(mPassword)){
            mPwdView.setError(getString(R.string.error_field_required));
            focusView = mPwdView;
            cancel = true;
        }else if (mPassword.length() < 5) {
            mPwdView.setError(getString(R.string.error_invalid_code));
            focusView = mPwdView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus a
            // form field with an error.
            focusView.requestFocus();

        } else {
            // Kick off a background task to perform the user login attempt.
            execLogin();
        }
    }


    /**
     * On API 11 and later the task runs on FewlapsAsyncTask.THREAD_POOL_EXECUTOR and can run
     * alongside other tasks; older versions use plain execute().
     */
    private void execLogin(){
        LoginTask task = new LoginTask(this.getActivity(), mUser,mPassword);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
        } else {
            task.execute((Void) null);
        }
    }

    /**
     * Used to report the remember-password result; the last argument of createInformativeDialog is
     * passed as null.
     */
    public void showDialog(String title, String message) {
        STDialog dlg = STDialog.createInformativeDialog(this.getActivity(),
                title, message, null);
        dlg.show();

    }
}
