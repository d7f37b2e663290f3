/*
 * A LinearLayoutManager whose child layout pass catches any exception from the base
 * implementation. It prints the stack trace instead of letting the exception propagate.
 */
package com.syrenor.spn.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class VLinearLayoutManager extends LinearLayoutManager {

    public VLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // If the base pass throws, this layout call ends early and the exception never reaches
            // RecyclerView.
            super.onLayoutChildren(recycler, state);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
