/*
 * Shows the playback queue in a bottom sheet and keeps its rows in step with the shared
 * MusicQueue. The constructor builds the sheet, the list and its adapter at once and registers a
 * track change listener on MusicQueue, which updates the notification title, refreshes the old and
 * new rows, scrolls to the new one and passes the change on to two optional listeners. The adapter
 * reads the list given to the constructor and picks each row's layout from that track's state, and
 * row taps go through PlayListItemClickHandler to MusicQueue.play.
 */
package com.calmeto.main.musicplayer;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.spn.music.AudioBean;
import com.syrenor.spn.music.MusicQueue;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import free.speedvpn.video.downloader.R;

import java.util.List;

public final class PlayListDialog implements View.OnClickListener {

    private Activity activity;
    /**
     * The caller's list, kept by reference; the adapter reads size and items from it on each call,
     * so changes to it show once the adapter is notified.
     */
    private List<AudioBean> musics;
    public RecyclerView playListRecyclerView;
    public TextView titleView;
    public MusicAdapter musicAdapter;
    public BottomSheetDialog playListDialog;

    public PlayListDialog(Activity context, List<AudioBean> musics) {
        this.activity = context;
        this.musics = musics;
        initViews();
    }

    public final Activity getActivity() {
        return activity;
    }

    public final List<AudioBean> getMusics() {
        return musics;
    }

    public final RecyclerView getPlayListRecyclerView() {
        return playListRecyclerView;
    }

    public final MusicAdapter getMusicAdapter() {
        return musicAdapter;
    }

    /**
     * Used both for row taps and for the two track change callbacks; index is the row position in
     * musics.
     */
    public interface OnMusicSelectedListener {
        void onMusicSelected(int index, AudioBean audio);
    }

    /**
     * Called on a track change only when the queue reports that it is playing.
     */
    private OnMusicSelectedListener playStateListener;

    public final void setPlayStateListener(OnMusicSelectedListener playStateListener) {
        this.playStateListener = playStateListener;
    }

    public final OnMusicSelectedListener getPlayStateListener() {
        return this.playStateListener;
    }

    /**
     * Called on every track change that reaches the rows, playing or not.
     */
    private OnMusicSelectedListener musicChangeListener;

    public final OnMusicSelectedListener getMusicChangeListener() {
        return this.musicChangeListener;
    }

    public final void setMusicChangeListener(OnMusicSelectedListener musicChangeListener) {
        this.musicChangeListener = musicChangeListener;
    }

    /**
     * A sheet already on screen is not shown again, and any exception from showing is printed and
     * swallowed.
     */
    public final void show() {
        try {
            if (playListDialog.isShowing()) return;

            playListDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses only while showing; exceptions are printed and swallowed as in show.
     */
    public final void dismissDialog() {
        try {
            if (playListDialog.isShowing()) {
                playListDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the close button is registered with this listener, in initViews.
        if (v.getId() == R.id.btn_close_playlist) {
            playListDialog.dismiss();
        }
    }

    /**
     * The constructor calls this, so every view field and the adapter are set by the time it
     * returns.
     */
    private void initViews() {
        playListDialog = new BottomSheetDialog(activity);
        playListDialog.setContentView(R.layout.dialog_playlist);

        View btnClose = playListDialog.findViewById(R.id.btn_close_playlist);

        btnClose.setOnClickListener(this);

        // make the bottom sheet container transparent
        View view = playListDialog.getDelegate().findViewById(R.id.design_bottom_sheet);

        // design_bottom_sheet is the Material container around the content; clearing its
        // background lets the inflated layout's own background show.
        view.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));

        playListRecyclerView = playListDialog.findViewById(R.id.recyclerview_playlist);

        titleView = playListDialog.findViewById(R.id.tv_title_playlist);

        // configure the playlist recycler view
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        playListRecyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        playListRecyclerView.addItemDecoration(new DividerItemDecoration(activity, RecyclerView.VERTICAL));
        musicAdapter = new MusicAdapter();
        playListRecyclerView.setAdapter(musicAdapter);
        // A row tap asks MusicQueue to play that position and track.
        musicAdapter.setClickListener(new PlayListItemClickHandler());

        // on track change: update the notification title, refresh the old and new rows and notify listeners
        MusicQueue.INSTANCE.setTrackChangeListener(new MusicQueue.TrackChangeListener() {
            @Override
            public void onTrackChanged(int oldIndex, AudioBean audio, int newIndex,
                                       AudioBean newAudio, boolean isPlaying) {

                MusicNotificationHelper.getInstance().updateTitle(newAudio);

                // Rows and listeners are updated only while the dialog's screen is alive. The queue
                // keeps the dialog after the screen stops (the notification's next and previous
                // still go through it); once the screen is destroyed the listener lets it go.
                if (getActivity().isDestroyed()) {
                    MusicQueue.INSTANCE.setTrackChangeListener(null);
                    return;
                }

                // Both old and new rows are rebound so each picks up its track's current state as
                // its view type, moving the playing-row layout to the new track.
                if (getMusicAdapter() != null && getPlayListRecyclerView() != null) {
                    getMusicAdapter().notifyItemChanged(oldIndex);
                    getMusicAdapter().notifyItemChanged(newIndex);
                    getPlayListRecyclerView().scrollToPosition(newIndex);
                    // playStateListener hears only changes made while playing; musicChangeListener
                    // below hears every change.
                    if (isPlaying) {
                        OnMusicSelectedListener listener = getPlayStateListener();
                        if (listener != null) {
                            listener.onMusicSelected(newIndex, newAudio);
                        }
                    }
                    OnMusicSelectedListener listener = getMusicChangeListener();
                    if (listener != null) {
                        listener.onMusicSelected(newIndex, newAudio);
                    }
                }
            }
        });
    }


    /**
     * Base row: shows the track title, with Html.fromHtml applied and null shown as empty.
     */
    public abstract static class MusicViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        public MusicViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.tv_title_music_playlist);
        }

        public void bind(AudioBean audio, int index) {
            titleView.setText(Html.fromHtml(audio.getTitle() != null ? audio.getTitle() : ""));
        }
    }

    public final class IndexViewHolder extends MusicViewHolder {
        private TextView indexView;

        public IndexViewHolder(View itemView) {
            super(itemView);

            this.indexView = itemView.findViewById(R.id.tv_index_music_playlist);
        }

        @Override
        public void bind(AudioBean audio, int index) {
            super.bind(audio, index);
            // Rows are numbered from 1: position 0 shows "1".
            indexView.setText(String.valueOf(index + 1));
        }
    }

    public final class StatusViewHolder extends MusicViewHolder {
        private ImageView statusIconView;

        public StatusViewHolder(View itemView) {
            super(itemView);

            this.statusIconView = itemView.findViewById(R.id.iv_icon_status_playlist);
        }

        @Override
        public void bind(AudioBean audio, int index) {
            super.bind(audio, index);
        }
    }

    /**
     * Raw adapter; onCreateViewHolder and onBindViewHolder forward to the typed methods, and the
     * cast in onBindViewHolder holds because inflateViewHolder only returns MusicViewHolder
     * subclasses.
     */
    public final class MusicAdapter extends RecyclerView.Adapter {
        private OnMusicSelectedListener clickListener;

        @Override
        public int getItemCount() {
            return musics.size();
        }

        @Override
        public int getItemViewType(int index) {
            // Each track's state is used as the view type that inflateViewHolder switches on.
            return musics.get(index).getState();
        }

        public MusicViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view;

            // State 1 gets the playing row with StatusViewHolder; every other value gets the
            // numbered row, e.g. a state of 0 or 2 gives IndexViewHolder.
            if (viewType != 0) {
                if (viewType != 1) {
                    // Inflated with no parent, so the layout params on the row's XML root are not
                    // applied.
                    view = View.inflate(activity, R.layout.item_music_playlist, null);
                    return new IndexViewHolder(view);
                } else {
                    view = View.inflate(activity, R.layout.item_music_playing_playlist, null);
                    return new StatusViewHolder(view);
                }
            } else {
                view = View.inflate(activity, R.layout.item_music_playlist, null);
                return new IndexViewHolder(view);
            }
        }

        public void bindViewHolder(MusicViewHolder holder, int position) {
            AudioBean audio;

            audio = musics.get(position);
            holder.bind(audio, position);
            // position and audio are fixed when the row is bound; a row rebound by
            // notifyItemChanged gets fresh values.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    OnMusicSelectedListener clickListener;

                    // Read on each tap, so a listener set after binding is still used.
                    clickListener = getClickListener();
                    if (clickListener != null) {
                        clickListener.onMusicSelected(position, audio);
                    }
                }
            });
        }

        public final OnMusicSelectedListener getClickListener() {
            return this.clickListener;
        }

        public final void setClickListener(OnMusicSelectedListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder v, int i) {
            bindViewHolder((MusicViewHolder) v, i);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return inflateViewHolder(viewGroup, i);
        }
    }
}
