/*
 * Single shared entry point for saved logins, keeping the database in a static field. init opens
 * the database; until then lookups act as if nothing is saved. fillCredentials answers a web
 * view's password-form request from the stored entry. saveCredentials compares the new login with
 * any stored one for the realm and, unless they match, schedules a save-or-replace dialog whose
 * confirm action writes the item.
 */
package com.syrenor.spn.login;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import com.syrenor.util.DisplayUtils;
import com.syrenor.spn.ui.CustomDialog;
import com.sysatro.busy.BusyManager;
import com.tx.webkit.extension.WebViewExtensionClient;

import free.speedvpn.video.downloader.R;

public final class LoginAuthManager {
    public static final LoginAuthManager shared = new LoginAuthManager();
    private static final String DB_NAME = "vpn_login_auth.db";

    private static LoginAuthDatabase loginDb;

    private LoginAuthManager() {

    }

    /**
     * Static accessor used by SaveCredentialCallback; it returns null before init.
     */
    public static final LoginAuthDatabase getDatabase(LoginAuthManager manager) {
        return loginDb;
    }

    public final void init(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Each call opens a new database on its own background thread and replaces the previous
        // instance.
        loginDb = LoginAuthDatabase.open(context,DB_NAME);
    }

    public final void fillCredentials(String signonRealm, WebViewExtensionClient.PasswordFormHandler handler) {
        Intrinsics.checkNotNullParameter(signonRealm, "signon_realm");
        Intrinsics.checkNotNullParameter(handler, "handler");
        // findByRealm may block the calling thread until the database has finished opening.
        LoginAuthItem item = loginDb != null ?loginDb.findByRealm(signonRealm) : null;
        if (item != null) {
            handler.proceed(item.username, item.password,null);
        } else {
            // No stored entry for the realm, or no database, cancels the form request.
            handler.cancel();
        }
    }

    public final void saveCredentials(Context context, final String signonRealm, final String origin, final String action, final String username, final String password) {
        Intrinsics.checkNotNullParameter(context, "context");

        // Nothing happens for a non-Activity context or an empty realm, username or password.
        if (!TextUtils.isEmpty(signonRealm)
                && !TextUtils.isEmpty(username)
                && !TextUtils.isEmpty(password)
                && context instanceof Activity
        ) {
            Ref.ObjectRef<LoginAuthItem> item = new Ref.ObjectRef<>();
            item.element = new LoginAuthItem(signonRealm, origin, action, username, password);
            if (!((LoginAuthItem)item.element).isValid()) {
                return;
            }

            Ref.BooleanRef updated = new Ref.BooleanRef();
            updated.element = false;
            LoginAuthItem oldItem = loginDb != null? loginDb.findByRealm(signonRealm) : null;
            if (oldItem != null) {
                // Same stored username and password: no prompt; different ones set updated, so the
                // title asks to replace rather than save.
                if (oldItem.sameCredentials(item.element)) {
                    return;
                } else {
                    updated.element = true;
                }
            }
            CustomDialog dialog = new CustomDialog(context);
            dialog.setCustomMargin(0, DisplayUtils.dpToPx(context,20), 0, 0);
            dialog.setTitle(context.getString(updated.element ? R.string.replace_account_info : R.string.save_account_info) );
            dialog.setCancelButton(R.string.dialog_cancel, DismissCallback.DISMISS);
            // The Ref wrappers carry the item and flag into the confirm callback.
            dialog.setConfirmButton(R.string.dialog_save, new SaveCredentialCallback(context, updated, item));
            // The dialog is shown later through BusyManager, not at once.
            BusyManager.INSTANCE.submitRunnableAlt(500L, context, new ShowSaveAlertCallback(dialog));
        }
    }

    public final void clearAll() {
        if (null != loginDb) {
            loginDb.clearAll();
        }
    }
}
