/*
 * Shows the first share popup, which has copy-link, more and pop buttons, and turns a ShareItem
 * into an Android share Intent. Copy-link puts the item's URL on the clipboard, shows a toast and
 * logs analytics. The more button first resolves the item's image, then builds the Intent and
 * opens MoreSharePopup after 100 ms. Every click dismisses this popup, and show logs an analytics
 * event before the base class displays it.
 */
package com.syrenor.spn.share;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import com.syrenor.process.AnalyticsFacade;
import com.syrenor.process.BrowserNavigator;
import com.syrenor.spn.ui.PopupMenuBase;
import com.syrenor.spn.ui.ToastHelper;
import com.common.unit.report.ReportPayload;
import com.sysatro.busy.BusyManager;

import free.speedvpn.video.downloader.R;

import java.net.URLDecoder;
import java.util.HashMap;

public class SharePopup extends PopupMenuBase implements View.OnClickListener {

    private TextView copyLinkButton;
    private TextView moreButton;
    private TextView popButton;
    private ShareItem shareItem;
    private Context mContext;


    public SharePopup(Context context, ShareItem item) {
        // The context must be an Activity because of this cast; onImageResolved casts it again for
        // MoreSharePopup.
        super((Activity) context);
        this.shareItem = item;
        this.mContext = context;
    }

    @Override
    public void fillContent(ViewGroup parent) {
        View root = LayoutInflater.from(this.mContext).inflate(R.layout.share_dialog, parent);
        this.copyLinkButton = root.findViewById(R.id.share_copy_link);
        this.moreButton = root.findViewById(R.id.share_more);
        this.popButton = root.findViewById(R.id.share_pop_btn);
        this.copyLinkButton.setOnClickListener(this);
        this.moreButton.setOnClickListener(this);
        this.popButton.setOnClickListener(this);
    }

    private static Intent buildShareIntent(ShareItem item) {
        Intent intent = new Intent();
        Uri intentUri = BrowserNavigator.INSTANCE.parseFileUri(item.getUriString());

        if (intentUri != null && (item.getType() == 1001 || item.getType() == 1006)) {
            intent.putExtra("android.intent.extra.STREAM", intentUri);
            intent.setType("image/*");
        } else {
            intent.removeExtra("android.intent.extra.STREAM");
            StringBuilder shareTextBuilder = new StringBuilder();

            // With a URL, the text is the title, the fixed tag appended once unless already at its
            // end, then a space and the URL, so title T and URL U give T#Speed# U. With no URL it
            // is the description alone, or empty.
            if (!TextUtils.isEmpty(item.getUrl())) {
                shareTextBuilder.append(item.getTitle());
                try {
                    if (!shareTextBuilder.toString().endsWith("#Speed#")) {
                        shareTextBuilder.append("#Speed#");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (!TextUtils.isEmpty(item.getDescription()))
                shareTextBuilder.append(item.getDescription());

            if (!TextUtils.isEmpty(item.getUrl()))
                shareTextBuilder.append(" " + item.getUrl());

            try {
                // The text is URL-decoded, so percent escapes become characters and '+' becomes a
                // space. A malformed escape throws here, and the text is then shared undecoded.
                intent.putExtra("android.intent.extra.TEXT", URLDecoder.decode(shareTextBuilder.toString(), "UTF-8"));
                // The same text also goes under sms_body for messaging apps that read that extra.
                intent.putExtra("sms_body", URLDecoder.decode(shareTextBuilder.toString(), "UTF-8"));
            } catch (Exception ex) {
                ex.printStackTrace();
                intent.putExtra("android.intent.extra.TEXT", shareTextBuilder.toString());
                intent.putExtra("sms_body", shareTextBuilder.toString());
            }
            intent.setType("text/plain");
        }
        return intent;
    }


    @Override
    public void onClick(final View v) {
        int id;
        if ((id = v.getId()) == R.id.share_copy_link) {
            HashMap<String, String> map = new HashMap<>();
            ClipboardManager clipboard = (ClipboardManager) this.mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null)
                clipboard.setPrimaryClip(ClipData.newPlainText((CharSequence) null, shareItem.getUrl()));
            ToastHelper.showMessageById(this.mContext, R.string.copy_link_toast);
            map.put("arrt", "copylink");
            AnalyticsFacade.logEventMap(this.mContext, "sdj_shareboard", map);
            AnalyticsFacade.registerListener("sd_all_share_click", new ReportPayload.ReportEvent.Segment("copylink"));
        } else if (id != R.id.share_pop_btn) {
            Function1 callback = new Function1() {
                @Override
                public Object invoke(Object imagePath) {
                    this.onImageResolved((String) imagePath);
                    return Unit.INSTANCE;
                }

                public final void onImageResolved(String imagePath) {
                    // The resolved path, possibly empty, becomes the item's URI string, which
                    // buildShareIntent parses to choose between image and text sharing.
                    shareItem.setUriString(imagePath);
                    ShareConfig.selectedPackage = imagePath;
                    if (v.getId() == R.id.share_more) {
                        Intent shareIntent = buildShareIntent(shareItem);
                        final MoreSharePopup dialog = new MoreSharePopup((Activity) mContext, shareIntent, null);
                        dialog.setCloseOnTap(true);

                        // The delayed post runs after the dismiss(false) at the end of onClick,
                        // even when resolveImage calls back at once.
                        BusyManager.INSTANCE.postDelayedAlt((Runnable) (new Runnable() {
                            public final void run() {
                                showMoreDialog(dialog);
                            }
                        }), 100L);

                    }

                }
            };

            this.shareItem.resolveImage(callback);
        }


        // Reached for every button, so this popup closes right away and any second popup appears
        // later from the callback.
        this.dismiss(false);
    }


    private static void showMoreDialog(MoreSharePopup dialog) {
        dialog.show();
    }

    @Override
    public boolean show() {
        HashMap<String, String> eventPara = new HashMap<>();
        eventPara.put("action", "show");
        AnalyticsFacade.logEventMap(this.mContext, "sdj_shareboard", eventPara);
        return super.show();
    }
}
