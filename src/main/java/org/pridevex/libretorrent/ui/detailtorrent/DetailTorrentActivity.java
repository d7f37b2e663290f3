/*
 * Shows one of three detail pages for a torrent, switched by tabs. onCreate hands the intent's
 * torrent id to a ViewModel shared by the three data-bound pages, stacks the pages in one
 * FrameLayout, and adds tabs whose positions match the page indices; selecting a tab makes its
 * page the only visible one.
 */
package org.pridevex.libretorrent.ui.detailtorrent;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.tabs.TabLayout;

import org.pridevex.libretorrent.R;
import org.pridevex.libretorrent.binding.DetailTorrentBinding;
import org.pridevex.libretorrent.binding.PiecesPageBindingImpl;
import org.pridevex.libretorrent.binding.TorrentInfoPageBinding;

/**
 * A torrent's detail pages (info, state, pieces) for the id in the "torrent_id" extra.
 */
public class DetailTorrentActivity extends AppCompatActivity {
    public static final String TAG_TORRENT_ID = "torrent_id";

    /**
     * Page roots in tab order; the position a tab reports is the index into this array, so pages
     * and tabs must be added in the same order.
     */
    private final View[] pages = new View[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_torrent);
        DetailTorrentViewModel viewModel = new ViewModelProvider(this).get(DetailTorrentViewModel.class);
        // A null extra leaves the view model without an id, and an unchanged id after recreation
        // keeps the running subscriptions.
        viewModel.setTorrentId(getIntent().getStringExtra(TAG_TORRENT_ID));

        FrameLayout container = findViewById(R.id.detail_pages);
        // Inflated without attaching and added below, so all three pages sit stacked in the
        // container and only visibility decides which shows.
        TorrentInfoPageBinding infoPage = DataBindingUtil.inflate(getLayoutInflater(),
                R.layout.fragment_detail_torrent_info, container, false);
        infoPage.setViewModel(viewModel);
        DetailTorrentBinding statePage = DataBindingUtil.inflate(getLayoutInflater(),
                R.layout.fragment_detail_torrent_state, container, false);
        statePage.setViewModel(viewModel);
        PiecesPageBindingImpl piecesPage = DataBindingUtil.inflate(getLayoutInflater(),
                R.layout.fragment_detail_torrent_pieces, container, false);
        piecesPage.setViewModel(viewModel);
        pages[0] = infoPage.getRoot();
        pages[1] = statePage.getRoot();
        pages[2] = piecesPage.getRoot();
        for (View page : pages) {
            container.addView(page);
        }

        TabLayout tabs = findViewById(R.id.detail_tabs);
        // Registered before any tab exists, so the first addTab, which selects that tab, already
        // reaches showPage(0).
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showPage(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        tabs.addTab(tabs.newTab().setText(R.string.torrent_info));
        tabs.addTab(tabs.newTab().setText(R.string.torrent_state));
        tabs.addTab(tabs.newTab().setText(R.string.torrent_pieces));
        showPage(0);
    }

    /**
     * Shows the page at position and hides the others with GONE so they take no space; a position
     * outside 0..2 hides all of them. Needs pages filled by onCreate.
     */
    private void showPage(int position) {
        for (int i = 0; i < pages.length; i++) {
            pages[i].setVisibility(i == position ? View.VISIBLE : View.GONE);
        }
    }
}
