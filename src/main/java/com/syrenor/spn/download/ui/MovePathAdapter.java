/*
 * Turns a list of path segments into breadcrumb rows: each row shows its text followed by an
 * arrow. The last row drops the arrow, uses the tips colour and gets 16dp margins on both sides. A
 * null list acts as empty. Row views are recycled through a ViewHolder kept in each view's tag.
 */
package com.syrenor.spn.download.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrenor.util.DisplayUtils;

import free.speedvpn.video.downloader.R;

import java.util.List;

public class MovePathAdapter extends BaseAdapter {

    private Context context;
    private List<String> paths;

    public MovePathAdapter(Context context, List<String> paths) {
        this.context = context;
        this.paths = paths;
    }


    @Override
    public int getCount() {
        return paths == null ? 0 : paths.size();
    }

    @Override
    public Object getItem(int position) {
        return getPath(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public String getPath(int position) {
        // Returns "" for a null list, though getCount() is then 0, so the adapter never asks.
        return paths == null ? "" : paths.get(position);
    }

    class ViewHolder {
        TextView fileName;
        View arrow;
        /**
         * Keeps the layout params from inflation so that ordinary rows can restore them after a
         * recycled view was styled as the last row.
         */
        ViewGroup.LayoutParams fileNameParams;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        View view;
        if (convertView == null) {
            mHolder = new ViewHolder();
            view = View.inflate(context, R.layout.download_move_path_item, null);
            mHolder.fileName = view.findViewById(R.id.file_name);
            mHolder.arrow = view.findViewById(R.id.move_path_arrow);
            mHolder.fileNameParams = mHolder.fileName.getLayoutParams();
            view.setTag(mHolder);
        } else {
            view = convertView;
            mHolder = (ViewHolder) view.getTag();
        }

        int count = getCount();

        // With three paths, only position 2 takes this branch.
        if (position == count - 1) {//last item: no arrow
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup
                    .LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
                    .MATCH_PARENT);
            params.rightMargin = DisplayUtils.dpToPx(context, 16.0F);
            params.leftMargin = DisplayUtils.dpToPx(context, 16.0F);
            mHolder.fileName.setTextColor(context.getResources().getColor(R.color
                    .tips_text_color));
            mHolder.fileName.setLayoutParams(params);
            mHolder.arrow.setVisibility(View.GONE);
        } else {
            mHolder.fileName.setTextColor(context.getResources().getColor(R.color
                    .setting_text_color_ff));
            // Restoring the params and colour is needed because convertView may earlier have been
            // the last row with its custom margins.
            mHolder.fileName.setLayoutParams(mHolder.fileNameParams);
            mHolder.arrow.setVisibility(View.VISIBLE);
        }
        mHolder.arrow.setBackgroundResource(R.drawable.abc_common_crumb_arrow_d);
        String path = getPath(position);
        mHolder.fileName.setText(path);
        return view;
    }

}
