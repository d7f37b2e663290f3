// Stand-in for the WebView SDK's com.tx.webkit.extension.WebviewStateListener: kernel load events.
package com.tx.webkit.extension;

public interface WebviewStateListener {
    void onKernelLoadUpdateOnThread(String msg);

    void onKernelLoadFinishOnThread(String msg, int type);

    void onKernelLoadFinishOnUIThread();
}
