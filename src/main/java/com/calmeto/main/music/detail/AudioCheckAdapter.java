/*
 * Shows a list of AudioBean items as checkable rows in a RecyclerView and keeps its own list of
 * the beans. Tapping a row flips that bean's checked flag. Because the flag lives on the bean,
 * each bind redraws the checkbox and background from it, and each tap reports the new state and
 * the row's position to the listener.
 */
package com.calmeto.main.music.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.spn.music.AudioBean;
import com.common.unit.DebugConfig;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;
import java.util.List;

public class AudioCheckAdapter extends RecyclerView.Adapter {

    private Context mContext;
    /**
     * Holds the same AudioBean objects as the caller's list, since addAll copies references, so
     * checked changes made here can also be seen through the caller's list.
     */
    private List<AudioBean> audioList = new ArrayList<>();
    private ItemCheckListener itemCheckListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CheckViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public AudioCheckAdapter(Context context, List<AudioBean> musicList, ItemCheckListener checkLitener) {

        mContext = context;
        // A null list becomes an empty one, so the adapter shows zero rows.
        if (musicList == null) {
            musicList = new ArrayList<>();
        }

        audioList.clear();
        audioList.addAll(musicList);


        itemCheckListener = checkLitener;
    }

    public void setAudioList(List<AudioBean> musicList) {
        if (musicList == null) {
            musicList = new ArrayList<>();
        }

        audioList.clear();
        audioList.addAll(musicList);

        // Every row is rebound because any part of the content may have changed.
        notifyDataSetChanged();

    }

    public CheckViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.music_item_rcy_checkbox, parent, false);
        return new CheckViewHolder(itemView);
    }

    public void bindItem(CheckViewHolder holder, int position) {
        final AudioBean bean = audioList.get(position);

        // A null entry still counts as a row but gets no binding.
        if (bean == null) {
            return;
        }

        holder.checkBox.setButtonDrawable(R.drawable.download_checkbox_drawable);
        holder.titleView.setText(bean.getTitle());

        DebugConfig.d("musiclog", "music onBindViewHolder bean.checked " + bean.checked);
        holder.checkBox.setChecked(bean.checked);
        // The listener keeps this bean and the position from this bind, and binding the recycled
        // holder again replaces it.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The flag is toggled on the bean itself and then copied to the checkbox and
                // background, so the row updates without a rebind.
                bean.checked = !bean.checked;
                holder.checkBox.setChecked(bean.checked);
                if (bean.checked) {
                    holder.itemLayout.setBackgroundResource(R.color.btn_press_bg);
                } else {
                    holder.itemLayout.setBackgroundResource(R.color.white);
                }

                if (itemCheckListener != null) {
                    // The position passed is the one from this holder's most recent bind.
                    itemCheckListener.onItemChecked(bean, holder.checkBox.isChecked(), position);
                }
            }
        });
        // The background is set on every bind because a recycled holder keeps the color its
        // previous row left.
        if (bean.checked) {
            holder.itemLayout.setBackgroundResource(R.color.btn_press_bg);
        } else {
            holder.itemLayout.setBackgroundResource(R.color.white);
        }

    }

    @Override
    public int getItemCount() {
        return audioList == null ? 0 : audioList.size();
    }


    public interface ItemCheckListener {
        void onItemChecked(AudioBean musiBean, boolean isChecked, int position);
    }

    /**
     * Views are looked up once for each inflated row and reused on every bind.
     */
    public class CheckViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkBox;
        private TextView titleView;
        private RelativeLayout itemLayout;

        public CheckViewHolder(View view) {
            super(view);
            this.itemLayout = view.findViewById(R.id.music_item_layout);
            this.titleView = view.findViewById(R.id.music_item_title);
            this.checkBox = view.findViewById(R.id.music_item_checked);
        }
    }
}
