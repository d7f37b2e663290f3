/*
 * Button click handler that cancels the wrapped JsResult and then dismisses the dialog.
 */
package com.syrenor.spn.tab

import android.content.DialogInterface
import com.tx.webkit.JsResult

class JsCancelButtonListener(private val mResult: JsResult) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, whichButton: Int) {
        mResult.cancel()
        di.dismiss()
    }
}
