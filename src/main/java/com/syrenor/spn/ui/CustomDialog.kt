/*
 * Builds a modal dialog from a fixed layout with a title, a content frame and up to three buttons
 * (confirm, cancel and neutral), and sizes its width from the screen. Each constructor runs init,
 * which inflates the layout, sets the root width, hides all buttons and wires them to one shared
 * click listener. The button setters then fill in text and color, store a listener and reveal the
 * button, and the shared listener routes each click to the stored DialogInterface listener. A
 * companion tag set and a current-dialog reference are shared by all instances: showWithTag and
 * show write them, and dismiss clears them.
 */
package com.syrenor.spn.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import free.speedvpn.video.downloader.R

/**
 *               This class represents a dialog with confirmation and canceling button
 *
 */
open class CustomDialog : Dialog {

    /**
     * -1 means no theme was passed, and init then applies R.style.dialog.
     */
    private var themeResId = -1
    /**
     * Converts sideMarginDp to pixels. init sets it and uses 1.5 when the display metrics report a
     * density of 0.
     */
    private var density = 0f

    private var confirmListener: DialogInterface.OnClickListener? = null
    private var cancelListener: DialogInterface.OnClickListener? = null
    private var neutralListener: DialogInterface.OnClickListener? = null

    private var mContext: Context
    private var mContentView: View? = null

    private var tag: String = ""

    /**
     * Only the Context constructor sets this, to 80. With the Activity constructor it stays 0, so
     * init subtracts no margin and the dialog spans the full smaller screen side.
     */
    private var sideMarginDp: Int = 0
    private var heightDp: Int = 0

    /**
     * themeResId is assigned before init because init reads it to pick the theme.
     */
    constructor(context: Activity, themeResId: Int) : super(context, themeResId) {
        this.themeResId = themeResId
        mContext = context
        init()
    }

    /**
     * No theme is given here, so themeResId stays -1 and init falls back to the default dialog
     * style.
     */
    constructor(context: Context) : super(context) {
        mContext = context
        sideMarginDp = 80
        heightDp = 130

        init()
    }

    /**
     * The Home key dismisses the dialog, and the event still goes on to the default handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_HOME -> dismiss()
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Width example: a 1080x1920 screen at density 3 gives smallerWidth 1080, minus 80*3 = 240,
     * for a root width of 840 px. All three buttons are GONE when updateButtonStyles runs at the
     * end, so none of its background checks match and it only sets text colors.
     */
    private fun init() {
        if (themeResId != -1) {
            context.setTheme(themeResId)
        } else {
            context.setTheme(R.style.dialog)
        }
        super.setContentView(co.melvono.lib.strongswan.R.layout.custom_dialog)
        val window = window
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        val dm = DisplayMetrics()
        try {
            // A context that is not an Activity fails this cast, and the metrics then come from
            // the context resources.
            val manager = (mContext as Activity).windowManager
            manager.defaultDisplay.getMetrics(dm)
        } catch (ignored: Exception) {
            dm.setTo(mContext.resources.displayMetrics)
        }

        // Taking the smaller side gives the same width in portrait and landscape.
        val smallerWidth = dm.widthPixels.coerceAtMost(dm.heightPixels)
        if (dm.density == 0f) {
            density = 1.5f
        } else {
            density = dm.density
        }

        var width = smallerWidth

        width -= (sideMarginDp * density).toInt()

        val root = findViewById<LinearLayout>(R.id.custom_dialog_root)
        root.layoutParams.width = width

        val confirmButton = findViewById<TextView>(R.id.custom_dialog_btn_confirm)
        confirmButton.setOnClickListener(buttonClickListener)
        confirmButton.visibility = View.GONE

        val cancelButton = findViewById<TextView>(R.id.custom_dialog_btn_cancel)
        cancelButton.setOnClickListener(buttonClickListener)
        cancelButton.visibility = View.GONE

        val neutralButton = findViewById<TextView>(R.id.custom_dialog_btn_neutral)
        neutralButton.setOnClickListener(buttonClickListener)
        neutralButton.visibility = View.GONE

        // Set how the dialog behaves through touch events
        setCanceledOnTouchOutside(true)

        updateButtonStyles()

    }

    /**
     * An empty title is hidden when show runs.
     */
    override fun setTitle(titleId: Int) {
        findViewById<TextView>(R.id.custom_header_title).setText(titleId)
    }

    override fun setTitle(title: CharSequence?) {
        findViewById<TextView>(R.id.custom_header_title).text = title
    }

    /**
     * The margins go in unconverted, so they are pixels, and they replace the content frame's
     * layout params outright.
     */
    fun setCustomMargin(leftMargin: Int = 0, topMargin: Int = 0, rightMargin: Int = 0, bottomMargin: Int = 0) {
        val params = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT)
        params.topMargin = topMargin
        params.bottomMargin = bottomMargin
        params.leftMargin = leftMargin
        params.rightMargin = rightMargin
        findViewById<FrameLayout>(R.id.custom_dialog_content_layout).layoutParams = params
    }

    /**
     * A colorId of -1 keeps the button's current text color.
     */
    fun setConfirmButton(textId: Int, onClick: (CustomDialog) -> Unit) {
        setConfirmButton(textId, -1, onClick)
    }

    /**
     * This overload sets its own click listener on the button, replacing the shared
     * buttonClickListener, so any stored confirmListener is no longer reached from this button.
     */
    fun setConfirmButton(textId: Int, colorId: Int, onClick: (CustomDialog) -> Unit) {
        val confirmButton = findViewById<TextView>(R.id.custom_dialog_btn_confirm)
        confirmButton.text = mContext.resources.getString(textId)
        confirmButton.visibility = View.VISIBLE

        if (colorId != -1) {
            confirmButton.setTextColor(colorId)
        }
        confirmButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onClick.invoke(this@CustomDialog)
            }
        })
    }

    fun setConfirmButton(textId: Int, listener: DialogInterface.OnClickListener) {
        setConfirmButton(textId, -1, listener)
    }

    /**
     * The listener is only stored. Clicks reach it through buttonClickListener, which init
     * attached to the button.
     */
    fun setConfirmButton(textId: Int, colorId: Int, listener: DialogInterface.OnClickListener) {
        val confirmButton = findViewById<TextView>(R.id.custom_dialog_btn_confirm)
        confirmButton.text = mContext.resources.getString(textId)
        confirmButton.visibility = View.VISIBLE

        this@CustomDialog.confirmListener = listener

        if (colorId != -1) {
            confirmButton.setTextColor(colorId)
        }
    }

    fun setCancelButton(textId: Int, onClick: (CustomDialog) -> Unit) {
        setCancelButton(textId, -1, onClick)
    }

    /**
     * The lambda is wrapped as a DialogInterface listener, so cancel clicks keep going through
     * buttonClickListener.
     */
    fun setCancelButton(textId: Int, colorId: Int, onClick: (CustomDialog) -> Unit) {
        setCancelButton(textId, colorId, object : DialogInterface.OnClickListener {
            override fun onClick(
                dialog: DialogInterface,
                which: Int
            ) {
                onClick.invoke(this@CustomDialog)
            }
        })
    }

    fun setCancelButton(textId: Int, listener: DialogInterface.OnClickListener) {
        setCancelButton(textId, -1, listener)
    }

    fun setCancelButton(textId: Int, colorId: Int, listener: DialogInterface.OnClickListener) {
        val cancelButton = findViewById<TextView>(R.id.custom_dialog_btn_cancel)
        cancelButton.text = mContext.resources.getString(textId)
        cancelButton.visibility = View.VISIBLE
        if (colorId != -1) {
            cancelButton.setTextColor(colorId)
        }
        this@CustomDialog.cancelListener = listener
    }

    /**
     * The neutral button keeps its current text color here, because -1 is passed as the color.
     */
    fun setNeutralButton(textId: Int, click: (CustomDialog) -> Unit) {
        setNeutralButton(textId, -1, object : DialogInterface.OnClickListener {
            override fun onClick(
                dialog: DialogInterface,
                which: Int
            ) {
                click(this@CustomDialog)
            }
        })
    }

    fun setNeutralButton(textId: Int, colorId: Int, listener: DialogInterface.OnClickListener) {
        val neutralButton = findViewById<TextView>(R.id.custom_dialog_btn_neutral)
        neutralButton.text = mContext.resources.getString(textId)
        neutralButton.visibility = View.VISIBLE
        if (colorId != -1) {
            neutralButton.setTextColor(colorId)
        }
        this@CustomDialog.neutralListener = listener
    }

    /**
     * When true, updateButtonStyles sets the dim amount of currentDialog's window to 0.5.
     */
    private var dimPreviousDialog: Boolean = false

    /**
     * When true, Back calls cancel() instead of the default Dialog handling.
     */
    private var cancelOnBack: Boolean = false

    /**
     * A disabled button gets the 30 color variant. A later updateButtonStyles call resets the text
     * to tips_text_color.
     */
    fun setConfirmEnabled(enabled: Boolean) {
        findViewById<TextView>(R.id.custom_dialog_btn_confirm).isEnabled = enabled
        val color = if (enabled) {
            R.color.tips_text_color
        } else {
            R.color.tips_text_color_30
        }
        findViewById<TextView>(R.id.custom_dialog_btn_confirm)
            .setTextColor(mContext.resources.getColor(color))
    }

    /**
     * The layout is inflated with no parent, so setCustomContent supplies the params: full width
     * and wrapped height.
     */
    fun setContentLayout(layoutId: Int) {
        val contentView = layoutInflater.inflate(layoutId, null)
        setCustomContent(contentView)
    }

    fun setCustomContent(contentView: View) {
        val lp = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        attachContent(contentView, lp)
    }

    /**
     * Views are added without removing earlier ones, so repeated calls stack content in the frame.
     * mContentView keeps only the last one added.
     */
    fun attachContent(contentView: View, lp: FrameLayout.LayoutParams) {
        findViewById<FrameLayout>(R.id.custom_dialog_content_layout).visibility =
            View.VISIBLE
        mContentView = contentView
        findViewById<FrameLayout>(R.id.custom_dialog_content_layout).addView(contentView, lp)
    }

    /**
     * Picks button backgrounds from which buttons are shown. isShown is true only when the view
     * and every ancestor are visible and attached to a window. Example: cancel shown and confirm
     * GONE gives cancel the full bar. Both shown gives the left and right halves. At the end, all
     * three text colors are reset, overriding colors from the setters.
     */
    fun updateButtonStyles() {
        // currentDialog is the dialog most recently passed through show, which may be this one.
        currentDialog?.also {
            if (dimPreviousDialog) {
                it
                    .window?.setDimAmount(0.5f)
            }
        }
        val cancelButton = findViewById<TextView>(R.id.custom_dialog_btn_cancel)
        val confirmButton = findViewById<TextView>(R.id.custom_dialog_btn_confirm)
        val neutralButton = findViewById<TextView>(R.id.custom_dialog_btn_neutral)
        if (cancelButton.isShown && !confirmButton.isShown) {
            cancelButton.setBackgroundResource(R.drawable.dialog_common_bar)
        }
        if (!cancelButton.isShown && confirmButton.isShown) {
            confirmButton.setBackgroundResource(R.drawable.dialog_common_bar)
        }
        if (cancelButton.isShown && confirmButton.isShown) {
            cancelButton.setBackgroundResource(R.drawable.dialog_common_bar_left)
            confirmButton.setBackgroundResource(R.drawable.dialog_common_bar_right)
        }
        if (cancelButton.isShown && confirmButton.isShown) {
            cancelButton.setBackgroundResource(R.drawable.dialog_common_bar_left)
            confirmButton.setBackgroundResource(R.drawable.dialog_common_bar_right)
        }
        // This runs after the checks above, so a lone confirm or cancel button ends up with the
        // full bar drawable.
        if (!cancelButton.isShown && confirmButton.isShown) {
            confirmButton.setBackgroundResource(R.drawable.dialog_common_bar)
        }
        if (cancelButton.isShown && !confirmButton.isShown) {
            cancelButton.setBackgroundResource(R.drawable.dialog_common_bar)
        }
        confirmButton.setTextColor(context.resources.getColor(R.color.tips_text_color))
        cancelButton.setTextColor(context.resources.getColor(R.color.tips_text_color))
        neutralButton.setTextColor(context.resources.getColor(R.color.tips_text_color))
    }

    override fun onBackPressed() {
        if (cancelOnBack) {
            cancel()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Records this as the current dialog before the window appears, so updateButtonStyles can
     * reach it.
     */
    override fun show() {
        currentDialog = this@CustomDialog

        val titleText = findViewById<TextView>(R.id.custom_header_title)
        // An empty title is hidden at show time, and a non-empty one is made visible.
        if (TextUtils.isEmpty(titleText.text)) {
            titleText.visibility = View.GONE
        } else {
            titleText.visibility = View.VISIBLE
        }
        super.show()
    }

    /**
     * The tag is stored even on an early return, so dismiss can later remove it. If show throws,
     * the tag is taken back out of the set and the stack trace is printed.
     */
    fun showWithTag(tag: String) {
        this.tag = tag
        // The early return happens only when the tag is recorded and this same dialog is already
        // showing.
        if (shownTags.contains(tag) && isShowing) {
            return
        }
        try {
            shownTags.add(this.tag)
            show()
        } catch (e: Exception) {
            shownTags.remove(tag)
            e.printStackTrace()
        }
    }

    /**
     * One listener serves all three buttons and routes by view id. A button with no stored
     * listener does nothing, and no click dismisses the dialog on its own.
     */
    private val buttonClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
                if (v.id == R.id.custom_dialog_btn_confirm) {
                    confirmListener?.also { it.onClick(this@CustomDialog, DialogInterface.BUTTON1) }
                }

                if (v.id == R.id.custom_dialog_btn_cancel) {
                    cancelListener?.also { it.onClick(this@CustomDialog, DialogInterface.BUTTON2) }
                }
                if (v.id == R.id.custom_dialog_btn_neutral) {
                    neutralListener?.also { it.onClick(this@CustomDialog, DialogInterface.BUTTON3) }
                }
        }
    }

    /**
     * The tag is removed only if one was set, so dialogs shown without a tag leave the shared set
     * untouched.
     */
    override fun dismiss() {
        if (!TextUtils.isEmpty(tag)) {
            if (shownTags.contains(tag)) {
                shownTags.remove(tag)
            }
        }
        // Exceptions from dismissing are swallowed, so the cleanup below still runs.
        try {
            super.dismiss()
        } catch (ignore: Exception) {
        }

        // Cleared whether or not currentDialog still points to this instance.
        currentDialog = null
    }

    companion object {
        /**
         * Tags of dialogs shown through showWithTag and not yet dismissed, shared by every
         * instance in the process.
         */
        private val shownTags = HashSet<String>()

        private var currentDialog: CustomDialog? = null
    }
}
