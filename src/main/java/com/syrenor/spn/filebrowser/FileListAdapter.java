/*
 * Shows a FileBrowseState's entries as list rows and fills in their icons from a background
 * thread. When an entry has no icon yet, getView appends it to pendingQueue and releases one
 * permit on pendingSignal. The ThumbnailLoader thread takes queued entries, or after eight loads
 * scans ahead for entries still missing a view or an icon. It builds each icon in loadIcon and
 * posts the entry's position to handler, which sets the icon if the row still shows that entry.
 * notifyDataSetChanged drains the queue and starts the thread once, and onDestroy stops it.
 */
package com.syrenor.spn.filebrowser;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrenor.util.DisplayUtils;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

public class FileListAdapter extends BaseAdapter {

        protected FileBrowseState state;

        /**
         * Reference to the context object
         */
        protected Context mContext = null;

        /**
         * Reference to the Resources object
         */
        protected Resources resources   = null;

        /**
         * A reusable packageinfo instance
         */
        protected PackageInfo        packageInfo    = null;

        /**
         * A resuable package manager
         */
        protected PackageManager     packageManager = null;

        /**
         * The display mode
         */
        protected int    displayMode            =   0;

        /**
         * The list view
         */
        protected AbsListView        listView;

        /**
         * The inflater
         */
        protected LayoutInflater inflater;

        /**
         * Icon edge in pixels, 32dp rounded to the nearest pixel: at density 1.5 it is (int)(48 +
         * 0.5) = 48.
         */
        protected final int iconSize;

        /**
         * The icon fields are static and shared by every adapter in the process. initIcons fills
         * them and onDestroy sets them back to null.
         */
        public static Drawable iconText;

        public static Drawable iconHtml;

        public static Drawable iconMovie;

        public static Drawable iconMusic;

        public static Drawable iconPicture;


        public static Drawable iconApk;


        public static Drawable iconZip;

        public static Drawable iconUnknown;

        public static Drawable  iconDocument;

        public static Drawable  iconParentFolder;


        public final float density;

        public void setPath(String p) {
            state.path = p;
        }

        /**
         * Set the listview used to display this list
         *
         * @param lv
         */
        public void setListView(AbsListView lv) {
            listView = lv;
        }


        private boolean showSize = true;
        private boolean showDate = false;
        static String tag = "FileDialog";

        /**
         * Creates a new FileListAdapter
         */
        public FileListAdapter(Context mContext, FileBrowseState state, int displayMode) {
            this.mContext   =   mContext;
            this.state       =  state;
            // A null state is replaced by an empty one with /sdcard as path, so getView and the
            // loader can read state.entries until onDestroy clears it.
            if (state == null) {
                this.state = new FileBrowseState(new ArrayList<FileEntry>(), null, null);
            }
            resources   = mContext.getResources();
            packageManager = mContext.getPackageManager();

            //Get the density
            density = resources.getDisplayMetrics().density;

            iconSize = (int) ((32 * density) + 0.5F);

            // Truncates the rounded density before multiplying. Density 1.5 and 2.0 both give
            // (int)2.0 * 45 = 90, and density 3.0 gives 135. loadIcon scales pictures against this
            // value.
            thumbSize = (int)((density + 0.5F)) * 45;

            inflater      = LayoutInflater.from(mContext);
            this.displayMode    = displayMode;

            initIcons();
        }



    /**
     * Builds the icons only while iconDocument is null, so later adapters reuse the drawables.
     * Each icon is the file-type drawable laid over an oval in the setting_ee color by
     * createBackground.
     */
    private void initIcons() {
        if (resources != null && iconDocument == null) {
            iconDocument = createBackground(mContext.getResources().getColor(R.color.setting_ee), resources.getDrawable(R.drawable.abc_common_doc_d));

            iconParentFolder = createBackground(mContext.getResources().getColor(R.color.setting_ee), resources.getDrawable(R.drawable.file_type_folder_parent));

            iconText = createBackground(mContext.getResources().getColor(R.color.setting_ee), resources.getDrawable(R.drawable.file_type_txt));

            iconHtml = createBackground(mContext.getResources().getColor(R.color.setting_ee), resources.getDrawable(R.drawable.file_type_htm));

            iconMovie = createBackground(mContext.getResources().getColor(R.color.setting_ee), resources.getDrawable(R.drawable.file_type_movie));

            iconMusic = createBackground(mContext.getResources().getColor(R.color.setting_ee), resources.getDrawable(R.drawable.file_type_music));

            iconPicture = createBackground(mContext.getResources().getColor(R.color.setting_ee), resources.getDrawable(R.drawable.file_type_picture));

            iconApk = createBackground(mContext.getResources().getColor(R.color.setting_ee), resources.getDrawable(R.drawable.file_type_apk));

            iconZip = createBackground(mContext.getResources().getColor(R.color.setting_ee), resources.getDrawable(R.drawable.file_type_zip));

            iconUnknown = createBackground(mContext.getResources().getColor(R.color.setting_ee), resources.getDrawable(R.drawable.file_type_unknow));
        }
    }

    public int getCount() {
        return state != null && state.entries != null? state.entries.size() : 0;
    }



    /**
     * Returns the position itself as an Integer, not the FileEntry; code that needs the entry
     * reads state.entries.
     */
    public Object getItem(int position) {
        return position;
    }


    /**
     * Caches a row's child views and stores itself as the row's tag, so a recycled convertView
     * gives back its holder. entry records which FileEntry the row was last bound to, and the
     * handler checks it before setting an icon.
     */
    class FileItemHolder {
        View itemView;
        ImageView thumbnail;
        TextView nameView;
        TextView folderNameView;
        TextView sizeView;
        TextView dateView;
        boolean textColorReset;
        FileEntry entry;

        View fileRow;

        FileItemHolder(View view) {
            itemView = view;
            view.setTag(this);
            thumbnail = itemView.findViewById(R.id.fileicon);
            nameView = itemView.findViewById(R.id.filename);
            folderNameView = itemView.findViewById(R.id.foldername);
            sizeView = itemView.findViewById(R.id.filesize);
            dateView = itemView.findViewById(R.id.filedate);

            fileRow = itemView.findViewById(R.id.file);
        }
    }

    /**
     * Folders show only folderNameView and hide the file row. Files show name, size and date, and
     * the size comes from getSizeText, which may stat the file on this thread the first time.
     */
    protected void bindItem(FileItemHolder holder, FileEntry item) {
        holder.folderNameView.setVisibility(item.isFolder ? View.VISIBLE : View.GONE);
        holder.fileRow.setVisibility(item.isFolder ? View.GONE : View.VISIBLE);
        if (item.isFolder) {
            holder.folderNameView.setText(item.name);
        } else {
            holder.nameView.setText(item.name);
            if (showSize && !item.isFolder) {
                holder.sizeView.setText(item.getSizeText(mContext));
            } else {
                holder.sizeView.setText("");
            }
            if (showDate) {
                holder.dateView.setText(item.getDateText());
            } else {
                holder.dateView.setText("");
            }
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (state.entries.size() == 0) {
            return null;
        }
        FileEntry item   =   state.entries.get(position);
        FileItemHolder itemHolder    = null;
        if (convertView == null) {
            view = inflater.inflate(R.layout.download_path_file_item, null,
                    false);
            itemHolder = new FileItemHolder(view);
            // The entry keeps a reference to the row drawing it. The loader skips entries that
            // have both a view and an icon, and the handler updates this view.
            item.setView(view);
        } else {
            view = convertView;
            itemHolder = (FileItemHolder) view.getTag();
            item.setView(view);
        }

        bindItem(itemHolder, item);
        // Recorded after binding, so an icon message that arrives after the row has been rebound
        // to another entry is ignored.
        itemHolder.entry = item;

        Drawable iconObj  =   item.getDrawable();
        // With no icon yet, this clears any icon left from the row's previous entry and queues the
        // entry with one permit. An entry shown again before its icon loads is queued twice.
        if (iconObj == null) {
            itemHolder.thumbnail.setImageDrawable(null);
            pendingQueue.add(item);
            pendingSignal.release();
        } else {
            itemHolder.thumbnail.setImageDrawable(iconObj);
        }

        if (itemHolder.textColorReset) {
            itemHolder.textColorReset = false;
            itemHolder.nameView.setTextColor(Color.BLACK);
        }
        return view;
    }

    /**
     * Signal and queue of entries waiting for an icon, and the thread that loads them
     */
    protected Semaphore       pendingSignal  = new Semaphore(0, true);
    protected CopyOnWriteArrayList<FileEntry> pendingQueue  =  new CopyOnWriteArrayList<FileEntry>();

    protected Thread loaderThread = new Thread(new ThumbnailLoader());

    private boolean started =   false;

    /**
     * Next index the look-ahead scan checks once loadedCount reaches getLoadAhead.
     */
    protected int   lastPosition      =   0;


    /**
     * Clears pending loads and starts the loader thread on first use
     */
    public void notifyDataSetChanged() {
        // Drops permits, queued entries and unsent icon messages from the previous data, so
        // positions computed for the old list are not applied to the new one.
        resetLoading();
        if (!started) {
            if (!loaderThread.isAlive())
                loaderThread.start();
            started = true;
        }
        // Notify all the data model
        super.notifyDataSetChanged();
    }

    final int thumbSize;

    /**
     * Brings the semaphore back to zero permits to match the emptied queue. It also resets
     * loadedCount, so prefetching waits for another eight loads.
     */
    private void resetLoading() {
        loadedCount        = 0;
        lastPosition        =   0;
        handler.removeMessages(0);
        while (pendingSignal.tryAcquire()); //clear permits
        pendingQueue.clear();
    }


    class ThumbnailLoader implements Runnable {
        @Override
        public void run() {
            // An interrupt, such as the one from onDestroy, ends the loader for good; started
            // stays true, so notifyDataSetChanged never starts it again. Other exceptions skip
            // the current entry.
            try {
                while (running) {
                  try {
                    FileEntry item = null;
                    int pos = -1;
                    boolean sendMsg = false;
                    // A queued request is checked first: the loader takes the oldest queued entry
                    // and looks up its current position, which is -1 if the entry is no longer
                    // listed.
                    if(pendingSignal.tryAcquire()){
                        item  =   pendingQueue.get(0);
                        pos = state.entries.indexOf(item);
                        sendMsg = true;
                    }else{
                        int count =   getCount();
                        boolean forceAdd = true;
                        View view  = null;
                        // After eight loads since the last reset, idle time goes to prefetching.
                        // The scan resumes at lastPosition, picks the first entry missing a view
                        // or an icon, and moves the cursor past it. With 20 entries, lastPosition
                        // 5 and entries 5 and 6 complete, it loads 7 and sets lastPosition to 8.
                        if(loadedCount >= getLoadAhead()){
                            //look for the next entry without a view or an icon
                            for(int i= lastPosition; i< count; i++){
                                item = state.entries.get(i);
                                view = item.getView();
                                if(view  !=  null && item.getDrawable()  !=  null)
                                    continue;
                                pos = i;
                                forceAdd = false;
                                lastPosition = i+1;
                                break;
                            }
                        }

                        // Reached when fewer than eight loads have run or the scan found nothing.
                        // A cursor past the end wraps to 0 for another pass; otherwise the thread
                        // blocks until getView queues an entry.
                        if(forceAdd){
                            //retry from the beginning
                            if(lastPosition >= count){
                                lastPosition =  0;
                                continue;
                            }
                            pendingSignal.acquire();
                            item  =   pendingQueue.get(0);
                            pos = state.entries.indexOf(item);
                            sendMsg = true;
                        }
                    }

                    // remove drops only the first occurrence, so a duplicate of the same entry
                    // stays queued for a later permit.
                    if(sendMsg){
                        pendingQueue.remove(item);
                    }
                    loadThumbnail(item, pos);
                  } catch (RuntimeException ex) {
                  }
                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Runs on the loader thread and counts toward the look-ahead threshold. It gives an entry
     * without a view a detached row view, which makes the scan stop picking it. It then loads the
     * icon into the entry and posts message 0 with the position.
     */
    private void loadThumbnail(FileEntry item, int pos) {
        loadedCount ++;
        View view   =  item.getView();
        if (view == null) {
            view = inflater.inflate(R.layout.download_path_file_item, null,
                    false);
            new FileItemHolder(view);
            item.setView(view);
        } else {
            item.setView(view);
        }

        loadIcon(item);

        Message message  =   handler.obtainMessage(0, pos, 0);
        handler.sendMessage(message);
    }



    /**
     * Number of loads after a reset before the loader starts prefetching entries no row has asked
     * for; subclasses can override it.
     */
    protected int getLoadAhead() {
        return 8;
    }

    private int loadedCount     =  0;


    public long getItemId(int position) {
        return position;
    }


    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that constructs the adapter, where row views may be touched.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // indexOf gives -1 for an entry that is no longer listed.
                if (msg.arg1 < 0 || msg.arg1 >= getCount()) {
                    // The list has changed and the view does no longer exist
                    return;
                }
                if (state == null || state.entries == null || state.entries.size() == 0) {
                    return;
                }

                FileEntry item   =  state.entries.get(msg.arg1);
                if (item == null) {
                    return;
                }
                // Update the view
                View  view        =  item.getView();
                FileItemHolder itemHolder = null;
                if (view == null) {
                    view = inflater.inflate(R.layout.download_path_file_item, null,
                            false);
                    itemHolder = new FileItemHolder(view);
                    item.setView(view);
                }else{
                    item.setView(view);
                    Object tag = view.getTag();
                    if(tag != null && tag instanceof FileItemHolder){
                        itemHolder = (FileItemHolder)tag;
                    }
                }

                // Skips rows without a holder and rows now bound to another entry, so a late icon
                // does not land on a row showing something else.
                if(itemHolder == null || (itemHolder.entry != null && itemHolder.entry != item)){
                    return;
                }

                Drawable drawable = item.getDrawable();
                if(drawable != null)
                    itemHolder.thumbnail.setImageDrawable(drawable);
            }
        }
    };

    /**
     * Indicates whether the background threads are running
     */
    private boolean running = true;

    /**
     * Dynamically get the icon for a file
     *
     * @param item The FileEntry
     */
    public static final Drawable getIconFor(FileEntry item) {
        // A null item gets the unknown icon. Type 1 gives the document icon, or the parent-folder
        // icon when isParentFolder is set. Types 2 to 8 give text, html, movie, music, picture,
        // apk and zip, and any other code gives unknown. While the statics are cleared, every case
        // returns null.
        if (item == null) {
            return iconUnknown;
        }

        Drawable icon    =   null;

        switch (item.type) {

            case 1:
                if(!item.isParentFolder) {
                    icon = iconDocument;
                }else{
                    icon    =   iconParentFolder;
                }
                break;

            case 2:
                icon    =    iconText;
                break;

            case 3:
                icon      = iconHtml;
                break;

            case 4:
                icon        = iconMovie;
                break;

            case 5:
                icon        =  iconMusic;
                break;

            case 6:
                icon      = iconPicture;
                break;

            case 7:
                icon       =  iconApk;

                break;

            case 8:
                icon     = iconZip;
                break;

            default:
                icon      = iconUnknown;
                break;
        }
        return icon;
    }

    /**
     * Returns the cached icon if there is one; otherwise it builds one by type and stores it with
     * setDrawable for later getView calls. Type 7 uses the plain apk drawable with no oval
     * background. Type 6 decodes a thumbnail and falls back to the shared picture icon when
     * decoding fails.
     */
    public Drawable loadIcon(FileEntry item) {
        Drawable img = item.getDrawable();
        if (img != null) {
            return img;
        }
        switch (item.type) {
            case 7:
                img = resources.getDrawable(R.drawable.file_type_apk);
                if (img == null) {
                    img = getIconFor(item);
                }
                break;
            case 6:
                //get the thumb icon
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 uses half the memory of ARGB_8888 and keeps no transparency.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                // The first pass only reads the image size into outWidth and outHeight, without
                // allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(item.path(), options);
                options.inJustDecodeBounds = false;
                // Sample size is the longer side divided by thumbSize. A 4000x3000 photo with
                // thumbSize 90 gives 44, which the decoder rounds down to 32, so the bitmap is
                // about 125 pixels wide. Images smaller than thumbSize give 0 and decode at full
                // size.
                if (options.outWidth > options.outHeight) {
                    options.inSampleSize = options.outWidth / thumbSize;
                } else {
                    options.inSampleSize = options.outHeight / thumbSize;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(item.path(), options);
                if (bitmap != null) {
                    img = new BitmapDrawable(resources, bitmap);
                } else {
                    img = getIconFor(item);
                }
                break;
            default:
                img = getIconFor(item);
                break;
        }
        item.setDrawable(img);
        return img;
    }

    /**
     * Finalize if we get thrown away
     */
    public void onDestroy() {

        // Kill the background threads
        handler.removeCallbacksAndMessages(null);
        // Clearing running stops the loop at its next check; the interrupt is what wakes a loader
        // blocked in pendingSignal.acquire.
        running =   false;
        if(loaderThread != null){

            Thread loadThread   =   loaderThread;
            loaderThread    =   null;
            loadThread.interrupt();
        }

        // These icons are static, so clearing them affects every adapter. The next adapter's
        // initIcons rebuilds them because iconDocument is null again.
        iconDocument =  null;
        iconParentFolder        = null;
        iconText     =  null;
        iconHtml     =  null;
        iconMovie        = null;
        iconMusic        =   null;
        iconPicture     = null;
        iconApk     = null;
        iconZip     =null;
        iconUnknown     = null;

        mContext = null;
        resources   =  null;
        state = null;
        inflater    = null;
        packageManager  =  null;
        packageInfo     =    null;
        listView      =    null;
    }


    /**
     * Puts d over an oval in colorbg and insets d by 8dp, converted by DisplayUtils.dpToPx, on
     * each side.
     */
    public Drawable createBackground(final int colorbg, Drawable d) {
        int[] insets = { 0, 0, 0, 0 };
        int px = DisplayUtils.dpToPx(mContext, 8.0F);
        int[] radius = { px, px, px, px };
        return buildLayerDrawable(mContext, colorbg, d, insets, radius);
    }

    /**
     * Layer 0 is an oval filled with bgcolor, inset by inset as left, top, right and bottom. Layer
     * 1 is drawable, inset by round in the same order so it sits inside the oval.
     */
    public static Drawable buildLayerDrawable(Context context, int bgcolor,
                                              Drawable drawable, int[] inset, int[] round) {
        GradientDrawable backGradientDrawable = new GradientDrawable();
        backGradientDrawable.setShape(GradientDrawable.OVAL);
        backGradientDrawable.setColor(bgcolor);

        Drawable[] layers = new Drawable[]{backGradientDrawable, drawable};
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setLayerInset(0, inset[0], inset[1], inset[2], inset[3]);
        layerDrawable.setLayerInset(1, round[0], round[1], round[2], round[3]);
        return layerDrawable;
    }
}
