/*
 * Collects an email address and sends it to the server, either to register it with
 * ServerApi.registerUser or to request a password reset with ServerApi.resetPassword. Which
 * request is sent depends on the mode extra set by createIntent. The complete button and the
 * keyboard Done action both reject input that is empty or has no "@". Replies are parsed as JSON,
 * and a "code" of 0 counts as success. The result is handled on the UI thread through
 * emailInput.post. On success the activity sets the mode as its result code and finishes, and the
 * reset path first waits for ForgotPassDialog to be confirmed.
 */
package com.calmeto.main.myfile.privacy;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.common.unit.net.DefaultRequestCallback;
import com.calmeto.main.request.ServerApi;
import com.calmeto.main.start.MusicFloatActivity;
import com.calmeto.main.util2.SpeedLogStore;
import com.calmeto.main.view.password.ForgotPassDialog;

import free.speedvpn.video.downloader.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyPassEmailActivity extends MusicFloatActivity implements
        View.OnClickListener, TextView.OnEditorActionListener {

    private Toolbar toolbar;
    private ImageView completeButton;
    private TextView titleView;
    private TextView descView;
    private EditText emailInput;

    /**
     * Screen bounds of descView, measured lazily by showToast so that toasts appear just below the
     * description.
     */
    private Rect rect;
    /**
     * Read from the intent, or -1 when absent. Mode 10003 selects the reset flow in both entry
     * points.
     */
    private int mode;

    /**
     * Puts the mode under the same extra key that initViews reads.
     */
    public static Intent createIntent(Context context, int mode) {
        Intent intent = new Intent(context, PrivacyPassEmailActivity.class);
        intent.putExtra("privacy_password_email_param", mode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_pass_email);
        setStatusBarColor(Color.WHITE, true);

        toolbar = findViewById(R.id.pass_email_close);
        completeButton = findViewById(R.id.pass_email_complete);
        titleView = findViewById(R.id.pass_email_title);
        descView = findViewById(R.id.pass_email_desc);
        emailInput = findViewById(R.id.pass_email_content);

        rect = new Rect();
        initViews();
    }

    private void initViews() {
        // With no extra, mode is -1: the complete button then sends the bind request, but the Done
        // key sends nothing.
        mode = getIntent().getIntExtra("privacy_password_email_param", -1);
        if (10003 == mode) {
            descView.setText(R.string.privacy_pass_forgot_title);
        }

        // Focuses the input and asks for the soft keyboard to be shown as soon as the screen
        // opens.
        focusEmailInput();

        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        completeButton.setOnClickListener(this);

        emailInput.setOnEditorActionListener(this);
    }

    private void onNavigationClick(View view) {
        finish();
    }

    public void focusEmailInput(){
        emailInput.setFocusable(true);
        emailInput.setFocusableInTouchMode(true);
        emailInput.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.pass_email_complete) {
            String email = emailInput.getText().toString();
            // Only the presence of "@" is checked, so "abc" is rejected while "a@" passes.
            if (TextUtils.isEmpty(email) || (!TextUtils.isEmpty(email) && !email.contains("@"))) {
                showToast(R.string.privacy_pass_forgot_email_error);
            } else {
                if (10003 == mode) {
                    submitForgotPassword();
                } else {
                    submitBindEmail(email);
                }
            }
        }
    }

    /**
     * Returns true only for rejected input, which consumes the Done action. After a submission, or
     * for any other action, it returns false. Only modes 10002 and 10003 submit here.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            String email = emailInput.getText().toString();
            if (TextUtils.isEmpty(email) || (!TextUtils.isEmpty(email) && !email.contains("@"))) {
                showToast(R.string.privacy_pass_forgot_email_error);
                return true;
            } else {
                if (10002 == mode) {
                    submitBindEmail(email);
                } else if (10003 == mode) {
                    submitForgotPassword();
                }
            }
        }
        return false;
    }

    /**
     * On code 0 the email is appended to SpeedLogStore, the mode is set as the result and the
     * screen closes. Any other code, an invalid reply or a network error shows the error toast.
     */
    private void submitBindEmail(final String email) {
        ServerApi.registerUser(email, new DefaultRequestCallback() {
            @Override
            public void onResponse(String result) {
                // An empty reply is ignored. A non-JSON reply or one without "code" is logged and
                // shown to the user as an error.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject object = new JSONObject(result);
                        int code = object.getInt("code");
                        emailInput.post(() -> handleBindResult(code, email));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        emailInput.post(() -> showToast(R.string.privacy_pass_forgot_error));
                    }
                }
            }

            // Network errors show an error toast.
            @Override
            public void onError(int errorCode, String errorMsg) {
                emailInput.post(() -> showToast(R.string.privacy_pass_forgot_error));
            }

            private void handleBindResult(int code, String userEmail) {
                if (0 == code) {
                    SpeedLogStore.appendSpeedLog(userEmail);
                    setResult(mode);
                    finish();
                } else {
                    showToast(R.string.privacy_pass_forgot_error);
                }
            }
        });
    }

    /**
     * Sends the input text as it is at call time, not the value checked by the caller.
     */
    private void submitForgotPassword() {
        ServerApi.resetPassword(emailInput.getText().toString(), new DefaultRequestCallback() {
            @Override
            public void onResponse(String result) {
                // A reply that is not JSON or has no "code" is only logged, so the user sees no
                // message.
                try {
                    JSONObject object = new JSONObject(result);
                    int code = object.getInt("code");
                    emailInput.post(() -> handleVerifyResult(code));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                emailInput.post(() -> showToast(R.string.privacy_pass_forgot_error));
            }

            // Code 0 opens ForgotPassDialog, and the screen closes only when that dialog is
            // confirmed through onPasswordSet.
            private void handleVerifyResult(int code) {
                if (0 == code) {
                    ForgotPassDialog dialog = new ForgotPassDialog(PrivacyPassEmailActivity.this);
                    dialog.setConfirmListener(this::onPasswordSet);
                    dialog.show();
                } else {
                    showToast(R.string.privacy_pass_forgot_error);
                }
            }

            private void onPasswordSet() {
                setResult(mode);
                finish();
            }
        });
    }

    /**
     * Toasts are placed at the bottom edge of descView. While rect.bottom is still 0 the bounds
     * are measured again, so a measurement taken before layout is retried on the next toast.
     */
    public void showToast(int tips) {
        if (rect.bottom == 0) {
            descView.getGlobalVisibleRect(rect);
        }
        Toast toast = Toast.makeText(this, tips, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, rect.bottom);
        toast.show();
    }
}
