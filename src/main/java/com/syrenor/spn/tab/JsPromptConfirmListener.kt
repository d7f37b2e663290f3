/*
 * OK-button handler that confirms the wrapped JsResult and then dismisses the dialog.
 */
package com.syrenor.spn.tab

import android.content.DialogInterface
import android.widget.EditText
import com.tx.webkit.JsPromptResult
import com.tx.webkit.JsResult

class JsPromptConfirmListener(private val mResult: JsResult, private val text: EditText) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, whichButton: Int) {
        // A JsPromptResult is confirmed with the EditText's current text; any other JsResult is
        // confirmed with no value.
        if (mResult is JsPromptResult) {
            val res = text.text.toString()
            mResult.confirm(res)
        } else {
            mResult.confirm()
        }
        di.dismiss()
    }
}
