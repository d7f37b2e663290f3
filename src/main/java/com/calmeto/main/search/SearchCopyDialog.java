/*
 * Shows a piece of text in a dialog and offers to open it in a browser. Tapping the outer root
 * view or the report button only closes the dialog. The get button trims the text, treats it as a
 * URL, opens it through BrowserNavigator with the application context, records a search bookmark
 * statistic and then closes the dialog. The text is fixed in the constructor and is put on the
 * screen once onCreate inflates the layout.
 */
package com.calmeto.main.search;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syrenor.process.BrowserNavigator;
import com.syrenor.process.SpnStats;
import com.calmeto.main.start.DvbApplication;

import free.speedvpn.video.downloader.R;

public class SearchCopyDialog extends Dialog {

    private Context mContext;
    private TextView reportButton;
    private TextView getButton;
    private String content;

    public SearchCopyDialog(Context context, String content) {
        super(context);
        mContext = context;
        this.content = content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_search_copy);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.rootview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Swallows clicks so they do not reach the dismissing root view
        findViewById(R.id.inner_rootview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        TextView contentTv = findViewById(R.id.content_tv);
        contentTv.setText(content);

        reportButton = findViewById(R.id.report_tv);
        getButton = findViewById(R.id.get_tv);

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        getButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (content.trim().startsWith("http://") || content.trim().startsWith("https://")) {
                    BrowserNavigator.INSTANCE.openUrl(DvbApplication.getContext(), content.trim());
                } else {
                    BrowserNavigator.INSTANCE.openUrl(DvbApplication.getContext(), "https://" + content.trim());
                }
                SpnStats.reportBookmark("search");
                dismiss();

            }
        });


    }
}
