/*
 * Renders the option rows of a settings dialog, each with a title and a check icon when the item
 * reports itself selected. The caller supplies the list with setItems, the preference key with
 * setSettingKey and a click listener, in any order before the user taps, because the key is read
 * only when a row is clicked. A row click first stores the item's getIndex() value under that key
 * through SharedPrefs. It then passes the row position to the listener, so the listener runs after
 * the value is already saved.
 */
package com.calmeto.main.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import free.speedvpn.video.downloader.R;

import java.util.List;

import us.zaltemex.common.cache.SharedPrefs;

public class SettingOptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context ;
    private List<OptionItem> items ;
    private String settingKey ;
    private OnOptionClickListener optionClickListener ;

    public SettingOptionAdapter(Context cx){
        context = cx ;
    }

    public SettingOptionAdapter setItems(List<OptionItem> items){
        this.items = items ;
        // Redraws every row, since the new list may differ from the old one in both size and
        // selection state.
        notifyDataSetChanged();
        return this ;
    }

    public SettingOptionAdapter setSettingKey(String key){
        this.settingKey = key ;
        return this ;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType) ;
    }

    public OptionViewHolder createItemHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(context).inflate(R.layout.item_recycler_setting_dialog, parent, false);
        OptionViewHolder holder = new OptionViewHolder(view) ;
        return holder ;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only ever builds holders through
        // createItemHolder, which returns an OptionViewHolder.
        bindItem((OptionViewHolder)holder, position);
    }

    public void bindItem(OptionViewHolder holder, final int pos){
        // getItemCount reports zero for a null list, so this guard only matters for a bind that
        // arrives before setItems; a null entry leaves the row showing whatever it was last bound
        // to.
        if(items == null){
            return;
        }
        final OptionItem option = items.get(pos) ;
        if(option == null){
            return;
        }
        if(option.isSelected()){
            holder.selectSignView.setImageResource(R.drawable.icon_done);
        }else{
            // Holders are recycled, so without clearing the image a row that once showed the check
            // icon would keep it when rebound to an unselected item.
            holder.selectSignView.setImageBitmap(null);
        }
        holder.titleView.setText(option.getTitle());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // persist the chosen option's value under this dialog's setting key
                SharedPrefs.saveDownData(context, settingKey, option.getIndex());
                if(optionClickListener != null){
                    // The position captured at bind time indexes the same list the caller passed
                    // to setItems, so the caller can look the item up from it.
                    optionClickListener.onOptionClick(pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items==null?0:items.size();
    }

    public SettingOptionAdapter setOnOptionClickListener(OnOptionClickListener l){
        optionClickListener = l ;
        return  this ;
    }
    public interface OnOptionClickListener{
        public void onOptionClick(int pos);
    }

    class OptionViewHolder extends RecyclerView.ViewHolder{
        private TextView titleView ;
        private ImageView selectSignView ;
        public OptionViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title) ;
            selectSignView = itemView.findViewById(R.id.select_sign) ;
        }
    }

}
