/*
 * Shows a password-reset form in which the user enters an email address; tapping the send button
 * checks the address locally and, if it passes, queues a forgot-password request for it. On
 * success, and only while the fragment is still attached, an alert with id 105 confirms the mail
 * was sent, and this fragment dismisses it in onAlertDialogInteraction. The close button is passed
 * to the host activity, which must implement SignInActivityInterface.
 */
package com.ralrorix.android.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ralrorix.android.R;
import com.ralrorix.android.constant.ApiHelper;
import com.ralrorix.android.interfaces.AlertDialogListener;
import com.ralrorix.android.interfaces.SignInActivityInterface;
import com.ralrorix.android.network.RequestManager;
import com.ralrorix.android.network.VolleyRequest;
import com.ralrorix.android.utils.AlertHelper;
import com.ralrorix.android.utils.Helper;
import com.ralrorix.android.utils.ToastHelper;

public class ForgotPasswordFragment extends Fragment implements View.OnClickListener, AlertDialogListener {
    View mRootView;
    Context mContext;
    private SignInActivityInterface mListener;
    private EditText etEmail;

    public ForgotPasswordFragment() {

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
        // The host must implement SignInActivityInterface; any other context makes attaching fail
        // at once with a RuntimeException naming that context.
        if (context instanceof SignInActivityInterface) {
            mListener = (SignInActivityInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement SignInActivityInterface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initObjects(view);
        prepareObjects();
    }

    void initObjects(View view) {
        // Runs from onViewCreated, so etEmail is set before any button listener is attached in
        // prepareObjects.
        etEmail = view.findViewById(R.id.et_email);
    }

    void prepareObjects() {
        mRootView.findViewById(R.id.btn_forgot_pwd).setOnClickListener(this);
        mRootView.findViewById(R.id.btn_close).setOnClickListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener reference is dropped on detach, so the host activity is not held after the
        // fragment leaves it.
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_close:
                // The fragment does not close itself; it hands the tapped view to the host with
                // Bundle.EMPTY, since no data goes with it.
                mListener.onClickAtView(this, view, Bundle.EMPTY);
                break;
            case R.id.btn_forgot_pwd:
                processForgotPassword();
                break;
        }
    }

    private void processForgotPassword() {
        String emailString = etEmail.getText().toString();
        // The address is checked before any network call, so an invalid entry never reaches the
        // server.
        if (Helper.isValidEmail(emailString)) {
            VolleyRequest<String> forgotPwdRequest = new VolleyRequest<>(ApiHelper.forgotPassword(emailString), String.class, true);
            forgotPwdRequest.listener(response -> {
                // getResources() throws when the fragment is not attached, so a response that
                // arrives after the user has left the screen is dropped without an alert.
                if (isAdded()) {
                    // The id 105 is what onAlertDialogInteraction checks for, and passing this
                    // makes the fragment that dialog's listener.
                    AlertHelper.showMessage(mContext, 105,
                            getResources().getString(R.string.password_sent_to_mail), "",
                            getResources().getString(R.string.ok), this, "", "");
                }
            });
            RequestManager.getInstance().addToRequestQueue(forgotPwdRequest, "API_FORGOT_PASSWORD_REQUEST");
        } else {
            // An invalid address only shows a long toast; no request is queued.
            ToastHelper.showLong(mContext, getResources().getString(R.string.valid_email));
        }
    }

    @Override
    public void onAlertDialogInteraction(int id, int which, DialogInterface dialogInterface) {
        // Only dialog 105 is handled, and the positive button, 0 and 1 all just dismiss it; other
        // ids and buttons are ignored.
        if (id == 105) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                case 0:
                    dialogInterface.dismiss();
                    break;
                case 1:
                    dialogInterface.dismiss();
                    break;
            }
        }
    }
}
