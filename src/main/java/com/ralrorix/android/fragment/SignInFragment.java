/*
 * Sign-in screen for email and password, hosted by an activity that must implement
 * SignInActivityInterface. The sign-in button or the keyboard's Go action checks the fields, shows
 * progress through the host, and sends the email and password as a JSON object encrypted into one
 * "data" parameter. A status of "1" hands the response to the host. Any other status, or a network
 * error, hides the progress and shows a message. The close, social login, forgot password and
 * sign-up taps are passed to the host through onClickAtView.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.ralrorix.android.R;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.interfaces.SignInActivityInterface;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyErrorHandler;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.AnimationHelper;
import com.ralrorix.android.utils.EncryptionHelper;
import com.ralrorix.android.utils.FirebaseHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.ToastHelper;

import org.json.JSONObject;

public class SignInFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = SignInFragment.class.getSimpleName();
    View mRootView;
    private Context mContext;
    /**
     * Host callbacks: set in onAttach and cleared in onDetach, so request callbacks check it for
     * null before use.
     */
    private SignInActivityInterface mListener;

    private EditText etEmail;
    private EditText etPassword;

    public SignInFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;

        // A host without the interface fails fast here with a RuntimeException instead of failing
        // later on the first callback.
        if (context instanceof SignInActivityInterface) {
            mListener = (SignInActivityInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement SignInActivityInterface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_sign_in, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initObjects(view);
        prepareObjects();
        FirebaseHelper.logEvent("FE_" + TAG, "PAGE_VISIT");
    }

    void initObjects(View view) {
        etEmail = view.findViewById(R.id.et_email);
        etPassword = view.findViewById(R.id.et_password);
        // The close button is made visible 10000 ms after the view is set up; before that it
        // cannot be tapped.
        view.findViewById(R.id.btn_close).postDelayed(() -> {
            view.findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
        }, 10000);

        view.findViewById(R.id.btn_close).setOnClickListener(this);
        view.findViewById(R.id.google_login_btn).setOnClickListener(this);
        view.findViewById(R.id.btn_sign_in).setOnClickListener(this);
        view.findViewById(R.id.btn_open_sign_up).setOnClickListener(this);
        view.findViewById(R.id.tv_forgot_password).setOnClickListener(this);
        view.findViewById(R.id.facebook_login_btn).setOnClickListener(this);
    }

    void prepareObjects() {
        // Only the Go action starts sign-in, but returning true consumes every editor action on
        // the password field.
        etPassword.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                validateSignIn();
            }
            return true;
        });
    }

    private void validateSignIn() {
        // Progress is shown before validation, so each failing case below must hide it again.
        mListener.onProgressChanged(true, false);
        String email = etEmail.getText().toString();
        String password = etPassword.getText().toString();

        int errorStatus = validateFields(email, password);
        switch (errorStatus) {
            case 0:
                String url = ApiHelper.getSignInAuthenticationV3();
                JSONObject requestParams = new JSONObject();
                String encodedParams = "";
                try {
                    requestParams.put("email", email);
                    requestParams.put("password", password);
                    encodedParams = EncryptionHelper.encrypt(requestParams.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                VolleyRequest mRequest = new VolleyRequest(url, JSONObject.class, true);
                mRequest.putParam("data", encodedParams);
                // A status of "1" counts as success. A missing status defaults to "0" and takes
                // the failure path, which shows the server's "msg" or a default text.
                mRequest.listener((Response.Listener<JSONObject>) response -> {
                    if (mListener == null) {
                        return;
                    }
                    if (response.optString("status", "0").equalsIgnoreCase("1")) {
                        /// set user data
                        mListener.parseUserPreference("SIGNIN", new JSONObject(), response);
                    } else {
                        try {
                            mListener.onProgressChanged(false, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ToastHelper.showLong(mContext, response.optString("msg", "Sign In failed!"));
                    }

                });
                // Hides progress only while still attached, then passes the error on to the shared
                // handler.
                mRequest.errorListener(volleyError -> {
                    if (mListener != null) {
                        mListener.onProgressChanged(false, false);
                    }
                    VolleyErrorHandler.handle(mContext, mRequest, volleyError, true);
                });
                RequestManager.getInstance().addToRequestQueue(mRequest, "API_SIGN_IN_AUTHENTICATION");
                break;
            case 1:
                mListener.onProgressChanged(false, false);
                etEmail.setError("Username cannot be empty!");
                etEmail.requestFocus();
                AnimationHelper.shake(mContext, etEmail, 100);
                return;
            case 2:
                mListener.onProgressChanged(false, false);
                etEmail.setError("Invalid Email!");
                etEmail.requestFocus();
                AnimationHelper.shake(mContext, etEmail, 100);
                return;
            case 3:
                mListener.onProgressChanged(false, false);
                etPassword.setError("Password Cannot be empty!");
                etPassword.requestFocus();
                AnimationHelper.shake(mContext, etPassword, 100);
                return;
            case 4:
                mListener.onProgressChanged(false, false);
                etPassword.setError("Invalid Password!");
                etPassword.requestFocus();
                AnimationHelper.shake(mContext, etPassword, 100);
                break;
        }
    }

    /**
     * validate sign in fields
     *
     * @param mobileOrEmail the entered email
     * @param password      the entered password (at least 6 characters)
     * @return error status: 0 - no error, 1 - username cannot be empty!,
     * 2 - invalid email, 3 - password cannot be empty, 4- invalid password
     */
    private int validateFields(String mobileOrEmail, String password) {
        // Checks run in order and the first failure wins: empty email is 1, bad email format is 2,
        // empty password is 3, fewer than 6 characters is 4. For example, a valid email with
        // password "abc12" (length 5) returns 4.
        if (mobileOrEmail.length() == 0) {
            return 1;
        } else if (!Helper.isValidEmail(mobileOrEmail)) {
            return 2; /// not a valid email
        } else if (password.length() == 0) {
            return 3;
        } else if (password.length() < 6) {
            return 4;
        }
        return 0;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        // An empty Bundle is passed with each forwarded tap; the host tells the actions apart by
        // the view.
        Bundle mBundle = new Bundle();
        switch (view.getId()) {
            case R.id.btn_close:
                mListener.onClickAtView(this, view, mBundle);
                break;
            case R.id.google_login_btn:
                mListener.onClickAtView(this, view, mBundle);
                break;
            case R.id.btn_sign_in:
                validateSignIn();
                break;
            case R.id.tv_forgot_password:
                mListener.onClickAtView(this, view, mBundle);
                break;
            case R.id.btn_open_sign_up:
                mListener.onClickAtView(this, view, mBundle);
                break;
            case R.id.facebook_login_btn:
                mListener.onClickAtView(this, view, mBundle);
                break;
        }
    }
}
