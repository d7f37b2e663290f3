/*
 * Reads the current clipboard text through a lazily created singleton, picks the clipboard API by
 * platform level, and returns the trimmed text or null when nothing readable is there.
 */
package com.calmeto.main.search.suggest;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;

public class ClipboardReader {
    /**
     * volatile so that the double-checked creation in getInstance hands other threads a fully
     * built object.
     */
    private static volatile ClipboardReader instance;

    public static ClipboardReader getInstance(){
        if (instance == null){
            synchronized (ClipboardReader.class){
                if (instance == null){
                    instance = new ClipboardReader();
                }
            }
        }
        return instance;
    }

    public String getClipboardText(Context context){
        String paste = null;
        try {
            // Newer platforms read the first item of the primary clip, and older ones fall back to
            // the plain-text clipboard service.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                android.content.ClipboardManager cmb = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = cmb.getPrimaryClip();
                ClipData.Item item = null;
                if (clipData != null) {
                    item = clipData.getItemAt(0);
                }
                if (item != null && item.getText() != null) {
                    paste = item.getText().toString().trim();
                }

            } else {
                android.text.ClipboardManager cmb = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                CharSequence text = cmb.getText();

                if (text != null) {
                    paste = text.toString().trim();
                }
            }
        } catch (Exception e) {

        }
        // Any exception thrown while reading, such as from a clip with no items, is swallowed, so
        // paste stays null.
        return paste;
    }


}
