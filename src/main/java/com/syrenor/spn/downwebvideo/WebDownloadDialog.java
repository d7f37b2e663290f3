/*
 * A bottom-sheet dialog that turns download data passed in a Bundle into selectable download
 * choices and queues the ones the user picks. onCreate sizes the window, calls initViews to bind
 * views and adapters, reads the arguments, then uses the key string to pick one parse method. Each
 * parse method fills musicItems or videoItems, shows them through the matching adapter, and seeds
 * selectedItems. The adapters' check listeners and the download button all work on that same
 * selectedItems list. If the chosen branch leaves nothing selected, onCreate shows an error toast
 * and dismisses, so setArguments must be called before the dialog is shown.
 */
package com.syrenor.spn.downwebvideo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.spn.download.DownloadFileFacade;
import com.syrenor.spn.download.ui.DownloadParam;
import com.syrenor.spn.permission.PermissionHelper;
import com.syrenor.spn.event.AppPreferences;
import com.syrenor.spn.ui.RoundImageView;
import com.syrenor.spn.ui.ToastHelper;
import com.common.unit.AnalyticsReporter;
import com.common.unit.DebugConfig;
import com.common.unit.ui.ResUtils;
import com.common.unit.ui.DensityUtil;
import com.sysatro.imageload.ImageLoader;
import com.common.unit.FileUtil;
import com.syrenor.process.UrlUtils;

import free.speedvpn.video.downloader.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jalretra.urls.UrlParams;

/**
 * Holds three lists: musicItems and videoItems, each shown by its own adapter, and selectedItems,
 * which is what the download button actually sends to the download facade.
 */
public class WebDownloadDialog extends Dialog {
    /**
     * Every input comes from this bundle. It is read in onCreate, and the download button reads
     * the title from it again when it builds each DownloadParam.
     */
    private Bundle arguments;
    private Context mContext;
    /**
     * Starts as the raw "web_down_url" argument. The parse methods overwrite it with the link they
     * extract, for example the "src" field of a JSON string.
     */
    private String url;
    /**
     * Chooses the parse branch in onCreate. It is also the prefix of the fallback file name, and
     * parseYoutube uses it as the name when the bean has no title.
     */
    private String key;
    private String userAgent;
    private String from;
    private String srcUrl;
    /**
     * The base name for every queued file. The download button appends each item's format, so
     * "clip" with format "mp4" becomes "clip.mp4".
     */
    private String fileName;
    private String duration;
    /**
     * The cover image URL. A parse method may replace it. It is sent as the cover only when
     * exactly one item is selected and it is non-empty.
     */
    private String img;
    private com.youtu.down.webdata.bean.instagram.InstagramPost instagramBean;
    private com.youtu.down.webdata.bean.DownloadInfo youtubeBean;
    private String instagramUrls;
    /**
     * The width token taken from the last entry of instagramUrls, such as "1080w".
     * parseInstagramUrls turns it into "1080p".
     */
    private String resolution;
    /**
     * When false, the check listeners keep at most one item checked across both lists, and a new
     * check replaces the whole selection. When true, each toggle simply adds the item to
     * selectedItems or removes it.
     */
    private boolean multiSelect;
    
    /**
     * Called once after the whole selection has been handed to the download facade, just before
     * the dialog dismisses.
     */
    private QueueCallback queueCallback;
    /**
     * When non-null, it is called once for each queued item with that item's download URL.
     */
    private DownloadCallback downloadCallback;
    
    public void setQueueCallback(QueueCallback callback) {
        this.queueCallback = callback;
    }
    
    public interface QueueCallback {
        void onDownloadsQueued();
    }
    
    public interface DownloadCallback {
        void onDownloadRequested(String url);
    }
    
    /**
     * The adapters are built in initViews over these starting lists. Parse methods that replace a
     * field must push the new list with setItems, or the grid keeps showing the old one.
     */
    private List<DownloadItem> musicItems = new ArrayList<>();
    private List<DownloadItem> videoItems = new ArrayList<>();
    /**
     * Items are added here by the parse methods (preselection) and by the check listeners (user
     * toggles). The download button iterates it in insertion order.
     */
    private List<DownloadItem> selectedItems = new ArrayList<>();
    /**
     * The fallback resolution label, used when no resolution can be read from an item's URL.
     * pickDefaultResolution does not look for this value.
     */
    private final String defaultResolution = "1080P";
    
    private DownloadItemAdapter musicAdapter;
    private DownloadItemAdapter videoAdapter;
    private RecyclerView musicRecycler;
    private RecyclerView videoRecycler;
    private RoundImageView coverImage;
    private TextView nameText;
    private TextView durationText;
    private Button downloadButton;
    
    private LinearLayout contentLayout;
    private LinearLayout innerContentLayout;
    private LinearLayout videoTitleLayout;
    private LinearLayout musicTitleLayout;
    private LinearLayout videoLayout;
    private LinearLayout musicLayout;
    private ImageView photosIcon;
    private ImageView videoIcon;
    private TextView pathText;

    /**
     * Applies the R.style.dialog theme and keeps the context, which is used for toasts, string
     * lookups and layout managers.
     */
    public WebDownloadDialog(Context context) {
        super(context, R.style.dialog);
        mContext = context;
    }

    /**
     * Must be called before show(): onCreate reads keys from this bundle directly.
     */
    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }

    /**
     * Lays out the sheet and binds the views first, then copies the arguments into fields, then
     * fills the lists through one parse method. A single emptiness check at the end covers every
     * branch, including a key that matches none of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_webdown);
        // A tap outside the window cancels the dialog. Taps on the padded root view inside the
        // window are handled separately in initViews.
        this.setCanceledOnTouchOutside(true);
        
        Window dialogWindow = this.getWindow();
        // The window anchors to the bottom of the screen. With full width, wrap-content height and
        // zero decor padding, it fills the screen edge to edge horizontally.
        dialogWindow.setGravity(Gravity.BOTTOM);
        
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        dialogWindow.setWindowAnimations(R.style.AnimaDialogAdd);
        // The width and height changes to the attributes only take effect once they are written
        // back here.
        dialogWindow.setAttributes(params);
        
        // Must run before the parse methods, because they write straight into the views and
        // adapters this binds.
        initViews();
        
        url = arguments.getString("web_down_url");
        key = arguments.getString("web_down_key");
        userAgent = arguments.getString("web_down_UserAgent");
        from = arguments.getString("down_from_key");
        srcUrl = arguments.getString("down_src_url");
        img = arguments.getString("web_down_icon");
        fileName = arguments.getString("web_down_title");
        
        // If no title was passed, a name is built from the key and the current time in
        // milliseconds, for example key_12345.
        if (TextUtils.isEmpty(fileName)) {
            fileName = key + "_" + System.currentTimeMillis();
        }
        
        duration = arguments.getString("web_down_dur");
        Serializable bean = arguments.getSerializable("web_down_bean");
        
        // A missing bean here toasts and dismisses at once. selectedItems is still empty
        // afterwards, so the shared check below runs as well.
        if ("Youtube".equals(key)) {
            if (bean != null) {
                youtubeBean = (com.youtu.down.webdata.bean.DownloadInfo) bean;
                parseYoutube();
            } else {
                ToastHelper.showMessage(mContext, ResUtils.getString(mContext, R.string.down_select_tip));
                dismiss();
            }
        } else if ("Instagram".equals(key)) {
            // These posts allow several items to be checked at once. When the bean is null,
            // parseInstagram falls back to the URL list read here.
            instagramUrls = arguments.getString("web_down_ins_urls");
            multiSelect = true;
            if (bean != null) {
                instagramBean = (com.youtu.down.webdata.bean.instagram.InstagramPost) bean;
            }
            parseInstagram();
        } else if ("Pornhub".equals(key)) {
            parsePornhub();
        } else if ("Facebook".equals(key)) {
            multiSelect = true;
            parseFacebook();
        } else if ("Twitter".equals(key)) {
            multiSelect = true;
            parseTwitter();
        } else if ("SQ_SITE".equals(key)) {
            parseSqSite();
        } else if ("TikTok".equals(key)) {
            parseTikTok();
        } else if ("web_down_key_movie".equals(key)) {
            parseMovie();
        } else if ("Cloud".equals(key)) {
            parseCloud();
        }
        
        // The shared exit for every branch: an unknown key, a parser returning null or an empty
        // list, or a parse method that returns early all leave nothing selected.
        if (selectedItems.size() == 0) {
            ToastHelper.showMessage(mContext, ResUtils.getString(mContext, R.string.youtube_analy_other_error));
            dismiss();
        }
    }

    /**
     * Handles url either as a "|"-separated list or as a single link. Every item it makes is
     * checked and selected. For "a.jpg|b.mp4", img becomes "a.jpg", two items are added, the
     * adapter switches to checkbox mode and the photos icon is shown. Empty pieces, as in "a||b",
     * are skipped.
     */
    private void parseTwitter() {
        if (!TextUtils.isEmpty(url) && url.contains("|")) {
            String[] urlArray = url.split("[|]");
            if (urlArray != null && urlArray.length > 0) {
                img = urlArray[0];
                for (int i = 0; i < urlArray.length; i++) {
                    if (TextUtils.isEmpty(urlArray[i])) {
                        continue;
                    }
                    DownloadItem item = new DownloadItem();
                    item.downloadurl = urlArray[i];
                    item.resolution = defaultResolution;
                    // The format comes from the link's "format" query parameter, not from its file
                    // extension as in parseFacebook.
                    item.format = UrlParams.getQueryParam(urlArray[i], "format");
                    item.checked = true;
                    selectedItems.add(item);
                    
                    if (musicItems == null) {
                        musicItems = new ArrayList<>();
                    }
                    musicItems.add(item);
                }
                
                if (musicItems != null && musicItems.size() > 1) {
                    photosIcon.setVisibility(View.VISIBLE);
                }
            }
        } else if (!TextUtils.isEmpty(url)) {
            DownloadItem item = new DownloadItem();
            item.checked = true;
            item.downloadurl = url;
            item.format = UrlParams.getQueryParam(url, "format");
            item.resolution = defaultResolution;
            musicItems = new ArrayList<>();
            musicItems.add(item);
            // selectedItems stays a separate list from the one the adapter shows.
            selectedItems.add(item);
            img = url;
        }
        
        // Checkbox mode is turned on only when more than one item was preselected. A single item
        // keeps the adapter's default mode.
        if (selectedItems.size() > 1) {
            musicAdapter.setCheckboxMode(true);
        }
        
        contentLayout.setVisibility(View.VISIBLE);
        musicAdapter.setItems(musicItems);
        musicLayout.setVisibility(View.VISIBLE);
        
        if (!TextUtils.isEmpty(duration)) {
            durationText.setText(duration);
        }
        
        // The image loads asynchronously into the cover view, showing the placeholder color until
        // it arrives.
        ImageLoader.shared
                .load(img)
                .setPlaceholder(R.color.webdia_img_defaut)
                .into(coverImage);
        nameText.setText(fileName);
    }

    /**
     * Recognises four shapes of url, tested in this order: JSON with "imgsrc", JSON with
     * "videoID", CSS text with "background-image", and a "|" list. The tests use contains on the
     * raw text, so a string matching an earlier shape never reaches a later one. Text matching
     * none of them adds nothing, and onCreate then dismisses.
     */
    private void parseFacebook() {
        if (!TextUtils.isEmpty(url) && url.contains("imgsrc")) {
            try {
                // If the JSON fails to parse, url keeps the raw text and that text still becomes
                // the item's download URL.
                JSONObject json = new JSONObject(url);
                img = json.optString("imgsrc");
                url = img;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            DownloadItem item = new DownloadItem();
            item.checked = true;
            item.downloadurl = url;
            item.format = FileUtil.getFormat(url);
            
            // A resolution read from the URL by FileUtil.getResolution wins. Otherwise the fixed
            // default label is used.
            if (!TextUtils.isEmpty(FileUtil.getResolution(item.downloadurl))) {
                item.resolution = FileUtil.getResolution(item.downloadurl);
            } else {
                item.resolution = defaultResolution;
            }
            
            musicItems = new ArrayList<>();
            musicItems.add(item);
            // As in parseTwitter, the item is added to selectedItems, which stays a separate list.
            selectedItems.add(item);
            
        } else if (!TextUtils.isEmpty(url) && url.contains("videoID")) {
            // The cover comes from the icon argument, which may hold CSS. Starting two characters
            // after "(" skips the opening quote, and the cut stops before "')". So background:
            // url('x.jpg') yields x.jpg, which is then URL-decoded.
            img = arguments.getString("web_down_icon");
            if (!TextUtils.isEmpty(img) && img.contains("background: url")) {
                img = img.substring(img.indexOf("(") + 2, img.indexOf("')"));
                img = UrlUtils.decode(img);
            }
            
            try {
                JSONObject json = new JSONObject(url);
                // optString returns an empty string when "src" is absent, so the item would then
                // have an empty download URL.
                url = json.optString("src");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            DownloadItem item = new DownloadItem();
            item.checked = true;
            item.downloadurl = url;
            item.format = FileUtil.getFormat(url);
            
            if (!TextUtils.isEmpty(FileUtil.getResolution(item.downloadurl))) {
                item.resolution = FileUtil.getResolution(item.downloadurl);
            } else {
                item.resolution = defaultResolution;
            }
            
            musicItems = new ArrayList<>();
            musicItems.add(item);
            selectedItems.add(item);
            
        } else if (!TextUtils.isEmpty(url) && url.contains("background-image")) {
            // The parentheses and any surrounding quotes are cut off here, so "url(x.jpg)" and
            // "url('x.jpg')" both yield x.jpg.
            url = url.substring(url.indexOf("(") + 1, url.indexOf(")")).trim();
            url = url.replaceAll("^[\"']|[\"']$", "");
            img = url;
            
            DownloadItem item = new DownloadItem();
            item.checked = true;
            item.downloadurl = url;
            item.format = FileUtil.getFormat(url);
            
            if (!TextUtils.isEmpty(FileUtil.getResolution(item.downloadurl))) {
                item.resolution = FileUtil.getResolution(item.downloadurl);
            } else {
                item.resolution = defaultResolution;
            }
            
            musicItems = new ArrayList<>();
            musicItems.add(item);
            selectedItems.add(item);
            
        } else if (!TextUtils.isEmpty(url) && url.contains("|")) {
            String[] urlArray = url.split("[|]");
            if (urlArray != null && urlArray.length > 0) {
                img = urlArray[0];
                for (int i = 0; i < urlArray.length; i++) {
                    if (TextUtils.isEmpty(urlArray[i])) {
                        continue;
                    }
                    DownloadItem item = new DownloadItem();
                    item.downloadurl = urlArray[i];
                    
                    if (!TextUtils.isEmpty(FileUtil.getResolution(item.downloadurl))) {
                        item.resolution = FileUtil.getResolution(item.downloadurl);
                    } else {
                        item.resolution = defaultResolution;
                    }
                    
                    item.format = FileUtil.getFormat(urlArray[i]);
                    item.checked = true;
                    selectedItems.add(item);
                    
                    if (musicItems == null) {
                        musicItems = new ArrayList<>();
                    }
                    musicItems.add(item);
                }
                
                if (musicItems != null && musicItems.size() > 1) {
                    photosIcon.setVisibility(View.VISIBLE);
                }
            }
        }
        
        contentLayout.setVisibility(View.VISIBLE);
        // As in parseTwitter, checkbox mode is enabled only for more than one preselected item.
        if (selectedItems.size() > 1) {
            musicAdapter.setCheckboxMode(true);
        }
        musicAdapter.setItems(musicItems);
        musicLayout.setVisibility(View.VISIBLE);
        
        if (!TextUtils.isEmpty(duration)) {
            durationText.setText(duration);
        }
        
        ImageLoader.shared
                .load(img)
                .setPlaceholder(R.color.webdia_img_defaut)
                .into(coverImage);
        nameText.setText(fileName);
    }

    /**
     * Items come from the argument read here through DownloadItem.parseTextUrlList.
     * pickDefaultResolution then checks and selects exactly one of them. Unlike the other
     * branches, duration is shown as-is without an emptiness check.
     */
    private void parsePornhub() {
        String json = arguments.getString("web_down_porn");
        musicItems = DownloadItem.parseTextUrlList(json);
        
        if (musicItems != null && musicItems.size() > 0) {
            // Skipped for a null or empty list, which leaves selectedItems empty so onCreate
            // dismisses.
            pickDefaultResolution(musicItems);
        }
        
        contentLayout.setVisibility(View.VISIBLE);
        musicAdapter.setItems(musicItems);
        musicLayout.setVisibility(View.VISIBLE);
        
        ImageLoader.shared
                .load(img)
                .setPlaceholder(R.color.webdia_img_defaut)
                .into(coverImage);
        
        nameText.setText(fileName);
        durationText.setText(duration);
        videoIcon.setVisibility(View.VISIBLE);
    }

    /**
     * The same argument text is parsed twice: once into items by parseVideoArray, and again as a
     * JSON object for "duration" and "thumb". A JSON failure keeps the items and the selection but
     * leaves the earlier duration and cover untouched.
     */
    private void parseSqSite() {
        String json = arguments.getString("web_down_sq_site");
        musicItems = DownloadItem.parseVideoArray(json);
        
        if (musicItems != null && musicItems.size() > 0) {
            pickDefaultResolution(musicItems);
        }
        
        contentLayout.setVisibility(View.VISIBLE);
        musicAdapter.setItems(musicItems);
        musicLayout.setVisibility(View.VISIBLE);
        nameText.setText(fileName);
        videoIcon.setVisibility(View.VISIBLE);
        
        if (!TextUtils.isEmpty(json)) {
            try {
                // Every occurrence of this literal is removed before the text is parsed as an
                // object.
                json = json.replace("v2mate", "");
                JSONObject jsonObject = new JSONObject(json);
                // A missing key gives an empty string here rather than null, so the download
                // button later skips setDurationStr.
                duration = jsonObject.optString("duration");
                img = jsonObject.optString("thumb");
                durationText.setText(duration);
                
                ImageLoader.shared
                        .load(img)
                        .setPlaceholder(R.color.webdia_img_defaut)
                        .into(coverImage);
                        
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * parseMediaGroups returns a choice object. A null result returns before anything is shown or
     * selected, so onCreate dismisses.
     */
    private void parseCloud() {
        String json = arguments.getString("web_down_cloud");
        DownloadChoice choice = DownloadItem.parseMediaGroups(json);
        
        if (choice == null) {
            return;
        }
        
        // The parsed choice decides whether the listeners allow one item or several.
        if (choice.isSingleChoice) {
            multiSelect = false;
        } else {
            multiSelect = true;
        }
        
        musicItems = choice.downCheckBeanList;
        if (musicItems != null && musicItems.size() > 0) {
            // Even when several items may be chosen, only one item is preselected.
            pickDefaultResolution(musicItems);
        }
        
        contentLayout.setVisibility(View.VISIBLE);
        musicAdapter.setItems(musicItems);
        musicLayout.setVisibility(View.VISIBLE);
        
        nameText.setText(fileName);
        videoIcon.setVisibility(View.VISIBLE);
        
        if (!TextUtils.isEmpty(json)) {
            try {
                // Removes every occurrence of this literal before reading "duration" and "thumb",
                // mirroring parseSqSite.
                json = json.replace("cloud", "");
                JSONObject jsonObject = new JSONObject(json);
                duration = jsonObject.optString("duration");
                img = jsonObject.optString("thumb");
                durationText.setText(duration);
                
                ImageLoader.shared
                        .load(img)
                        .setPlaceholder(R.color.webdia_img_defaut)
                        .into(coverImage);
                        
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works like parseSqSite, except that the items come from parseTiktokResponse.
     */
    private void parseTikTok() {
        String json = arguments.getString("web_down_tiktok");
        musicItems = DownloadItem.parseTiktokResponse(json);
        
        if (musicItems != null && musicItems.size() > 0) {
            pickDefaultResolution(musicItems);
        }
        
        contentLayout.setVisibility(View.VISIBLE);
        musicAdapter.setItems(musicItems);
        musicLayout.setVisibility(View.VISIBLE);
        
        nameText.setText(fileName);
        videoIcon.setVisibility(View.VISIBLE);
        
        if (!TextUtils.isEmpty(json)) {
            try {
                // The same literal removal as in parseSqSite is applied before object parsing.
                json = json.replace("v2mate", "");
                JSONObject jsonObject = new JSONObject(json);
                duration = jsonObject.optString("duration");
                img = jsonObject.optString("thumb");
                durationText.setText(duration);
                
                ImageLoader.shared
                        .load(img)
                        .setPlaceholder(R.color.webdia_img_defaut)
                        .into(coverImage);
                        
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Movies are read from the "data" argument. An empty value returns early, so onCreate
     * dismisses. The first movie is added to the selection and marked checked.
     */
    private void parseMovie() {
        String json = arguments.getString("data");
        if (TextUtils.isEmpty(json)) {
            return;
        }
        
        // Items go into the video grid here. This is the only branch besides parseYoutube to use
        // the video grid.
        videoItems = DownloadItem.parseMovieList(json);
        if (videoItems != null && videoItems.size() > 0) {
            videoItems.get(0).checked = true;
            selectedItems.add(videoItems.get(0));
            // Checkbox mode is enabled even when the list has a single movie.
            videoAdapter.setCheckboxMode(true);
        }
        
        contentLayout.setVisibility(View.VISIBLE);
        videoAdapter.setItems(videoItems);
        videoLayout.setVisibility(View.VISIBLE);
        nameText.setText(fileName);
        videoIcon.setVisibility(View.VISIBLE);
        
        ImageLoader.shared
                .load(img)
                .setPlaceholder(R.color.webdia_img_defaut)
                .into(coverImage);
        
        // Set last, but the check listeners only read it on later taps, so this order has no
        // effect on the preselection.
        multiSelect = true;
    }

    /**
     * Builds one checked item from the URL inputs. Both inputs empty returns with nothing
     * selected. The resolution is chosen in this order: the parsed width token, then
     * FileUtil.getResolution on the URL, then the default label.
     */
    private void parseInstagramUrls() {
        if (TextUtils.isEmpty(instagramUrls) && TextUtils.isEmpty(url)) {
            return;
        }
        
        if (!TextUtils.isEmpty(instagramUrls)) {
            if (instagramUrls.contains(",")) {
                // Takes the last "url width" entry of the list
                String[] urlArray = instagramUrls.split("[,]");
                if (urlArray.length > 0) {
                    // For "a.jpg 320w,b.jpg 1080w" the last entry "b.jpg 1080w" gives the URL
                    // "b.jpg" and the resolution "1080w". A non-empty list without a comma leaves
                    // url and img at their argument values.
                    url = urlArray[urlArray.length - 1];
                    if (url.contains(" ")) {
                        String[] parts = url.split("[ ]");
                        url = parts[0];
                        resolution = parts[1];
                    }
                    img = url;
                }
            }
        } else {
            img = url;
            // For "v.mp4|c.jpg", the first piece becomes the download URL and the second becomes
            // the cover.
            if (url.contains("|")) {
                String[] urlArray = url.split("[|]");
                url = urlArray[0];
                img = urlArray[1];
            }
        }
        
        contentLayout.setVisibility(View.VISIBLE);
        musicItems = new ArrayList<>();
        
        DownloadItem item = new DownloadItem();
        item.name = "Instagram_";
        item.downloadurl = url;
        
        if (!TextUtils.isEmpty(resolution)) {
            // Turns a width token into a resolution label, for example "1080w" into "1080p".
            item.resolution = resolution.replace("w", "p");
        } else if (!TextUtils.isEmpty(FileUtil.getResolution(item.downloadurl))) {
            item.resolution = FileUtil.getResolution(item.downloadurl);
        } else {
            item.resolution = defaultResolution;
        }
        
        item.checked = true;
        item.format = FileUtil.getFormat(url);
        selectedItems.add(item);
        musicItems.add(item);
        musicAdapter.setItems(musicItems);
        musicLayout.setVisibility(View.VISIBLE);
        nameText.setText(fileName);
        
        ImageLoader.shared
                .load(img)
                .setPlaceholder(R.color.webdia_img_defaut)
                .into(coverImage);
        
        if (!TextUtils.isEmpty(duration)) {
            durationText.setText(duration);
        }
    }

    /**
     * Uses the parsed post when it is present and yields items, checking and selecting all of
     * them. Otherwise it falls back to parseInstagramUrls. The cover, name and formatted video
     * duration are only set when the post has a node.
     */
    private void parseInstagram() {
        if (instagramBean == null) {
            parseInstagramUrls();
            return;
        }
        
        contentLayout.setVisibility(View.VISIBLE);
        musicItems = new ArrayList<>();
        
        // This replaces the list just created on the line above. A null or empty result sends
        // control to the URL fallback.
        musicItems = DownloadItem.fromInstagram(instagramBean);
        if (musicItems != null && musicItems.size() > 0) {
            for (int i = 0; i < musicItems.size(); i++) {
                musicItems.get(i).checked = true;
                selectedItems.add(musicItems.get(i));
            }
            
            musicLayout.setVisibility(View.VISIBLE);
            if (selectedItems.size() > 1) {
                musicAdapter.setCheckboxMode(true);
            }
            
            musicAdapter.setItems(musicItems);
            
            if (musicItems.size() > 1) {
                photosIcon.setVisibility(View.VISIBLE);
            }
            
            if (!TextUtils.isEmpty(duration)) {
                durationText.setText(duration);
            }
            
            if (instagramBean.node != null) {
                img = instagramBean.node.display_url;
                
                // A non-zero video length overrides any duration argument. It is formatted by
                // FileUtil.formatDuration and later passed to each download.
                if (instagramBean.node.video_duration != 0) {
                    duration = FileUtil.formatDuration((long) instagramBean.node.video_duration);
                    durationText.setText(duration);
                }
                
                ImageLoader.shared
                        .load(img)
                        .setPlaceholder(R.color.webdia_img_defaut)
                        .into(coverImage);
                
                nameText.setText(fileName);
            }
        } else {
            parseInstagramUrls();
        }
    }

    /**
     * Fills the video grid from the bean through fromWebInfo and the audio grid from its audios
     * through fromVideoStreams. At most one item is preselected: the default resolution among the
     * videos, or the last audio stream when there are no videos. The bean's title and duration
     * override the arguments.
     */
    private void parseYoutube() {
        if (youtubeBean == null) {
            return;
        }
        
        contentLayout.setVisibility(View.VISIBLE);
        videoItems = new ArrayList<>();
        
        // This replaces the empty list created on the line above. Each grid and its title row are
        // shown only when its list is non-empty.
        videoItems = DownloadItem.fromWebInfo(youtubeBean);
        if (videoItems != null && videoItems.size() > 0) {
            pickDefaultResolution(videoItems);
            videoAdapter.setItems(videoItems);
            videoLayout.setVisibility(View.VISIBLE);
            videoTitleLayout.setVisibility(View.VISIBLE);
        }
        
        musicItems = new ArrayList<>();
        musicItems = DownloadItem.fromVideoStreams(youtubeBean.audios);
        
        if (musicItems != null && musicItems.size() > 0) {
            // Without video streams the last audio stream is preselected
            if (videoItems == null || videoItems.size() == 0) {
                musicItems.get(musicItems.size() - 1).checked = true;
                selectedItems.add(musicItems.get(musicItems.size() - 1));
            }
            
            musicAdapter.setItems(musicItems);
            musicTitleLayout.setVisibility(View.VISIBLE);
            musicLayout.setVisibility(View.VISIBLE);
        }
        
        img = youtubeBean.coverUrl;
        
        ImageLoader.shared
                .load(img)
                .setPlaceholder(R.color.webdia_img_defaut)
                .into(coverImage);
        
        // The bean's title replaces any title argument. An empty title falls back to the key
        // itself.
        fileName = youtubeBean.title;
        if (TextUtils.isEmpty(fileName)) {
            fileName = key;
        }
        
        nameText.setText(fileName);
        duration = youtubeBean.durationStr;
        durationText.setText(youtubeBean.durationStr);
        videoIcon.setVisibility(View.VISIBLE);
    }

    // Checks and selects the first item in 360p, else 480p, 240p, 720p, else the first item
    private void pickDefaultResolution(List<DownloadItem> items) {
        // Matching ignores case, so "360P" also matches. Each call adds exactly one item to
        // selectedItems without clearing what is already there. For resolutions ["1080p", "480p",
        // "720p"] there is no 360p, so the 480p item at index 1 is checked and selected.
        if (items == null || items.size() <= 0) {
            return;
        }
        
        // This placeholder is always replaced, because the list is known to be non-empty here.
        DownloadItem defaultItem = new DownloadItem();
        boolean found = false;
        
        for (int i = 0; i < items.size(); i++) {
            if ("360p".equalsIgnoreCase(items.get(i).resolution)) {
                items.get(i).checked = true;
                defaultItem = items.get(i);
                found = true;
                break;
            }
        }
        
        if (!found) {
            for (int i = 0; i < items.size(); i++) {
                if ("480p".equalsIgnoreCase(items.get(i).resolution)) {
                    items.get(i).checked = true;
                    defaultItem = items.get(i);
                    found = true;
                    break;
                }
            }
        }
        
        if (!found) {
            for (int i = 0; i < items.size(); i++) {
                if ("240p".equalsIgnoreCase(items.get(i).resolution)) {
                    items.get(i).checked = true;
                    defaultItem = items.get(i);
                    found = true;
                    break;
                }
            }
        }
        
        if (!found) {
            for (int i = 0; i < items.size(); i++) {
                if ("720p".equalsIgnoreCase(items.get(i).resolution)) {
                    items.get(i).checked = true;
                    defaultItem = items.get(i);
                    found = true;
                    break;
                }
            }
        }
        
        // No preferred label matched, for example a list of only "1080p" and "144p", so the first
        // item is used.
        if (!found) {
            items.get(0).checked = true;
            defaultItem = items.get(0);
        }
        
        selectedItems.add(defaultItem);
    }

    /**
     * Binds the views, builds both grids and their check listeners, and wires the download button.
     * Adapters exist before any parse method runs, and all later state flows through
     * selectedItems.
     */
    private void initViews() {
        // A tap on the padded root area outside the inner content dismisses the sheet.
        findViewById(R.id.rootview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        
        // The top padding is one fifth of the screen height plus 10. For a height of 2000 that is
        // 410, which leaves a tappable strip above the sheet.
        findViewById(R.id.rootview).setPadding(
                0,
                DensityUtil.getScreenHeight(mContext) / 5 + 10,
                0,
                0
        );
        
        // This empty listener makes the inner view handle its own taps, so taps inside the sheet
        // do not reach the root's dismiss listener.
        findViewById(R.id.inner_rootview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        
        innerContentLayout = (LinearLayout) findViewById(R.id.content_layout);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        videoTitleLayout = (LinearLayout) findViewById(R.id.video_title_layout);
        musicTitleLayout = (LinearLayout) findViewById(R.id.music_title_layout);
        coverImage = (RoundImageView) findViewById(R.id.item_image);
        nameText = (TextView) findViewById(R.id.item_name);
        durationText = (TextView) findViewById(R.id.item_dec);
        downloadButton = (Button) findViewById(R.id.down_btn);
        photosIcon = (ImageView) findViewById(R.id.item_image_photos);
        videoIcon = (ImageView) findViewById(R.id.item_image_vedio);
        pathText = (TextView) findViewById(R.id.path);
        // Shows the default download directory read from AppPreferences.
        pathText.setText(AppPreferences.INSTANCE.getDefaultDownloadDir());
        
        musicRecycler = (RecyclerView) findViewById(R.id.music_rcy);
        new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        // Items are laid out three per row.
        musicRecycler.setLayoutManager(new GridLayoutManager(mContext, 3));
        musicRecycler.setFocusable(false);
        musicRecycler.setHasFixedSize(true);
        
        // In single-select mode a check replaces the whole selection with the tapped item and an
        // uncheck removes it. The flags are then rewritten so only the tapped position in this
        // grid can stay checked, every video item is unchecked, and both lists are pushed back.
        // For example, checking music item 2 while video item 0 is selected leaves only music item
        // 2 selected.
        musicAdapter = new DownloadItemAdapter(mContext, musicItems,
                new DownloadItemAdapter.OnItemCheckedListener() {
                    @Override
                    public void onItemChecked(DownloadItem item, boolean isChecked, int position) {
                        if (selectedItems == null) {
                            selectedItems = new ArrayList<>();
                        }
                        
                        if (!multiSelect) {
                            if (isChecked) {
                                selectedItems.clear();
                                selectedItems.add(item);
                            } else {
                                selectedItems.remove(item);
                            }
                            
                            if (musicItems != null && musicItems.size() > 0) {
                                for (int i = 0; i < musicItems.size(); i++) {
                                    if (i == position) {
                                        musicItems.get(i).checked = isChecked;
                                    } else {
                                        musicItems.get(i).checked = false;
                                    }
                                }
                                musicAdapter.setItems(musicItems);
                            }
                            
                            if (videoItems != null && videoItems.size() > 0) {
                                for (int i = 0; i < videoItems.size(); i++) {
                                    videoItems.get(i).checked = false;
                                }
                                videoAdapter.setItems(videoItems);
                            }
                        } else {
                            if (isChecked) {
                                // In multi-select mode items are added in tap order. remove drops
                                // only the first matching entry.
                                selectedItems.add(item);
                            } else {
                                selectedItems.remove(item);
                            }
                        }
                    }
                }, 0
        );
        
        musicRecycler.setAdapter(musicAdapter);
        
        videoRecycler = (RecyclerView) findViewById(R.id.video_rcy);
        new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        videoRecycler.setLayoutManager(new GridLayoutManager(mContext, 3));
        videoRecycler.setFocusable(false);
        videoRecycler.setHasFixedSize(true);
        
        // This mirrors the music listener with the roles swapped. A video check clears every music
        // flag in single-select mode.
        videoAdapter = new DownloadItemAdapter(mContext, videoItems,
                new DownloadItemAdapter.OnItemCheckedListener() {
                    @Override
                    public void onItemChecked(DownloadItem item, boolean isChecked, int position) {
                        if (selectedItems == null) {
                            selectedItems = new ArrayList<>();
                        }
                        
                        if (!multiSelect) {
                            if (isChecked) {
                                selectedItems.clear();
                                selectedItems.add(item);
                            } else {
                                selectedItems.remove(item);
                            }
                            
                            if (videoItems != null && videoItems.size() > 0) {
                                for (int i = 0; i < videoItems.size(); i++) {
                                    if (i == position) {
                                        videoItems.get(i).checked = isChecked;
                                    } else {
                                        videoItems.get(i).checked = false;
                                    }
                                }
                                videoAdapter.setItems(videoItems);
                            }
                            
                            if (musicItems != null && musicItems.size() > 0) {
                                for (int i = 0; i < musicItems.size(); i++) {
                                    musicItems.get(i).checked = false;
                                }
                                musicAdapter.setItems(musicItems);
                            }
                        } else {
                            if (isChecked) {
                                selectedItems.add(item);
                            } else {
                                selectedItems.remove(item);
                            }
                        }
                    }
                }, 0
        );
        
        videoRecycler.setAdapter(videoAdapter);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        musicLayout = (LinearLayout) findViewById(R.id.music_layout);
        
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection is read only once the permission callback grants access. On denial
                // nothing is queued and the dialog stays open.
                PermissionHelper.getInstance().requestPermission(
                        downloadButton.getContext(),
                        new PermissionHelper.PermissionCallback() {
                            @Override
                            public void onGranted() {
                                // Each selected item becomes one download, or a video-plus-audio
                                // pair when it has a separate audio URL. After the loop the queue
                                // callback runs and the dialog dismisses. An empty selection shows
                                // the select tip instead.
                                if (selectedItems != null && selectedItems.size() > 0) {
                                    int downloadCount = 0;
                                    
                                    for (int i = 0; i < selectedItems.size(); i++) {
                                        DownloadItem item = selectedItems.get(i);
                                        
                                        String videoFileName = String.format("%s.%s", fileName, item.format);
                                        String coverImageUrl;
                                        
                                        // With several items each one uses its own URL as its
                                        // cover. A single item prefers img and falls back to its
                                        // own URL.
                                        if (selectedItems.size() > 1) {
                                            coverImageUrl = item.downloadurl;
                                        } else if (!TextUtils.isEmpty(img)) {
                                            coverImageUrl = img;
                                        } else {
                                            coverImageUrl = item.downloadurl;
                                        }
                                        
                                        DownloadParam videoParam = new DownloadParam()
                                                .setUrl(item.downloadurl)
                                                .setSrcUrlTitle(arguments.getString("web_down_title", ""))
                                                .setCover(coverImageUrl)
                                                .setFileName(videoFileName)
                                                .setTrace(true)
                                                .setSource(from)
                                                .setResolution(item.resolution)
                                                .setTotalBytes(item.size)
                                                .setMimeType(item.format + "/*");
                                        
                                        // When a source page is known, it is sent as both the
                                        // source URL and the referer.
                                        if (!TextUtils.isEmpty(srcUrl)) {
                                            videoParam.setSrcUrl(srcUrl);
                                            videoParam.setReferer(srcUrl);
                                        }
                                        
                                        if (!TextUtils.isEmpty(duration)) {
                                            videoParam.setDurationStr(duration);
                                        }
                                        
                                        if (!TextUtils.isEmpty(userAgent)) {
                                            videoParam.setUserAgent(userAgent);
                                        }
                                        
                                        if (!TextUtils.isEmpty(item.downloadaudiourl)) {
                                            // Separate audio stream is downloaded together with the video
                                            DownloadParam audioParam = new DownloadParam()
                                                    .setUrl(item.downloadaudiourl)
                                                    .setSrcUrlTitle(arguments.getString("web_down_title", ""))
                                                    .setCover(coverImageUrl)
                                                    .setFileName(videoFileName)
                                                    .setTrace(true)
                                                    .setSource(from)
                                                    .setResolution(item.resolution)
                                                    .setMimeType(item.audioformat + "/*");
                                            
                                            if (!TextUtils.isEmpty(srcUrl)) {
                                                audioParam.setSrcUrl(srcUrl);
                                                audioParam.setReferer(srcUrl);
                                            }
                                            
                                            if (!TextUtils.isEmpty(userAgent)) {
                                                audioParam.setUserAgent(userAgent);
                                            }
                                            
                                            List<DownloadParam> downloadParams = new ArrayList<>();
                                            downloadParams.add(videoParam);
                                            // The audio part shares the video's file name, cover
                                            // and resolution but has no total size or duration.
                                            // Both parts go to the facade together in one
                                            // startDownloads call.
                                            downloadParams.add(audioParam);
                                            
                                            DownloadFileFacade.Companion.getSharedInstance().startDownloads(downloadParams);
                                        } else {
                                            // The counter advances only for single downloads. With
                                            // three items where the second has separate audio, the
                                            // first and third get 1 and 2.
                                            DownloadFileFacade.Companion.getSharedInstance().startDownload(videoParam, ++downloadCount);
                                        }
                                        
                                        // Writes the user agent for each item through DebugConfig.
                                        DebugConfig.log("201125s-WebDownLoadDialog-down_btn.setOnClickListener-ua->" + userAgent);
                                        
                                        // The analytics event carries the raw source, the item
                                        // format and a short site name.
                                        Map<String, String> params = new HashMap<>();
                                        params.put("website", srcUrl);
                                        params.put("type", item.format);
                                        
                                        // Second label of the host, e.g. the site name in www.site.com
                                        String websiteName = srcUrl;
                                        // With a single dot in the source, the whole rest of the
                                        // string after that dot is used. A null source stays null.
                                        if (srcUrl != null && srcUrl.contains(".")) {
                                            String temp = srcUrl.substring(srcUrl.indexOf(".") + 1);
                                            websiteName = temp;
                                            if (temp.contains(".")) {
                                                websiteName = temp.substring(0, temp.indexOf("."));
                                            }
                                        }
                                        params.put("website_name", websiteName);
                                        
                                        AnalyticsReporter.logEventWithParams("dl_download_start", params);
                                        
                                        // This per-item callback fires after the item has been
                                        // handed to the facade.
                                        if (downloadCallback != null) {
                                            downloadCallback.onDownloadRequested(item.downloadurl);
                                        }
                                    }
                                    
                                    // Fires once per button press, after every selected item has
                                    // been passed on.
                                    if (queueCallback != null) {
                                        queueCallback.onDownloadsQueued();
                                    }
                                    
                                    dismiss();
                                } else {
                                    ToastHelper.showMessage(
                                            mContext,
                                            ResUtils.getString(mContext, R.string.down_select_tip)
                                    );
                                }
                            }

                            @Override
                            public void onDenied() {
                            }
                        },
                        "download files"
                );
            }
        });
    }
}
