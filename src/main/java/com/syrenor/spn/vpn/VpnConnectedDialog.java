/*
 * Shows a centred, fixed-width dialog with an icon, title, body text and up to two buttons, filled
 * from the strings and listener given to the constructor. The constructor only stores these
 * values. The views are looked up and filled in onCreate through initViews, so nothing is built
 * until show() makes the dialog create itself. Tapping the root area around the content, or the
 * left button, dismisses the dialog, while the right button runs only the caller's listener.
 */
package com.syrenor.spn.vpn;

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
import android.widget.TextView;

import com.common.unit.ui.DensityUtil;

import free.speedvpn.video.downloader.R;

public class VpnConnectedDialog extends Dialog {
    private Button leftButton;
    private Button rightButton;
    private boolean cancelable;
    private String title;
    private String leftText;
    private String rightText;
    private View.OnClickListener rightClickListener;
    private Context mContext;
    private TextView titleView;
    private String content;
    private TextView contentView;
    private ImageView iconView;

    /**
     * A null or empty title, content or button text leaves that view's layout-defined text and
     * visibility as they are.
     */
    public VpnConnectedDialog(Context context, String title, String content,String leftText, String rightText, boolean cancelable, View.OnClickListener rightClickListener) {
        super(context, R.style.dialog);
        mContext = context;
        this.title = title;
        this.leftText = leftText;
        this.rightText = rightText;
        this.content = content;
        this.rightClickListener = rightClickListener;
        this.cancelable = cancelable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_vpn_connected);
        Window window = this.getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The width is fixed at 280 dp converted to pixels for the device density, and the height
        // wraps the content.
        attributes.width = DensityUtil.dpToPx(mContext, 280);
        window.setAttributes(attributes);
        // The window itself ignores outside touches, but the root view's click handler in
        // initViews still dismisses on taps that land around the inner content.
        this.setCanceledOnTouchOutside(false);
        initViews();
    }

    private void initViews() {
        // Any tap on the root layout that the inner view does not consume closes the dialog.
        findViewById(R.id.rootview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Swallow clicks on the content so they don't reach the root view
        findViewById(R.id.inner_rootview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        iconView = (ImageView) this.findViewById(R.id.iv);
        titleView = (TextView) this.findViewById(R.id.tvTitle);
        leftButton = (Button) this.findViewById(R.id.btnLeft);
        rightButton = (Button) this.findViewById(R.id.btnRight);
        contentView = (TextView) this.findViewById(R.id.tvContent);

        // The same connected icon is set every time, whatever title or content was passed.
        iconView.setBackgroundResource(R.drawable.ic_icon_vpn_connected);


        // The right button gets no dismiss of its own, so the listener has to close the dialog if
        // that is wanted.
        if (rightClickListener != null) {
            rightButton.setOnClickListener(rightClickListener);
        }
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        if (!TextUtils.isEmpty(content)) {
            contentView.setText(content);
        }
        // The left button is shown and wired to dismiss only when left text is supplied; with
        // empty text its visibility comes from the layout.
        if (!TextUtils.isEmpty(leftText)) {
            leftButton.setText(leftText);
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        // The right button's visibility is likewise switched on only when its text is non-empty,
        // even if a listener was set above.
        if (!TextUtils.isEmpty(rightText)) {
            rightButton.setText(rightText);
            rightButton.setVisibility(View.VISIBLE);
        }

    }

}
