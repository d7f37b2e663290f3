/*
 * Builds the list of apps offered for sharing and renders it as rows, with a header row at
 * position 0. The constructor resolves activities for the intent, trims them to the top priority
 * tier and sorts them by label. It puts the caller's initial intents first, adds runs of equal
 * labels through addGroup, then keeps only targets whose package is in a fixed allow-list. getView
 * binds rows to these targets at an offset of one. A tap launches the intent stored by
 * intentForPosition, dismisses the callback popup and reports the chosen label to analytics.
 */
package com.syrenor.spn.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syrenor.process.AnalyticsFacade;
import com.syrenor.util.ThemeColors;
import com.syrenor.base.AppLog;
import com.common.unit.report.ReportPayload;
import com.common.unit.ui.DensityUtil;
import com.google.android.exoplayer2.util.Log;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class ShareResolverAdapter extends BaseAdapter {

    private List<ShareTarget> targets;

    private Context mContext;
    private PackageManager packageManager;
    private MoreSharePopup callback;
    private Intent baseIntent;
    private LayoutInflater inflater;
    private boolean useMoreTitle;
    private boolean filterEnabled;
    private int itemPaddingPx;
    private boolean isLandscape;
    private Fragment shareFragment;

    /**
     * The callback supplies two flags read only here: getCloseOnTap picks the header text, and
     * getResultShown turns on the stricter package filter.
     */
    public ShareResolverAdapter(Context context, Intent intent, Intent[] initialIntents, List<ResolveInfo> rList, MoreSharePopup callback, Fragment fragment) {
        shareFragment = fragment;
        this.mContext = context;
        this.packageManager = context.getPackageManager();

        this.callback = callback;

        // The copy has its component cleared, so targets without their own launch intent share a
        // generic intent that intentForPosition later points at one component.
        this.baseIntent = new Intent(intent);
        this.baseIntent.setComponent(null);

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.useMoreTitle = callback.getCloseOnTap();
        this.filterEnabled = callback.getResultShown();
        // Orientation is read once from the screen size, so rows keep this padding choice even
        // after a rotation.
        isLandscape = DensityUtil.getScreenWidth(context) > DensityUtil.getScreenHeight(context);
        itemPaddingPx = DensityUtil.dp2px(context, 60);

        // With no list given, asks the package manager for matches; MATCH_DEFAULT_ONLY limits the
        // result to activities that accept the default category.
        if (rList == null) {
            rList = this.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
        }
        if (rList != null) {
            int N = rList.size();
            if (N > 0) {
                // Only display the first matches that are either of equal
                // priority or have asked to be default options.
                ResolveInfo r0 = rList.get(0);
                // At the first entry whose priority or isDefault differs from the first entry, the
                // inner loop removes that entry and all after it and lowers N to i, which also
                // ends the outer loop. Example: priorities 5,5,3,5 keep only the first two.
                for (int i = 1; i < N; i++) {
                    ResolveInfo ri = rList.get(i);
                    if (r0.priority != ri.priority ||
                            r0.isDefault != ri.isDefault) {
                        while (i < N) {
                            rList.remove(i);
                            N--;
                        }
                    }
                }
                // Sorting by display name places equal labels next to each other, which the
                // grouping pass below relies on.
                if (N > 1) {
                    ResolveInfo.DisplayNameComparator rComparator =
                            new ResolveInfo.DisplayNameComparator(this.packageManager);
                    Collections.sort(rList, rComparator);
                }
                // First put the initial items at the top.
                this.targets = new ArrayList<ShareTarget>();
                // Initial intents are listed first. Null ones, ones that resolve to no activity,
                // ones that are not exported and ones whose label is already listed are skipped.
                if (initialIntents != null) {
                    for (int i = 0; i < initialIntents.length; i++) {
                        Intent ii = initialIntents[i];
                        if (ii == null) {
                            continue;
                        }
                        ActivityInfo ai = ii.resolveActivityInfo(this.packageManager, 0);
                        if (ai == null) {
                            AppLog.w("ResolverActivity", "No activity found for "
                                    + ii);
                            continue;
                        }
                        ResolveInfo ri = new ResolveInfo();
                        ri.activityInfo = ai;
                        // A LabeledIntent carries its own label and icon, which are copied onto
                        // the built ResolveInfo so that loadLabel uses them.
                        if (ii instanceof LabeledIntent) {
                            LabeledIntent li = (LabeledIntent) ii;
                            ri.resolvePackageName = li.getSourcePackage();
                            ri.labelRes = li.getLabelResource();
                            ri.nonLocalizedLabel = li.getNonLocalizedLabel();
                            ri.icon = li.getIconResource();
                        }
                        CharSequence cs = ri.loadLabel(this.packageManager);
                        final ShareTarget target = new ShareTarget(ri, cs, null, ii);
                        if (isDuplicate(target, targets)) {
                            continue;
                        }
                        this.targets.add(new ShareTarget(ri, cs, null, ii));
                    }
                }

                // Check for applications with same name and use application name or
                // package name if necessary
                r0 = rList.get(0);
                int start = 0;
                CharSequence N0 = r0.loadLabel(this.packageManager);
                for (int i = 1; i < N; i++) {
                    if (N0 == null) {
                        N0 = r0.activityInfo.packageName;
                    }
                    ResolveInfo ri = rList.get(i);
                    CharSequence Ni = ri.loadLabel(packageManager);
                    if (Ni == null) {
                        Ni = ri.activityInfo.packageName;
                    }
                    if (!Ni.equals(N0)) {
                        addGroup(rList, start, i - 1, r0, N0);
                        start = i;
                        r0 = ri;
                        N0 = Ni;
                    }
                }
                // Flushes the last run, which the loop never closes.
                addGroup(rList, start, N - 1, r0, N0);

            }
        }

        // Keep only the supported apps; some of them are left out when filtering is enabled
        final ArrayList<ShareTarget> sss = new ArrayList<>();
        if (targets != null) {
            for (int i = 0; i < targets.size(); i++) {
                boolean keep = true;
                for (int j = 0; j < ShareConfig.builderFactory.getSharePackages().length; j++) {
                    String packageName = targets.get(i).resolveInfo.activityInfo.packageName;
                    switch (packageName) {
                        case "com.whatsapp":
                        case "org.telegram.messenger":
                        case "com.instagram.android":
                        case "com.facebook.orca":
                        case "com.snapchat.android":
                        case "com.lenovo.anyshare.gps":
                        case "cn.xender":
                        case "com.google.android.youtube":
                        case "com.loku.parralel.share.data.filetransfer.sharing.free":
                        case "in.mohalla.sharechat":
                        case "shareit.lite":
                        case "com.michatapp.im":
                        case "com.android.bluetooth":
                            keep = true;
                            if (filterEnabled) {
                                switch (packageName) {
                                    case "com.instagram.android":
                                    case "com.snapchat.android":
                                    case "com.google.android.youtube":
                                    case "in.mohalla.sharechat":
                                        keep = false;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            keep = false;
                            break;
                    }
                }
                if (keep) {
                    sss.add(targets.get(i));
                }
            }
        }
        // The list is replaced even when targets was null, so getCount then reports just the
        // header row over an empty list.
        targets = sss;
    }

    /**
     * A target counts as a duplicate when its activity is not exported, so such activities are
     * never listed, or when an existing target has an equal label; sourceLabel is not compared.
     */
    private boolean isDuplicate(ShareTarget target, List<ShareTarget> targets) {
        if (!target.resolveInfo.activityInfo.exported) {
            return true;
        }
        for (ShareTarget item : targets) {
            if (item.label.equals(target.label)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the run rList[start..end], which all share r0Label. For a run of several entries, each
     * one gets a secondary label: the package name if any application label in the run is null or
     * repeated, otherwise its application label. isDuplicate compares only the primary label,
     * which is r0Label for the whole run, so at most the first entry of a run is added.
     */
    private void addGroup(List<ResolveInfo> rList, int start, int end, ResolveInfo r0,
                          CharSequence r0Label) {
        int NA = end - start + 1;
        if (NA == 1) {
            if (!isDuplicate(new ShareTarget(r0, r0Label, null, null), targets)) {
                targets.add(new ShareTarget(r0, r0Label, null, null));
            }
        } else {
            // Use the package name when application labels are missing or not unique
            boolean add = false;
            CharSequence extraApplicationName = r0.activityInfo.applicationInfo.loadLabel(packageManager);
            if (extraApplicationName == null) {
                add = true;
            }
            if (!add) {
                HashSet<CharSequence> duplicates = new HashSet<CharSequence>();
                duplicates.add(extraApplicationName);

                boolean duplicated = false;

                // Stops at the first null or repeated application label; for application labels
                // X,Y,X, duplicated is set at the third entry.
                for (int i = start + 1; i <= end; i++) {
                    CharSequence extraApplicationName2 = rList.get(i).activityInfo.applicationInfo.loadLabel(packageManager);
                    if (extraApplicationName2 == null) {
                        duplicated = true;
                        break;
                    }
                    if (!duplicates.contains(extraApplicationName2)) {
                        duplicates.add(extraApplicationName2);
                    } else {
                        duplicated = true;
                        break;
                    }
                }

                duplicates.clear();
                add = duplicated;
            }
            ResolveInfo r = null;
            for (int i = start; i <= end; i++) {
                r = rList.get(i);
                if (add) {
                    if (!isDuplicate(new ShareTarget(r, r0Label, r.activityInfo.packageName, null), targets)) {
                        targets.add(new ShareTarget(r, r0Label, r.activityInfo.packageName, null));
                    }
                } else {
                    if (!isDuplicate(new ShareTarget(r, r0Label,
                            r.activityInfo.applicationInfo.loadLabel(packageManager), null), targets)) {
                        targets.add(new ShareTarget(r, r0Label,
                                r.activityInfo.applicationInfo.loadLabel(packageManager), null));
                    }
                }

            }

        }
    }

    /**
     * Takes an adapter position, so index 1 maps to targets[0]; position 0 is the header and has
     * no target. Starts from the target's own intent if it came from initialIntents, otherwise
     * from a copy of baseIntent.
     */
    public Intent intentForPosition(int index) {
        if (targets == null) {
            return null;
        }
        final ShareTarget item = targets.get(index - 1);
        final Intent intent = new Intent(item.launchIntent != null ? item.launchIntent : baseIntent);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final ActivityInfo ai = item.resolveInfo.activityInfo;
        // One allow-listed package is addressed by package only, so the system picks its activity;
        // every other target is pinned to the exact resolved component.
        if ("com.whatsapp".equals(ai.applicationInfo.packageName)) {
            intent.setPackage(ai.applicationInfo.packageName);
        } else {
            intent.setComponent(new ComponentName(ai.applicationInfo.packageName, ai.name));
        }
        return intent;
    }

    @Override
    public int getCount() {
        // Adds one row for the header; returns zero when targets is null.
        return targets != null ? targets.size() + 1 : 0;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Rows are recycled through the holder stored as the view's tag, so each branch below
        // resets what the other branch changes: icon visibility, text size, color, tag and
        // listener.
        ItemViewHolder holder = null;
        if (view == null) {
            holder = new ItemViewHolder();
            view = inflater.inflate(R.layout.resolve_list_item, parent, false);
            holder.rootLayout = (LinearLayout) view.findViewById(R.id.item_root_layout);
            holder.iconView = (ImageView) view.findViewById(R.id.item_icon_iv);
            holder.nameView = (TextView) view.findViewById(R.id.item_name_tv);
            view.setTag(holder);
        } else {
            holder = (ItemViewHolder) view.getTag();
        }

        // Indent the items in landscape
        if (isLandscape) {
            view.setPadding(itemPaddingPx, 0, view.getPaddingRight(), 0);
        }

        // The header row has no icon and no click handling; its tag and listener are cleared
        // because a recycled app row may still carry them.
        if (position == 0) {
            holder.iconView.setVisibility(View.GONE);
            holder.rootLayout.setTag(null);
            holder.rootLayout.setOnClickListener(null);
            if (useMoreTitle) {
                holder.nameView.setText(holder.rootLayout.getContext().getString(R.string.more_ways_to_share));
                holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            } else {
                holder.nameView.setText(holder.rootLayout.getContext().getString(R.string.share_file_title));
                holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            }
            holder.nameView.setTextColor(ThemeColors.primaryTextColors[0]);
        } else {
            holder.iconView.setVisibility(View.VISIBLE);
            holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            final int appPosition = position;
            // The intent is built when the row is bound and stored on the row, and onItemClick
            // reads it back from the clicked view.
            holder.rootLayout.setTag(intentForPosition(position));
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClick(appPosition, view);
                }
            });
            holder.nameView.setTextColor(ThemeColors.secondaryTextColors[0]);
            holder.iconView.setAlpha(1f);
            bindItem(holder, targets.get(position - 1));
        }
        return view;
    }

    /**
     * Sets the action to ACTION_SEND and replaces all flags with FLAG_ACTIVITY_NEW_TASK, which
     * drops the CLEAR_TOP flag set by intentForPosition. Launches through the fragment if it is
     * attached, else through the activity, both with request code 111, else with a plain
     * startActivity on the context.
     */
    private void onItemClick(int position, View view) {
        final Intent intent = (Intent) view.getTag();
        intent.setAction(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (shareFragment != null && shareFragment.isAdded()) {
            Log.d("mtest", "shareMore share");
            shareFragment.startActivityForResult(intent, 111);
        } else if (mContext instanceof Activity) {
            ((Activity) mContext).startActivityForResult(intent, 111);
        } else {
            mContext.startActivity(intent);
        }

        // The popup is dismissed after the launch; the analytics event then reports the tapped
        // target's label.
        if (this.callback != null) {
            callback.dismiss(true);
        }

        if (targets == null) {
            return;
        }
        final ShareTarget target = targets.get(position - 1);
        AnalyticsFacade.registerListener("sd_all_share_click", new ReportPayload.ReportEvent.Segment(target.label.toString()));

    }

    /**
     * Icons load the first time a row is bound and are cached on the target, so later binds reuse
     * the same drawable.
     */
    private void bindItem(ItemViewHolder holder, ShareTarget target) {
        if (holder == null) {
            return;
        }
        holder.nameView.setText(target.label);
        if (target.icon == null) {
            target.icon = target.resolveInfo.loadIcon(packageManager);
        }
        holder.iconView.setImageDrawable(target.icon);
    }

    private class ItemViewHolder {
        private LinearLayout rootLayout;
        private ImageView iconView;
        private TextView nameView;
    }

    /**
     * label is what rows show and what duplicates are judged by; sourceLabel holds a package or
     * application name for entries from a run; launchIntent is set only for initial intents.
     */
    private final class ShareTarget {
        ShareTarget(ResolveInfo resolveInfo, CharSequence label, CharSequence sourceLabel, Intent launchIntent) {
            this.resolveInfo = resolveInfo;
            this.label = label;
            this.sourceLabel = sourceLabel;
            this.launchIntent = launchIntent;
        }

        ResolveInfo resolveInfo;
        CharSequence label;
        CharSequence sourceLabel;
        Drawable icon;
        Intent launchIntent;
    }


}
