/*
 * Shows a short-lived popup at the bottom of the screen with an icon or animation, a message, an
 * exit icon and clickable actions, as a notice over the main activity. The constructor inflates
 * the layout and wires the buttons. Callers then fill in the content with one of the setters and
 * call setListener before showAtBottom. A companion field tracks the popup on screen: showAtBottom
 * dismisses any earlier one, records itself and schedules its own dismissal, while dismiss clears
 * that field.
 */
package com.syrenor.spn.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.syrenor.util.DisplayUtils
import com.syrenor.process.AppContextHolder
import com.syrenor.process.CoroutineHelper
import com.syrenor.process.MainActivity
import com.syrenor.spn.download.DownloadMenuDialog
import com.syrenor.spn.event.AppPreferences
import com.syrenor.spn.home.HomeRoot
import free.speedvpn.video.downloader.R

class ClickPopupMenu(private val mContext: Context) : HomePopupWindow(mContext), View.OnClickListener {

    private val progressIcon: LottieAnimationView
    private val descText: TextView
    private val exitIcon: ImageView
    private val bottomClickable: TextView
    private val rightClickable: TextView
    private val clickContent: View
    /**
     * Receives clicks from both action buttons after the popup has dismissed itself; while null,
     * the buttons only dismiss.
     */
    private var listener: View.OnClickListener? = null
    private val TAG = "ClickPopupMenu"

    init {
        // Inflated with a null parent, so the layout root's own size params are not applied, and
        // the width and height are set explicitly below.
        val popupView = (mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.click_popup_menu, null)
        this.contentView = popupView
        this.setBackgroundDrawable(ColorDrawable(mContext.resources.getColor(R.color.transparent)))
        // Portrait spans the full width; any other orientation uses 360dp converted to pixels.
        this.width = if (mContext.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            DisplayUtils.dpToPx(mContext, 360f)
        }
        this.height = ViewGroup.LayoutParams.WRAP_CONTENT

        progressIcon = popupView.findViewById(R.id.progress_icon_iv)
        descText = popupView.findViewById<View>(R.id.progress_desc_tv) as TextView
        exitIcon = popupView.findViewById(R.id.progress_icon_exit)
        exitIcon.setOnClickListener(this)
        bottomClickable = popupView.findViewById(R.id.progress_clickable)
        // Dismisses before forwarding, so the listener runs with the popup already closed and can
        // tell the two buttons apart by the clicked view's id.
        bottomClickable.setOnClickListener {
            dismiss()
            listener?.onClick(it)
        }
        rightClickable = popupView.findViewById(R.id.right_clickable)
        rightClickable.setOnClickListener {
            dismiss()
            listener?.onClick(it)
        }
        clickContent = popupView.findViewById(R.id.click_content)
        setOutsideTouchable(false)
        setTouchable(true)
        setFocusable(true)
    }

    fun showAtBottom(duration: Long = 6000L) {
        // Does nothing while the download menu is showing or when the foreground activity is not
        // MainActivity; if the popup's own context is not a MainActivity it also returns without
        // showing.
        if (!DownloadMenuDialog.isMenuShowing() && AppContextHolder.getCurrentActivity() is MainActivity) {
            val act = mContext as? MainActivity ?: return
            // Closes any popup already tracked, so at most one tracked popup is visible at a time.
            dismissCurrent()
            // true when the popup should sit at the very bottom instead of above the bottom menu bar
            val translationY = act.homeRoot?.pageMode == HomeRoot.PageMode.OtherTabMode ||
                    (act.getHomeContentView()?.getView()?.translationY ?: 0f) > 0f ||
                    AppPreferences.getPendingNetworkPrompt()
            val actWin = act.window
            // The y offset is measured from the bottom edge: when translationY is false and the
            // bar height is 56px, the popup sits 56px up, above the bottom menu bar; otherwise the
            // offset is 0.
            this.showAtLocation(actWin?.decorView, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0,
                    if (!translationY) act.resources.getDimensionPixelSize(R.dimen.bottom_menu_bar_height) else 0)
            currentInstance = this
            // The identity check stops a delayed task from closing a newer popup that replaced
            // this one; with the 6000 default, a second popup shown 2000 later survives the first
            // one's task.
            CoroutineHelper.postTask(duration, Runnable { if (currentInstance === this) dismissCurrent() })
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The exit icon only dismisses; the listener is not called.
            R.id.progress_icon_exit -> dismiss()
        }
    }

    override fun dismiss() {
        super.dismiss()
        // Clears the shared slot on every dismissal path, including the timed task, the exit icon
        // and both action buttons.
        currentInstance = null
    }

    fun setIconAndText(iconId: Int, des: String, textId: Int) {
        // An id of 0 hides the icon instead of loading a resource.
        if (iconId == 0) {
            progressIcon.visibility = View.GONE
        } else {
            progressIcon.setImageResource(iconId)
        }
        descText.text = des
        bottomClickable.setText(textId)
    }

    fun setAnimationAndText(iconId: Int, des: String, textId: Int) {
        // Here iconId is a Lottie animation resource, loaded by the animation view rather than as
        // a drawable.
        progressIcon.setAnimation(iconId)
        descText.text = des
        bottomClickable.setText(textId)
    }

    fun setRightOnlyLayout(descId: Int, rightId: Int) {
        // Switches to a compact form: the icon, bottom action and exit icon are hidden and only
        // the right action shows, with a 48dp minimum height and 14dp message text.
        clickContent.minimumHeight = DisplayUtils.dpToPx(mContext, 48f)
        progressIcon.visibility = View.GONE
        bottomClickable.visibility = View.GONE
        descText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14f)
        descText.setText(descId)
        rightClickable.visibility = View.VISIBLE
        exitIcon.visibility = View.GONE
        rightClickable.setText(rightId)
    }

    fun setListener(listener: View.OnClickListener) {
        this.listener = listener
    }

    companion object {
        /**
         * The popup last shown through showAtBottom and not yet dismissed, or null.
         */
        private var currentInstance: ClickPopupMenu? = null

        fun dismissCurrent() {
            // Acts only while the popup is still showing, so calling it with nothing on screen has
            // no effect.
            if (currentInstance?.isShowing == true) {
                currentInstance?.dismiss()
            }
        }
    }
}
