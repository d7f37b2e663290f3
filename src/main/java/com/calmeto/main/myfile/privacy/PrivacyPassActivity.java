/*
 * Runs the password entry screen in one of three flows chosen in setupViews: setting a first
 * password when none is stored, changing it, or checking it before opening PrivacyFileActivity.
 * Each completed entry from PasswordView goes to handleInput, and firstPassword,
 * oldPasswordVerified, confirmPassword and step carry progress between entries. step also drives
 * handleBackStep, so back and close undo one stage before they close the screen. Setting a
 * password hands off to PrivacyPassEmailActivity, and onActivityResult decides whether the new
 * password is kept.
 */
package com.calmeto.main.myfile.privacy;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.common.unit.net.DefaultRequestCallback;
import com.calmeto.main.request.ServerApi;
import com.calmeto.main.start.MusicFloatActivity;
import com.calmeto.main.util2.SpeedLogStore;
import com.calmeto.main.view.password.PasswordView;

import free.speedvpn.video.downloader.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyPassActivity extends MusicFloatActivity implements View.OnClickListener {


    private PasswordView passView;
    private Toolbar closeToolbar;
    private TextView titleView;
    private TextView forgotView;
    /**
     * Password stored when the screen opened; an empty value selects the set-password flow.
     */
    private String password;
    /**
     * Counts wrong entries in the verify flow up to 2; failures after that reveal the forgot link.
     */
    private int failCount;
    private Vibrator vibrator;
    private String firstPassword ;
    /**
     * 1 after the first entry of the set flow and 2 once the old password is accepted in the
     * change flow; at 0, back closes the screen.
     */
    private int step;//0,1,2
    private boolean oldPasswordVerified;
    private String confirmPassword;
    /**
     * The title's on-screen bounds, measured once by showToast to place toasts below the title.
     */
    private Rect rect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_pass);
        setStatusBarColor(Color.WHITE, false);
        passView = findViewById(R.id.pass_view);
        closeToolbar = findViewById(R.id.pass_close);
        titleView = findViewById(R.id.pass_title);
        forgotView = findViewById(R.id.pass_forgot);
        rect = new Rect();
        setupViews();
    }

    private void setupViews() {

        closeToolbar.getNavigationIcon().setTint(getResources().getColor(R.color.black));
        password = SpeedLogStore.getPassword();
        // Both extras come from createIntent: the first is passed to passView.setShow, and the
        // second picks the change flow when a password already exists.
        boolean show = getIntent().getBooleanExtra("privacy_password_param",false);
        boolean changePass = getIntent().getBooleanExtra("privacy_password_param_change",false);
        passView.setShow(show);

        if(TextUtils.isEmpty(password)){
            titleView.setText(R.string.privacy_pass_set_title);
        }else{
            if(changePass){
                titleView.setText(R.string.privacy_pass_chang_title);
            }else{
                titleView.setText(R.string.privacy_pass_title);
            }
        }

        closeToolbar.setNavigationOnClickListener( v -> onCloseClicked(v));
        forgotView.setOnClickListener(this);

        passView.setPassClickListener(pass ->  handleInput(changePass,pass));
    }

    private void onCloseClicked(View v) {

        handleBackStep();
    }

    public static Intent createIntent(Context context,boolean param,boolean changePass){
        Intent intent = new Intent(context,PrivacyPassActivity.class);
        intent.putExtra("privacy_password_param",param);
        intent.putExtra("privacy_password_param_change",changePass);
        return intent;
    }

    private void handleInput(boolean changePass, String pass) {

        if(TextUtils.isEmpty(password)){
            setPassword(pass);
        }else{
            if(changePass){
                handleChangePassword(pass);
            }else{
                verifyPassword(pass);
            }
        }
    }

    private void setPassword(String pass) {
        // The first entry is stored and the view cleared for a repeat, and the second entry must
        // equal it. On a match the password is written (posted, so after this call) and the email
        // step starts with request code 10001, passing 10002 to createIntent.
        if(TextUtils.isEmpty(firstPassword)){
            titleView.setText(R.string.privacy_pass_set_again_title);
            firstPassword = pass;
            passView.resetPasswordDelayed();
            closeToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            step = 1;
        }else{
            if(firstPassword.equals(pass)){
                titleView.post( () -> savePassword(pass));
                // If the email screen doesn't return result 10002, onActivityResult erases this
                // saved password and restarts the set flow.
                startActivityForResult(PrivacyPassEmailActivity.createIntent(PrivacyPassActivity.this,10002),10001);
            }else{
                showInputError();
                passView.resetPasswordDelayed();
                showToast( R.string.privacy_pass_set_not_correct);
            }
        }
    }

    private static void savePassword(String pass) {
        SpeedLogStore.writeSpeedLog(pass);
    }

    private void handleChangePassword(String pass) {

        // The first matching entry accepts the old password and moves to step 2. After that,
        // entries are treated as the new password even if they equal the old one; before it, a
        // wrong entry only shows an error.
        if(password.equals(pass) && !oldPasswordVerified){
            oldPasswordVerified = true;
            titleView.setText(R.string.privacy_pass_new_title);
            passView.resetPasswordDelayed();
            closeToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            step = 2;
            return;
        }

        if(!oldPasswordVerified){
            showInputError();
            passView.resetPasswordDelayed();
            showToast(R.string.privacy_pass_set_toast);
        }else{
            // The new password is taken from the first entry and must be repeated exactly. A
            // mismatch keeps confirmPassword, so the next entry is compared to it again.
            if(TextUtils.isEmpty(confirmPassword)){
                titleView.setText(R.string.privacy_pass_new_again_title);
                confirmPassword = pass;
                passView.resetPasswordDelayed();
            }else{
                if(confirmPassword.equals(pass)){
                    requestChangePassword(pass);
                }else{
                    showInputError();
                    passView.resetPasswordDelayed();
                    showToast(R.string.privacy_pass_change_wrong);
                }
            }
        }
    }

    private void requestChangePassword(String pass) {

        String email = SpeedLogStore.getEmail();
        // Sends the stored email with the new password, and the reply's "code" is handled on the
        // UI thread through passView.post. Code 0 stores the password and email and closes the
        // screen. An empty reply, or one without an integer code, leaves the screen as it is.
        ServerApi.registerUser(SpeedLogStore.getEmail(), pass, new DefaultRequestCallback() {
            @Override
            public void onResponse(String result) {
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.getInt("code");
                        if (passView != null) {
                            passView.post(() -> onResult(code,pass,email));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            private void onResult(int code, String pass, String email) {
                if (code == 0) {
                    SpeedLogStore.writeSpeedLog(pass);//保存密码
                    SpeedLogStore.appendSpeedLog(email);//保存邮箱
                    showToast(R.string.privacy_pass_new_set_toast);
                    finish();
                } else {
                    passView.resetPasswordDelayed();
                    showToast(R.string.privacy_pass_new_set_file);
                }
            }

            @Override
            public void onError(int code, String error) {
                if (passView != null) {
                    passView.post(() -> {
                        passView.resetPasswordDelayed();
                        showToast(R.string.privacy_pass_new_set_file);
                    });
                }
            }
        });
    }

    private void verifyPassword(String pass) {
        if(password.equals(pass)){
            openFileList();
        }else{
            // E.g. the first two wrong entries raise failCount to 1 and then 2; the third and
            // later show the forgot link.
            if (this.failCount < 2) {
                this.failCount++;
            } else {
                forgotView.setVisibility(View.VISIBLE);
            }
            showInputError();
            passView.resetPasswordDelayed();
            showToast(R.string.privacy_pass_set_toast);
        }
    }

    private void openFileList() {
        startActivity(new Intent(PrivacyPassActivity.this,PrivacyFileActivity.class));
        finish();
    }

    private void showInputError() {

        try {
            // The error appears 200 ms after the wrong entry and the vibration 260 ms after that,
            // lasting 500 ms.
            passView.postDelayed(() -> showErrorFeedback(),200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showErrorFeedback() {
        passView.showError();
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if(vibrator.hasVibrator()){
            passView.postDelayed(() -> vibrate(),260);
        }
    }

    private void vibrate() {
        vibrator.vibrate(500);
    }

    @Override
    public void onBackPressed() {
        handleBackStep();
    }

    private void handleBackStep() {
        // Step 1 discards the first entry of the set flow; step 2 drops the accepted old password
        // and any pending new one; step 0 closes the screen.
        if(step == 1){
            firstPassword = "";
            titleView.setText(R.string.privacy_pass_set_title);
            closeToolbar.setNavigationIcon(R.drawable.ic_close);
            passView.resetPasswordDelayed();
            step = 0;
        }else if(step ==2){
            oldPasswordVerified = false;
            confirmPassword = "";
            titleView.setText(R.string.privacy_pass_chang_title);
            closeToolbar.setNavigationIcon(R.drawable.ic_close);
            passView.resetPasswordDelayed();
            step = 0;
        }else{
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() ==R.id.pass_forgot){
            // Uses request code 10005 and passes 10003 to the email screen; a result of 10003 only
            // clears the entered digits.
            startActivityForResult(PrivacyPassEmailActivity.createIntent(PrivacyPassActivity.this,10003),10005);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any vibration still running when the screen is destroyed.
        if(vibrator !=null){
            try {
                vibrator.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on resultCode, not requestCode: 10002 opens the file list and 10003 clears the
        // input. Any other result from the set-password email step (request 10001) returns to step
        // 0 and erases the password saved in setPassword.
        switch (resultCode){
            case 10002:
                openFileList();
                break;
            case 10003:
                passView.resetPasswordDelayed();
                break;
            default:
                if(10001 == requestCode){
                    step =0;
                    titleView.setText(R.string.privacy_pass_set_title);
                    firstPassword = "";
                    closeToolbar.setNavigationIcon(R.drawable.ic_close);
                    titleView.post( () -> clearSavedPassword());
                }
                passView.resetPasswordDelayed();
        }
    }


    private static void clearSavedPassword() {
        SpeedLogStore.writeSpeedLog("");
    }

    public void showToast(int resId){

        // A bottom of 0 means the title hasn't been measured yet, so the first toast measures it
        // and every toast is placed at that offset from the top.
        if(rect.bottom == 0){
            titleView.getGlobalVisibleRect(rect);
        }
        Toast toast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER,0,rect.bottom);
        toast.show();
    }
}
