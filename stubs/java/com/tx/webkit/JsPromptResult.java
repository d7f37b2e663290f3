// Stand-in for the WebView SDK's com.tx.webkit.JsPromptResult; hands on to android.webkit.JsPromptResult.
package com.tx.webkit;

public class JsPromptResult extends JsResult {
    JsPromptResult(android.webkit.JsPromptResult sys) {
        super(sys);
    }

    public final void confirm(String result) {
        if (sys != null) ((android.webkit.JsPromptResult) sys).confirm(result);
    }
}
