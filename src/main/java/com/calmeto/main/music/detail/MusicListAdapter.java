/*
 * Shows a list of AudioBean entries as numbered RecyclerView rows, each with a title, a play/pause
 * icon and a download button. Tapping the row or the play icon replaces the shared MusicQueue with
 * the whole current list and starts the player on the tapped entry. Tapping download asks for a
 * permission; once it is granted and ActionThrottle is ready, it builds a DownloadParam and passes
 * it to DownloadFileFacade. The adapter keeps the list it is given by reference, so setMusicList
 * shares the caller's list and addMusicList appends to whichever list is currently held.
 */
package com.calmeto.main.music.detail;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.syrenor.spn.download.DownloadFileFacade;
import com.syrenor.spn.download.ui.DownloadParam;
import com.syrenor.spn.music.AudioBean;
import com.syrenor.spn.music.MusicQueue;
import com.syrenor.spn.music.MusicUtils;
import com.syrenor.spn.permission.PermissionHelper;
import com.common.unit.ActionThrottle;
import com.common.unit.AnalyticsReporter;
import com.common.unit.DebugConfig;
import com.common.unit.ui.DensityUtil;
import com.calmeto.main.start.DvbApplication;
import com.syrenor.process.UrlUtils;

import free.speedvpn.video.downloader.R;

import us.zaltemex.common.a.BaseApplication;

import java.util.ArrayList;
import java.util.List;

public class MusicListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Starts out empty, and neither setter ever stores null here, so onBindViewHolder can call
     * size() without a null check.
     */
    private List<AudioBean> musicList = new ArrayList<>();
    private Context context;
    boolean isEnabled = true;
    public MusicListAdapter(Context context){
        this.context = context;
    }


    /**
     * A null argument is ignored and the current rows stay as they are. A non-null list is stored
     * as given, not copied, so the caller's later edits to it change what the adapter shows.
     */
    public void setMusicList(List<AudioBean> musicList ){
        if (musicList == null){
            return;
        }
        if (this.musicList == null){
            this.musicList = new ArrayList<>();
        }
        this.musicList = musicList;
        notifyDataSetChanged();
    }
    /**
     * Appends to the held list, which after setMusicList is the caller's own list. The whole
     * adapter is then redrawn, not just the rows that were added.
     */
    public void addMusicList(List<AudioBean> musicList ){
        if (musicList == null){
            return;
        }
        if (this.musicList == null){
            this.musicList = new ArrayList<>();
        }
        this.musicList.addAll(musicList) ;
        notifyDataSetChanged();
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflates with the application context instead of the parent's context, so row views are
        // styled by the application's theme.
        View view = LayoutInflater.from(DvbApplication.getContext()).inflate(R.layout.item_list_music, parent, false);
        return new MusicViewHolder(view);
    }
    /**
     * Looks up the row's four views once per holder, so each bind only updates their contents.
     */
    public class MusicViewHolder extends RecyclerView.ViewHolder{

        TextView numView;
        ImageView playView;
        TextView nameView;
        LottieAnimationView downView;

        public MusicViewHolder(View itemView) {
            super(itemView);
            numView = itemView.findViewById(R.id.music_item_num);
            playView = itemView.findViewById(R.id.music_item_play);
            nameView = itemView.findViewById(R.id.music_item_name);
            downView = itemView.findViewById(R.id.music_item_down);

        }
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Binds only when the position is inside the list; otherwise a recycled row keeps whatever
        // it showed before.
        if(musicList.size()>0 && musicList.size() > position) {
            AudioBean audioData = musicList.get(position);
            // Only the last row gets a 60dp bottom margin. For example, with 5 entries only
            // position 4 gets it. Every other row is reset to 0 because holders are recycled and
            // could still carry the margin from an earlier bind.
            if(position == musicList.size()-1){
                ((RecyclerView.LayoutParams)((MusicViewHolder) holder).itemView.getLayoutParams()).bottomMargin = DensityUtil.dip2px(context,60.0F);
            }else {
                ((RecyclerView.LayoutParams)((MusicViewHolder) holder).itemView.getLayoutParams()).bottomMargin = DensityUtil.dip2px(context,0.0F);
            }
            ((MusicViewHolder) holder).numView.setText((position+1)+"");
            ((MusicViewHolder) holder).nameView.setText(Html.fromHtml(audioData.getTitle()!=null?audioData.getTitle():""));
            ((MusicViewHolder) holder).downView.setImageResource(R.drawable.ic_get_app);
            // The play icon shows pause while the entry's isplay flag is set and a play arrow
            // otherwise; nothing here redraws it when that flag changes.
            if(audioData.isplay){
                ((MusicViewHolder) holder).playView.setImageResource(R.drawable.ic_icon_play_pause);
            }else {
                ((MusicViewHolder) holder).playView.setImageResource(R.drawable.ic_icon_play_arrow);
            }
             ((MusicViewHolder) holder).playView.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     DebugConfig.d("jdoe", "music initRequest onClick " + musicList.size());
                     AnalyticsReporter.logEventWithParam("music_start_play", "type", "music_channel");
                     // The whole visible list becomes the play queue, not just the tapped entry,
                     // before playback starts with this entry's title, cover and url.
                     MusicQueue.INSTANCE.replacePlayQueue(musicList);
                     MusicUtils.startMusicPlayer(BaseApplication.getContext(), audioData.getTitle(), 0L, audioData.getCover(), audioData.url, "", false,
                             "music_channel", true);
                 }
             });
            ((MusicViewHolder) holder).downView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsReporter.logEventWithParam("music_cilck_download","sourcepage","list_page");
                    PermissionHelper.getInstance().requestPermission(v.getContext(), new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            // The throttle is checked only after the permission is granted, so
                            // rapid taps can still open several permission requests.
                            if (!ActionThrottle.getInstance().isReady()) {
                                return;
                            }
                            int currentPosition = musicList.indexOf(audioData);
                            if (currentPosition >= 0) {
                                musicList.set(currentPosition,audioData);
                            }
                            // The url's extension names the file, with mp4 renamed to m4a, but the
                            // mime type below uses the raw extension. For a url ending in a.mp4
                            // with the title Song, the file name is Song.m4a and the mime type is
                            // audio/mp4.
                            String ext = UrlUtils.getFileExtension(audioData.url);
                            // Audio in an mp4 container is saved as m4a
                            if ("mp4".equals(ext)) {
                                ext = "m4a";
                            }
                            String title = String.format("%s.%s", audioData.getTitle(), ext);
                            // The cover falls back to the literal "1" when the bean has no cover.
                            String cover = "1";
                            if (!TextUtils.isEmpty(audioData.getCover())) cover = audioData.getCover();
                            DownloadParam downloadParam = new DownloadParam().setUrl(audioData.url)
                                    .setCover(cover).setFileName(title).setTrace(true)
                                    .setSource("music_downall")
                                    .setMimeType("audio/" + UrlUtils.getFileExtension(audioData.url));
                            downloadParam.setReferer(audioData.url);
                            // A duration of zero is left out; any other value is passed on as a
                            // decimal string.
                            if (audioData.getDuration() != 0) {
                                downloadParam.setDurationStr("" + audioData.getDuration());
                            }

                            // Single downloads from this list pass 0 as the second argument;
                            // MusicSelectDialog passes 1 to n for bulk downloads.
                            DownloadFileFacade.Companion.getInstance().startDownload(downloadParam,0);
                        }

                        // When the permission is denied, nothing is downloaded and no message is
                        // shown.
                        @Override
                        public void onDenied() {

                        }
                    }, "download files");
                }
            });
            // Tapping the row does the same as the play icon but logs no analytics event.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MusicQueue.INSTANCE.replacePlayQueue(musicList);
                    MusicUtils.startMusicPlayer(BaseApplication.getContext(), audioData.getTitle(), 0L, audioData.getCover(), audioData.url, "", false,
                            "music_channel", true);
                }
            });
        }

    }



    @Override
    public int getItemCount() {
        // Returns 0 if the list is null, as a guard.
        return musicList == null? 0:musicList.size();
    }
}
