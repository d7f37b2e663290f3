/*
 * Shows short, centred toasts through one shared CustomToast whose view is a freshly inflated
 * toast_layout carrying the message. Both show overloads end in showToast; the int overload first
 * resolves a string resource. The toast and the two view fields are static, so they persist
 * between calls and the last inflated view stays referenced.
 */
package com.common.unit.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import free.speedvpn.video.downloader.R;

public class ToastUtil {
    /**
     * 自定义Toast
     */
    private static CustomToast toast;
    /**
     * Point at the views from the most recent call; each showToast replaces them.
     */
    private static TextView messageView;
    private static ViewGroup toastView;

    /**
     * 显示Toast提示
     *
     * @param message 消息内容
     */
    public static void show(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * 显示Toast提示
     *
     * @param resMessage 消息内容的资源ID
     */
    public static void show(Context context, int resMessage) {
        // Stays null if the resource id is not found, and that null is still passed on to
        // showToast as the text.
        String message = null;
        try {
            message = context.getResources().getString(resMessage);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    private static void showToast(Context context, String message, int duration) {
        try {
            if (null == toast) {
                // Built once from the first caller's context and kept in a static field. Later
                // calls reuse it and change only its duration, gravity and view.
                toast = new CustomToast(context);
            }
        /*==== setGravity()方法， Gravity.CENTER默认居中。
         * xOffset和yOffset则是基于Gravity参数的位置的偏移像素，xOffset>0向右偏移，yOffset>0向下偏移.
         ====*/
            toast.setDuration(duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            //--->加载布局
            toastView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
            if (toastView.getParent() != null) {
                if (toastView.getParent() instanceof WindowManager) {
                    ((WindowManager) toastView.getParent()).removeView(toastView);
                }
            }
            //--->获得控件引用
            messageView = (TextView) toastView.findViewById(R.id.txt_toast);
            //--->设置显示消息文本内容
            if (messageView != null) {
                messageView.setText(message);
            }
        /*** 加载自定义View*/
            if (toastView != null) {
                toast.setView(toastView);
            }
        /*** 显示*/
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void showTextToast(Context context, String message) {
        show(context, message);
    }
}
