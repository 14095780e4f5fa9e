/*
 * Sign-up screen that collects name, email, password and confirmation, checks them locally, and
 * hands a built UserDetail to the host activity through SignInActivityInterface. mListener is set
 * in onAttach and cleared in onDetach, and every call to the host goes through it. onViewCreated
 * looks up the four text fields and wires the five buttons to onClick. onClick sends sign-up to
 * processSignUp and forwards the other four clicks to the host. processSignUp shows progress, asks
 * validateFields for a code, and then either registers the user or hides progress and flags the
 * one failing field.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ralrorix.android.R;
import com.ralrorix.android.data.UserDetail;
import com.ralrorix.android.interfaces.SignInActivityInterface;
import com.ralrorix.android.utils.AnimationHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;

public class SignUpFragment extends Fragment implements View.OnClickListener {

    /**
     * Also builds the analytics screen name, giving "FE_SignUpFragment".
     */
    private static final String TAG = SignUpFragment.class.getSimpleName();

    private EditText etFullName, etEmail, etPassword, etConfirmPassword;
    /**
     * Host activity callbacks; valid from onAttach until onDetach sets it back to null.
     */
    private SignInActivityInterface mListener;
    /**
     * Kept only for the AnimationHelper.shake calls on invalid fields.
     */
    private Context mContext;

    /**
     * Root returned by onCreateView; prepareObjects finds the buttons on it, so it must be set
     * before onViewCreated runs, which the fragment lifecycle ensures.
     */
    View mRootView;

    public SignUpFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // The host must implement the interface, otherwise attaching fails at once instead of
        // leaving mListener null for the first click.
        if (context instanceof SignInActivityInterface) {
            mListener = (SignInActivityInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                                               + " must implement SignInActivityInterface");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_sign_up, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The text fields are looked up here, before any click can reach processSignUp or
        // validateFields, which read them.
        initObjects(view);
        prepareObjects();

        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    void initObjects(View view) {

        this.etFullName = view.findViewById(R.id.signup_fullname);
        this.etEmail = view.findViewById(R.id.et_email);
        this.etPassword = view.findViewById(R.id.et_password);
        this.etConfirmPassword = view.findViewById(R.id.signup_confirm_password);
    }

    void prepareObjects() {

        mRootView.findViewById(R.id.btn_close).setOnClickListener(this);

        mRootView.findViewById(R.id.google_login_btn).setOnClickListener(this);

        mRootView.findViewById(R.id.btn_sign_up).setOnClickListener(this);
        mRootView.findViewById(R.id.btn_open_sign_in).setOnClickListener(this);

        mRootView.findViewById(R.id.facebook_login_btn).setOnClickListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Sign-up is validated in this fragment before the host sees it; the other four buttons go
        // straight to the host, and any other id is ignored.
        switch (v.getId()) {

            case R.id.btn_sign_up:
                processSignUp();
                break;

            case R.id.btn_open_sign_in:
            case R.id.google_login_btn:
            case R.id.facebook_login_btn:
            case R.id.btn_close:
                // The host tells the buttons apart by v's id; this screen always sends an empty
                // Bundle.
                mListener.onClickAtView(this, v, new Bundle());
                break;

        }
    }

    /**
     * Progress is switched on first and switched off again in each failure branch; on success it
     * is left on while registerUser takes over.
     */
    private void processSignUp() {
        // Display Progress bar
        mListener.onProgressChanged(true, false);

        String name = etFullName.getText().toString();
        String email = etEmail.getText().toString();
        String password = etPassword.getText().toString();

        // Each nonzero code maps to one field, one message, focus and a shake, so only that field
        // is marked; for example an empty name gives 1 and marks etFullName.
        switch (validateFields()) {
            case 0:
                // Start Sign Up flow & Authentication
                UserDetail userDetail = new UserDetail(
                        name, name, "RALRORIX", "android.ralrorix", email, password,
                        "","","","","",""
                );
                // name is passed for two of the constructor's arguments, and the six trailing
                // arguments are empty strings.
                mListener.registerUser(userDetail);
                break;
            case 1:
                mListener.onProgressChanged(false, false);
                etFullName.setError("Name cannot be empty!");
                etFullName.requestFocus();
                AnimationHelper.shake(mContext, etFullName, 100L);
                break;
            case 2:
                mListener.onProgressChanged(false, false);
                etEmail.setError("Email cannot be empty!");
                etEmail.requestFocus();
                AnimationHelper.shake(mContext, etEmail, 100L);
                break;
            case 3:
                mListener.onProgressChanged(false, false);
                etEmail.setError("Invalid Email!");
                etEmail.requestFocus();
                AnimationHelper.shake(mContext, etEmail, 100L);
                break;
            case 4:
                mListener.onProgressChanged(false, false);
                etPassword.setError("Password Cannot be empty!");
                etPassword.requestFocus();
                AnimationHelper.shake(mContext, etPassword, 100L);
                break;
            case 5:
                mListener.onProgressChanged(false, false);
                etPassword.setError("Password should be min 8 characters!");
                etPassword.requestFocus();
                AnimationHelper.shake(mContext, etPassword, 100L);
                break;
            case 6:
                mListener.onProgressChanged(false, false);
                etConfirmPassword.setError("Password doesn't match!");
                etConfirmPassword.requestFocus();
                AnimationHelper.shake(mContext, etConfirmPassword, 100L);
                break;
        }
    }

    /**
     * Checks run in a fixed order and the first failure wins: with an empty name and a bad email
     * the result is 1, not 3. Codes are 0 all valid, 1 empty name, 2 empty email, 3 email rejected
     * by Helper.isValidEmail, 4 empty password, 5 password under 8 characters, 6 confirmation
     * empty or different.
     */
    private int validateFields() {
        String name = etFullName.getText().toString();
        String email = etEmail.getText().toString();
        String password = etPassword.getText().toString();
        String passwordConfirm = etConfirmPassword.getText().toString();

        if (TextUtils.isEmpty(name)) {
            return 1;
        }

        if (TextUtils.isEmpty(email)) {
            return 2;
        } else if (!Helper.isValidEmail(email)) {
            return 3;
        }

        if (TextUtils.isEmpty(password)) {
            return 4;
        } else if (password.length() < 8) {
            return 5;
        }

        // TextUtils.equals compares exactly, so "Secret12" against "secret12" returns 6.
        if (TextUtils.isEmpty(passwordConfirm) || !TextUtils.equals(password, passwordConfirm)) {
            return 6;
        }

        return 0;
    }
}
