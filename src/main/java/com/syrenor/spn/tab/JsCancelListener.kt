/*
 * Cancels the wrapped JsResult when the dialog is cancelled, then dismisses the dialog.
 */
package com.syrenor.spn.tab

import android.content.DialogInterface
import com.tx.webkit.JsResult

class JsCancelListener(private val result: JsResult) : DialogInterface.OnCancelListener {

    override fun onCancel(di: DialogInterface) {
        result.cancel()
        di.dismiss()
    }
}
