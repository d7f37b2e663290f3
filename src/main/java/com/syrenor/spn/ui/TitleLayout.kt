/*
 * Provides a reusable title bar that inflates a common layout with a back button, title text, two
 * optional confirm icons and a bottom line, and hosts views declared in XML inside its content
 * area. Construction inflates the layout, hides the line and both confirm icons, then applies
 * theme colors. After XML inflation, onFinishInflate moves the declared children into the content
 * container. Every setter looks up its view by id on each call, so each one works any time after
 * construction. Showing a confirm icon is what makes its click area reachable.
 */
package com.syrenor.spn.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.syrenor.util.ThemeColors
import free.speedvpn.video.downloader.R

class TitleLayout(context: Context, attrs: AttributeSet?=null, defStyleAttr: Int=0)
    : RelativeLayout(context, attrs,defStyleAttr) {
    private val pendingIds = ArrayList<Long>()

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    private fun initViews(){
        // Attaches the layout to this view during construction, so its views exist before any
        // XML-declared children are added.
        View.inflate(context, R.layout.common_title_layout, this)
        findViewById<View>(R.id.title_layout_bottom_line).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.title_layout_confirm_icon_more_bg).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.title_layout_confirm_icon_bg).visibility = View.GONE

        applyColors()
    }

    init {
        initViews()
    }

    // Moves children declared in XML into the title content container
    override fun onFinishInflate() {
        super.onFinishInflate()
        // Children are collected first and moved afterwards, because removing them while walking
        // by index would shift the remaining indices and skip views.
        var needList:ArrayList<View>? = null
        for (i in 0 until childCount){
            val child = getChildAt(i)
            if (child == findViewById<RelativeLayout>(R.id.common_title_content)){
                continue
            }

            // When no status_bar tag was set, getTag returns null, so this check then matches no
            // child.
            @Suppress("ELVIS_NULL_CHECK", "SENSELESS_COMPARISON")
            if (child == getTag(R.id.status_bar) as View?){
                continue
            }

            if (needList == null){
                needList = ArrayList<View>()
            }

            needList.add(child)
        }

        // Each view is re-added with its own layout params in its original order: XML children A
        // and B become the container's last two children, with A before B.
        needList?.let {
            if (it.size > 0){
                for (child in it){
                    val lp = child.layoutParams
                    removeView(child)
                    findViewById<RelativeLayout>(R.id.common_title_content).addView(child, lp)
                }
            }
        }
    }

    fun setTitle(title:String?){
        val titleTv = findViewById<TextView>(R.id.title_layout_title)
        titleTv.text = title
    }

    fun setTitle(titleRes:Int){
        findViewById<TextView>(R.id.title_layout_title).setText(titleRes)
    }

    fun setTitleColor(color:Int){
        findViewById<TextView>(R.id.title_layout_title).setTextColor(color)
    }

    fun setTitleConfirm(iconRes:Int){
        // initViews hid this container, so making it visible here is what exposes the icon and any
        // click listener set on it.
        findViewById<RelativeLayout>(R.id.title_layout_confirm_icon_bg).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.title_layout_confirm_icon).setImageResource(iconRes)
    }

    fun setTitleConfirmMore(iconRes:Int){
        findViewById<RelativeLayout>(R.id.title_layout_confirm_icon_more_bg).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.title_layout_confirm_icon_more).setImageResource(iconRes)
    }

    fun setBackIcon(iconRes:Int){
        findViewById<ImageView>(R.id.title_layout_back).setImageResource(iconRes)
    }

    fun setBottomLineShow(show:Boolean){
        // Uses GONE rather than INVISIBLE, so a hidden line takes up no space.
        if (show) {
            findViewById<View>(R.id.title_layout_bottom_line).visibility = View.VISIBLE
        }else{
            findViewById<View>(R.id.title_layout_bottom_line).visibility = View.GONE
        }
    }

    fun setBackClickListener(onClick:()->Unit){
        // The listener goes on the background container rather than the icon, so the whole
        // container area responds to taps.
        findViewById<RelativeLayout>(R.id.title_layout_back_bg).setOnClickListener {
            onClick()
        }
    }

    fun setBackClickListener(onclick:OnClickListener){
        findViewById<RelativeLayout>(R.id.title_layout_back_bg).setOnClickListener(onclick)
    }

    fun setConfirmClickListener(onClick:()->Unit){
        findViewById<RelativeLayout>(R.id.title_layout_confirm_icon_bg).setOnClickListener {
            onClick()
        }
    }

    fun setConfirmClickListener(onclick:OnClickListener){
        findViewById<RelativeLayout>(R.id.title_layout_confirm_icon_bg).setOnClickListener(onclick)
    }

    fun setConfirmMoreClickListener(onClick:()->Unit){
        findViewById<RelativeLayout>(R.id.title_layout_confirm_icon_more_bg).setOnClickListener {
            onClick()
        }
    }

    fun setConfirmMoreClickListener(onclick:OnClickListener){
        findViewById<RelativeLayout>(R.id.title_layout_confirm_icon_more_bg).setOnClickListener(onclick)
    }

    fun setTitleClickListener(onclick:OnClickListener){
        findViewById<TextView>(R.id.title_layout_title).setOnClickListener(onclick)
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    fun setBackVisiable(visibility: Int){
        findViewById<RelativeLayout>(R.id.title_layout_back_bg).visibility = visibility
    }

    fun applyColors(){
        // Always uses index 0 of each theme color array; calling this again overwrites any title
        // color from setTitleColor and any icon from setBackIcon.
        setBackgroundColor(ThemeColors.backgroundColors[0])
        findViewById<TextView>(R.id.title_layout_title).setTextColor(ThemeColors.textColors[0])
        findViewById<View>(R.id.title_layout_bottom_line).setBackgroundColor(ThemeColors.lineColors[0])
        findViewById<ImageView>(R.id.title_layout_back).setImageResource(R.drawable.abc_common_back_d)
    }

}
