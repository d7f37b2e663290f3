/*
 * Acts as the WebViewClient for one page node of a browser tab. It decides which navigations stay
 * in the WebView and which become external intents, blocks ad-filtered requests, and handles SSL
 * and HTTP authentication prompts. Most callbacks are also passed on to TabController's registered
 * clients, but only while this tab is the current tab and this node is its current node; their
 * return values are ignored. SSL answers are shared per certificate: allowedCertSha1s remembers
 * accepted certificates, and pendingSslHandlers queues handlers that arrive while a dialog for the
 * same certificate is open, so one answer settles them all.
 */
package com.syrenor.spn.tab

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Message
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.syrenor.base.AppLog
import com.syrenor.process.AnalyticsFacade
import com.syrenor.process.AppContextHolder
import com.syrenor.process.BrowserNavigator
import com.syrenor.process.UrlUtils
import com.syrenor.spn.ui.CustomDialog
import com.syrenor.spn.ui.SpnDialogHelper
import com.syrenor.spn.event.AppPreferences
import com.syrenor.util.DisplayUtils
import com.syrenor.util.IntentUtils
import com.syrenor.util.StringChecker
import com.common.unit.TorrentTaskLauncher
import com.qihoo.miniabp.MiniAbpService
import com.tx.webkit.HttpAuthHandler
import com.tx.webkit.SslErrorHandler
import com.tx.webkit.WebResourceRequest
import com.tx.webkit.WebResourceResponse
import com.tx.webkit.WebView
import com.tx.webkit.WebViewClient
import free.speedvpn.video.downloader.R
import java.io.ByteArrayInputStream
import java.net.URISyntaxException
import java.security.cert.X509Certificate
import java.util.Date

/**
 * The context must be an Activity for magnet links, because it is cast to one before the torrent
 * launcher is called.
 */
open class TabWebViewClient(private val mContext: Context, private val mTab: BrowserTab, private val node: WebViewTab) : WebViewClient() {
    private var jsDisabledForFile = false
    /**
     * Set by showHttpAuthDialog and cleared by each of that dialog's buttons and by its cancel
     * listener.
     */
    private var httpAuthHandler: HttpAuthHandler? = null
    private var authDialog: AlertDialog? = null
    /**
     * SHA-1 digests of certificates the user chose to continue with; later SSL errors for these
     * proceed without a prompt for as long as this client lives.
     */
    private var allowedCertSha1s = HashSet<String>()
    /**
     * Keyed by certificate SHA-1. An entry exists only while a dialog for that certificate is
     * open. The handler that opened the dialog is not in the list, only the ones that arrived
     * after it.
     */
    private val pendingSslHandlers = HashMap<String, ArrayList<SslErrorHandler>>()
    /**
     * Intent extra that holds a web URL to load when an intent: URI has no app that can handle it.
     */
    private val fallbackUrlKey = "browser_fallback_url"
    private val TAG = "TabWebViewClient"

    /**
     * If request is null, the URL becomes the string "null" and the navigation is treated as a
     * non-redirect user gesture.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (request != null && TabController.instance.isCurrentTab(mTab) && mTab.currentNode == node) {
            for (client in TabController.instance.webViewClients) {
                client.shouldOverrideUrlLoading(view, request)
            }
        }
        return handleUrl(view, request?.url.toString(), request?.isRedirect ?: false, request?.hasGesture() ?: true)
    }

    /**
     * This older callback carries no redirect or gesture data, so it is treated as a
     * user-initiated non-redirect navigation.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url != null && TabController.instance.isCurrentTab(mTab) && mTab.currentNode == node) {
            for (client in TabController.instance.webViewClients) {
                client.shouldOverrideUrlLoading(view, url)
            }
        }
        return handleUrl(view, url, false, true)
    }

    /**
     * Returns true when the navigation is consumed here and false when the WebView should load it
     * itself. Web-like URLs stay in the browser, while every other scheme goes to
     * launchExternalIntent and is always consumed.
     */
    private fun handleUrl(view: WebView?, targetUrl: String?, isRedirect: Boolean, hasGesture: Boolean): Boolean {
        val url = targetUrl ?: ""
        // The "about" prefix has no colon, so any URL beginning with those letters counts as
        // web-like.
        if (UrlUtils.webUrlPattern.matcher(url).matches() || url.startsWith("content:") || url.startsWith("about") || url.startsWith("chrome:") || url.startsWith("chrome-native:")) {
            // Only a user tap to a different URL on a non-quiet tab is redirected through the tab.
            // Redirects, script navigations and reloads of the same URL are left to the WebView.
            if (!isRedirect && hasGesture && view?.url != targetUrl && !mTab.isQuiet()) {
                // A navigation reported by a node that is no longer current is left to its own
                // WebView rather than loaded into the tab.
                if (mTab.currentNode != node) {
                    return false
                } else {
                    var extraHeaders: MutableMap<String, String>? = null
                    if (view != null) {
                        val curUrl = view.url
                        if (curUrl != null) {
                            extraHeaders = HashMap()
                            extraHeaders.put("Referer", curUrl)
                        }
                    }
                    mTab.loadUrlWithHeaders(url, extraHeaders, mTab.currentNode.source)
                    return true
                }
            }
            return false
        }
        // An unparseable or unresolvable intent is still consumed, so the WebView never tries to
        // load an unknown scheme. Any fallback URL has already been loaded inside
        // launchExternalIntent.
        if (!launchExternalIntent(view?.url, url, view?.title)) {
            return true
        }
        // A tab that has no history and was opened directly on the external URL (for example a
        // market: link) is closed once the app is launched.
        if (!mTab.canGoBack() && TextUtils.equals(mTab.url, targetUrl)) {
            TabController.instance.removeTab(mTab)
        }
        return true
    }

    /**
     * Returns true only when an activity can take the intent. On a URI syntax error it returns
     * false without loading a fallback.
     */
    private fun launchExternalIntent(referUrl: String?, url: String, title: String?): Boolean {
        val intent = try {
            Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        } catch (e: URISyntaxException) {
            return false
        }
        // Adding BROWSABLE and clearing the component and selector means only activities that
        // accept implicit browsable intents can match, not a component named in the URI.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        if (canResolveIntent(intent)) {
            if (mTab.isQuiet()) {
                // Any flags from the URI are replaced with the default launch flags.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                mContext.startActivity(intent)
            } else if (url.startsWith("magnet:?")) {
                try {
                    TorrentTaskLauncher.addTorrentFromUrl(mContext as Activity, referUrl, url, "browser", title)
                } catch (ignore: Exception) {
                }
            } else {
                // Other resolvable links are passed as the raw URL string to SpnDialogHelper
                // rather than as the parsed intent.
                SpnDialogHelper.openUrlIntent(mContext, url)
            }
            return true
        }
        // Reached only when no activity resolves. A valid browser_fallback_url is loaded in this
        // tab, but false is still returned.
        val fallbackUrl: String? = IntentUtils.instance.getStringExtra(intent, fallbackUrlKey)
        if (fallbackUrl != null && UrlUtils.isValidUrl(fallbackUrl)) {
            // launch fallback url
            mTab.loadUrl(fallbackUrl)
        }
        return false
    }

    private fun canResolveIntent(intent: Intent): Boolean {
        // resolveActivity returns null when no installed activity matches the intent.
        return intent.resolveActivity(mContext.packageManager) != null
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        // indexOf > 0 requires the marker somewhere after the first character; the host must have
        // at least one label before ".baidu.com".
        if (!url.isNullOrEmpty() && url.indexOf(".baidu.com/#") > 0 && view != null) {
            val webViewExtension = view.getWebViewExtension()
            if (webViewExtension != null) {
                webViewExtension.updateTopControlsState(3, 1, true)
            }
        }
        // Runs for every history update, whichever node is current.
        node.trimHistory(url ?: "")
        val c = mTab.currentNode
        // When this WebView belongs to the current node, its history has changed and this is not a
        // reload, the node's children are dropped.
        if (c is WebViewTab && (c as WebViewTab).getWebView() == view && (c as WebViewTab).hasHistoryChanged() && !isReload) {
            (c as WebViewTab).removeChildren()
        }
        mTab.setLoading(false)
        if (TabController.instance.isCurrentTab(mTab) && mTab.currentNode == node) {
            for (client in TabController.instance.webViewClients) {
                client.doUpdateVisitedHistory(view, url, isReload)
            }
        }
        // The URL is passed as both arguments. When the default policy says to override, the
        // page's MediaSource is removed through the tab's WebView, which may not be the view that
        // fired this callback.
        if (MediaControlPolicy.DEFAULT.shouldOverride(url ?: "", url ?: "", true)) {
            mTab.webView?.evaluateJavascript("javascript:window.MediaSource = null", null)
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // The snapshot is recorded before any tab state is reset; onPageFinished clears it for the
        // same URL.
        node.recordSnapshot(url ?: "")
        if (view != null && url != null) {
            if (url.startsWith("file://")) {
                view.settings.setJavaScriptEnabled(false)
                jsDisabledForFile = true
            } else if (jsDisabledForFile) {
                view.settings.setJavaScriptEnabled(true)
            }
        }
        // Resets the per-load state: the pending URL is set, the error description and code left
        // by onReceivedError are cleared, and the node description is emptied.
        mTab.setLoading(true)
        mTab.setPendingUrl(url ?: "")
        mTab.setOriginalUrl("")
        mTab.setErrorCode(0)
        node.clearDescription()
        val currentTab = TabController.instance.isCurrentTab(mTab)
        if (currentTab && mTab.currentNode == node) {
            for (client in TabController.instance.webViewClients) {
                client.onPageStarted(view, url, favicon)
            }
        }
    }

    /**
     * The error description is stored through setOriginalUrl and the code through setErrorCode;
     * the next onPageStarted resets both.
     */
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        mTab.setOriginalUrl(description)
        mTab.setErrorCode(errorCode)
        // Errors on the new-tab page are recorded on the tab but neither logged nor forwarded.
        if (!BrowserNavigator.SpecialUrlChecker.isNewTabUrl(failingUrl ?: "")) {
            if (TabController.instance.isCurrentTab(mTab) && mTab.currentNode == node) {
                if (failingUrl != null && !UrlUtils.isInternalUrl(failingUrl) && !failingUrl.startsWith(BrowserNavigator.SpecialUrlChecker.getNewTabUrl())) {
                    // The "404" event is logged for any error code, not only HTTP 404, on pages
                    // that are neither internal nor the new-tab URL.
                    AnalyticsFacade.logEventContext(AppContextHolder.getApp(), "sdj_browser", "show", "404")
                }
                for (client in TabController.instance.webViewClients) {
                    client.onReceivedError(view, errorCode, description, failingUrl)
                }
            }
        }
    }

    /**
     * A POST resubmission is always resent without asking the user. dontResend is never sent.
     */
    override fun onFormResubmission(view: WebView?, dontResend: Message, resend: Message?) {
        if (resend != null) {
            resend.sendToTarget()
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        node.clearSnapshot(url ?: "")
        // For about:blank the start bookkeeping runs again, which resets the pending URL and error
        // state; loading is then set to false right away.
        if ("about:blank" == url) {
            onPageStarted(view, url, null)
        }
        mTab.setLoading(false)
        // For the current tab, finishing only forwards the callback, and only from the current
        // node.
        if (TabController.instance.isCurrentTab(mTab)) {
            if (mTab.currentNode == node) {
                for (client in TabController.instance.webViewClients) {
                    client.onPageFinished(view, url)
                }
            }
            return
        }
        // A background tab that finishes loading anything other than the new-tab page is detached.
        if (!BrowserNavigator.SpecialUrlChecker.isNewTabUrl(url ?: "")) {
            mTab.detach()
        }
    }

    /**
     * Stored credentials are used only when the handler allows it and the WebView returns exactly
     * a username and password pair. Otherwise a dialog is shown for the visible or quiet tab's
     * current node, and any other request is cancelled.
     */
    override fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler, host: String?, realm: String?) {
        var userPass: Array<String>? = null
        var httpUsername: String? = null
        var httpPassword: String? = null
        if (handler.useHttpAuthUsernamePassword() && view != null) {
            userPass = view.getHttpAuthUsernamePassword(host, realm)
        }
        if (userPass != null && userPass.size == 2) {
            httpUsername = userPass[0]
            httpPassword = userPass[1]
        }
        if (httpUsername != null && httpPassword != null) {
            handler.proceed(httpUsername, httpPassword)
        } else if ((TabController.instance.isCurrentTab(mTab) || mTab.isQuiet()) && mTab.currentNode == node) {
            // The dialog opens with no preset title, name or password, and focus goes to the
            // username field. The view is cast to CustomWebView so a typed password can be saved
            // later.
            showHttpAuthDialog(handler, host, realm, null, null, null, 0, view as CustomWebView)
        } else {
            handler.cancel()
        }
    }

    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        if (TabController.instance.isCurrentTab(mTab) && mTab.currentNode == node) {
            for (client in TabController.instance.webViewClients) {
                client.shouldInterceptRequest(view, url)
            }
        }
        // Responses from the forwarded clients are ignored. With the ad filter on, a URL the loaded
        // rules block gets an empty response instead of being fetched.
        if (AppPreferences.getPreUserAdBlock() && MiniAbpService.getInstance().isBlocked(url)) {
            return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
        }
        // URLs that are not blocked, or all URLs when the ad filter is off, fall through to the
        // default loading.
        return super.shouldInterceptRequest(view, url)
    }

    /**
     * Only forwards the request; the ad-filter check is done in the URL variant above.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        if (TabController.instance.isCurrentTab(mTab) && mTab.currentNode == node) {
            for (client in TabController.instance.webViewClients) {
                client.shouldInterceptRequest(view, request)
            }
        }
        return super.shouldInterceptRequest(view, request)
    }

    override fun onScaleChanged(view: WebView?, oldScale: Float, newScale: Float) {
        if (TabController.instance.isCurrentTab(mTab) && mTab.currentNode == node) {
            for (client in TabController.instance.webViewClients) {
                client.onScaleChanged(view, oldScale, newScale)
            }
        }
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // A null handler cannot be answered, so the error is ignored.
        if (handler == null) {
            return
        }
        try {
            val sha1 = getCertSha1(error?.getCertificate())
            // If the certificate digest can't be read, the load is cancelled without a prompt.
            if (sha1 == null) {
                handler.cancel()
                return
            }
            AnalyticsFacade.logEvent(mContext, "SSL_ERROR")
            if (!StringChecker.isEmpty(sha1)) {
                // A certificate accepted earlier proceeds at once, even if its error flags differ
                // from the first time.
                if (allowedCertSha1s.contains(sha1)) {
                    handler.proceed()
                    return
                }
                // If a dialog for this certificate is already open, the handler waits for that
                // dialog's answer. For example, three subresources with the same self-signed
                // certificate produce one dialog; tapping continue proceeds the first handler and
                // resolvePendingSsl proceeds the other two.
                val pending = pendingSslHandlers.get(sha1)
                if (pending != null) {
                    pending.add(handler)
                    return
                }
                // An empty list marks that a dialog for this certificate is now open.
                pendingSslHandlers.put(sha1, ArrayList(1))
            }

            // ask if we can proceed
            showSslErrorDialog(view, handler, error, sha1)
        } catch (t: Exception) {
            AppLog.e(TAG, "webviewtab.onReceivedSslError have error", t)
        }
    }

    /**
     * Reads the SHA-1 digest through reflection on SslCertificate's private mX509Certificate field
     * and its getDigest method. Returns null if either is missing, if the digest isn't a String,
     * or if certificate is null, because field.get then throws and the exception is caught.
     */
    private fun getCertSha1(certificate: SslCertificate?): String? {
        var result: String? = null
        try {
            val field = SslCertificate::class.java.getDeclaredField("mX509Certificate")
            field.isAccessible = true
            val value = field.get(certificate)
            if (value is X509Certificate) {
                val method = SslCertificate::class.java.getDeclaredMethod("getDigest", X509Certificate::class.java, String::class.java)
                method.isAccessible = true
                val digest = method.invoke(null, value, "SHA1")
                if (digest is String) {
                    result = digest
                }
            }
        } catch (ignored: Exception) {
            ignored.printStackTrace()
        }
        return result
    }

    /**
     * The title shows one error only. Later checks overwrite earlier ones, so the order of
     * priority is not-yet-valid, then expired or date-invalid, then mismatch, then untrusted. An
     * error with none of these flags gets an empty title.
     */
    private fun showSslErrorDialog(view: WebView?, handler: SslErrorHandler, error: SslError?, sha1: String) {
        try {
            var title = ""
            if (error != null) {
                var id = 0
                if (error.hasError(SslError.SSL_UNTRUSTED)) {
                    id = R.string.ssl_untrusted
                }
                if (error.hasError(SslError.SSL_IDMISMATCH)) {
                    id = R.string.ssl_mismatch
                }
                if (error.hasError(SslError.SSL_EXPIRED) || error.hasError(SslError.SSL_DATE_INVALID)) {
                    id = R.string.ssl_expired
                }
                if (error.hasError(SslError.SSL_NOTYETVALID)) {
                    id = R.string.ssl_not_yet_valid
                }
                if (id != 0) {
                    title = mContext.resources.getString(id)
                }
            }
            val dialog = CustomDialog(mContext)
            dialog.setTitle(title)
            // Continue proceeds this handler and every queued one for the certificate, and
            // remembers the digest so later errors skip the prompt.
            dialog.setConfirmButton(R.string.ssl_continue, DialogInterface.OnClickListener { dialog, whichButton ->
                handler.proceed()
                resolvePendingSsl(sha1, true)
                if (!StringChecker.isEmpty(sha1)) {
                    allowedCertSha1s.add(sha1)
                }
                if (dialog != null) {
                    dialog.dismiss()
                }
            })
            // Opens the certificate details. Their OK button reopens this dialog for the same
            // handler, so no answer is given until the user picks continue or cancel.
            dialog.setNeutralButton(R.string.view_certificate) { dialog: CustomDialog ->
                showSslWarningDialog(view, handler, error, sha1)
                dialog.dismiss()
            }
            // Cancel and back both cancel this handler and all queued handlers for the
            // certificate.
            dialog.setCancelButton(R.string.cancel, DialogInterface.OnClickListener { dialog, whichButton ->
                handler.cancel()
                resolvePendingSsl(sha1, false)
                if (dialog != null) {
                    dialog.dismiss()
                }
            })
            dialog.setOnCancelListener(DialogInterface.OnCancelListener { dialog ->
                handler.cancel()
                resolvePendingSsl(sha1, false)
                if (dialog != null) {
                    dialog.dismiss()
                }
            })
            dialog.showWithTag("SslErrorConfirmDialog")
        } catch (t: Exception) {
            AppLog.e(TAG, "webviewtab.onReceivedSslError have error", t)
        }
    }

    /**
     * Removing the entry first means the next error for this certificate either proceeds through
     * allowedCertSha1s or opens a fresh dialog.
     */
    private fun resolvePendingSsl(sha1: String, allow: Boolean) {
        val pending = pendingSslHandlers.remove(sha1)
        if (pending != null) {
            for (pendingHandler in pending) {
                if (allow) {
                    pendingHandler.proceed()
                } else {
                    pendingHandler.cancel()
                }
            }
        }
    }

    /**
     * Unlike the error dialog's title, every error flag that is set gets its own warning text
     * here.
     */
    private fun showSslWarningDialog(view: WebView?, handler: SslErrorHandler, error: SslError?, sha1: String) {
        try {
            val certificateView = buildCertView(error?.getCertificate())

            // Without a certificate to show, queued handlers are cancelled and the details dialog
            // is skipped.
            if (certificateView == null) {
                resolvePendingSsl(sha1, false)
                return
            }

            val inflater = LayoutInflater.from(mContext)
            val placeholder: LinearLayout = certificateView.findViewById(R.id.placeholder)
            if (error != null) {
                if (error.hasError(SslError.SSL_UNTRUSTED)) {
                    // inflate with a root attaches the warning layout to the placeholder and
                    // returns the placeholder, which is then searched for the warning TextView.
                    val layout = inflater
                            .inflate(R.layout.ssl_warning, placeholder) as LinearLayout?
                    val warning: TextView = layout!!.findViewById(R.id.warning)
                    warning.setText(R.string.ssl_untrusted)
                }
                if (error.hasError(SslError.SSL_IDMISMATCH)) {
                    val layout = inflater
                            .inflate(R.layout.ssl_warning, placeholder) as LinearLayout?
                    val warning: TextView = layout!!.findViewById(R.id.warning)
                    warning.setText(R.string.ssl_mismatch)
                }
                if (error.hasError(SslError.SSL_EXPIRED) || error.hasError(SslError.SSL_DATE_INVALID)) {
                    val layout = inflater
                            .inflate(R.layout.ssl_warning, placeholder) as LinearLayout?
                    val warning: TextView = layout!!.findViewById(R.id.warning)
                    warning.setText(R.string.ssl_expired)
                }
                if (error.hasError(SslError.SSL_NOTYETVALID)) {
                    val layout = inflater
                            .inflate(R.layout.ssl_warning, placeholder) as LinearLayout?
                    val warning: TextView = layout!!.findViewById(R.id.warning)
                    warning.setText(R.string.ssl_not_yet_valid)
                }
            }
            val dialog = CustomDialog(mContext)
            dialog.setTitle(R.string.ssl_certificate)
            // The certificate view is shown at full width and a fixed height of 180dp.
            dialog.attachContent(certificateView,
                    FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(mContext, 180f)))
            // OK returns to the SSL error dialog instead of answering the handler.
            dialog.setConfirmButton(R.string.ok) {
                showSslErrorDialog(view, handler, error, sha1)
                dialog.dismiss()
            }
            // Cancelling the details dialog cancels the handler and the queued handlers, just like
            // the error dialog's cancel.
            dialog.setOnCancelListener(DialogInterface.OnCancelListener {
                handler.cancel()
                resolvePendingSsl(sha1, false)
                dialog.dismiss()
            })
            dialog.showWithTag("SSLCertificateOnError_Dialog")
        } catch (t: Exception) {
            AppLog.e(TAG, "webviewtab.onReceivedSslError have error", t)
        }
    }

    /**
     * Fills the certificate layout with the subject and issuer names and the validity dates. It
     * returns null only for a null certificate. A missing issued-to or issued-by name leaves those
     * fields as the layout defines them.
     */
    private fun buildCertView(certificate: SslCertificate?): View? {
        if (certificate == null) {
            return null
        }
        val inflater = LayoutInflater.from(mContext)
        val issuedToView = inflater.inflate(R.layout.ssl_certificate, null)

        var dn: SslCertificate.DName? = certificate.getIssuedTo()
        if (dn != null) {
            var dname: TextView = issuedToView.findViewById(R.id.to_common)
            dname.setText(dn.getCName())
            dname = issuedToView.findViewById(R.id.to_org)
            dname.setText(dn.getOName())
            dname = issuedToView.findViewById(R.id.to_org_unit)
            dname.setText(dn.getUName())
        }
        dn = certificate.getIssuedBy()
        if (dn != null) {
            var dname: TextView = issuedToView.findViewById(R.id.by_common)
            dname.setText(dn.getCName())
            dname = issuedToView.findViewById(R.id.by_org)
            dname.setText(dn.getOName())
            dname = issuedToView.findViewById(R.id.by_org_unit)
            dname.setText(dn.getUName())
        }

        var date: TextView = issuedToView.findViewById(R.id.issued_on)
        date.setText(formatDate(certificate.getValidNotBeforeDate()))
        date = issuedToView.findViewById(R.id.expires_on)
        date.setText(formatDate(certificate.getValidNotAfterDate()))
        return issuedToView
    }

    /**
     * Uses the short date format from the user's locale settings. A null date gives an empty
     * string.
     */
    private fun formatDate(date: Date?): String {
        var result = ""
        if (date != null) {
            var formatDate: String? = DateFormat.getDateFormat(mContext).format(date)
            if (formatDate == null) {
                formatDate = ""
            }
            result = formatDate
        }
        return result
    }

    /**
     * Builds and shows the login dialog, prefilled with name and password when they are given.
     * Focus goes to focusId, or to the username field when it is 0.
     */
    @SuppressLint("InflateParams")
    private fun showHttpAuthDialog(handler: HttpAuthHandler, host: String?, realm: String?, title: String?, name: String?, password: String?, focusId: Int, webView: CustomWebView?) {
        val inflater = LayoutInflater.from(mContext)
        val v = inflater.inflate(R.layout.http_authentication, null)
        if (name != null) {
            val username: android.widget.EditText = v.findViewById(R.id.username_edit)
            username.setText(name)
        }
        if (password != null) {
            val passwordEdit: android.widget.EditText = v.findViewById(R.id.password_edit)
            passwordEdit.setText(password)
        }
        // With no title given, the literal markers "%s1" and "%s2" in the template are replaced
        // with host and realm, so both must be non-null here.
        var titleText = title
        if (titleText == null) {
            val template = mContext.resources.getString(R.string.sign_in_to)
            val line = template.replace("%s1", host!!, false)
            titleText = line.replace("%s2", realm!!, false)
        }
        httpAuthHandler = handler
        val dialog = AlertDialog.Builder(mContext)
                .setTitle(titleText)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setView(v)
                .setPositiveButton(R.string.action, DialogInterface.OnClickListener { dialog, whichButton ->
                    val username: android.widget.EditText = v.findViewById(R.id.username_edit)
                    val password: android.widget.EditText = v.findViewById(R.id.password_edit)
                    val nm = username.getText().toString()
                    val pw = password.getText().toString()
                    // Typed credentials are saved in the WebView for later requests only when the
                    // tracing preference is on; they are always passed to the handler.
                    if (webView != null && AppPreferences.getEnableTracing()) {
                        webView.setHttpAuthUsernamePassword(host, realm, nm, pw)
                    }
                    handler.proceed(nm, pw)
                    authDialog = null
                    httpAuthHandler = null
                })
                .setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialog, whichButton ->
                    handler.cancel()
                    authDialog = null
                    httpAuthHandler = null
                })
                .setOnCancelListener(DialogInterface.OnCancelListener {
                    handler.cancel()
                    authDialog = null
                    httpAuthHandler = null
                })
                .create()
        val dialogWindow = dialog.window
        if (dialogWindow != null) {
            // Asks for the keyboard to open with the dialog so the user can type at once.
            dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show()
        if (focusId != 0) {
            // focusId is looked up in the shown dialog, so it must name a view inside it.
            dialog.findViewById<View>(focusId).requestFocus()
        } else {
            v.findViewById<View>(R.id.username_edit).requestFocus()
        }
        authDialog = dialog
    }

    fun destroy() {

    }
}
