package com.calmeto.main.play;

import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.syrenor.videoplayer.exo.PlayerView;
import com.common.unit.AppHelper;
import com.calmeto.main.start.MusicFloatActivity;
import com.google.android.exoplayer3.ah;
import com.google.android.exoplayer3.extractor.e_2;
import com.google.android.exoplayer3.i.af;
import com.google.android.exoplayer3.source.b_2;
import com.google.android.exoplayer3.source.hls.k;
import com.google.android.exoplayer3.source.v;
import com.google.android.exoplayer3.y;

public class PlayActivity extends MusicFloatActivity {

    String url= "http://gslb.miaopai.com/stream/oxX3t3Vm5XPHKUeTS-zbXA__.mp4";
    PlayerView playerView;
    ah player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FrameLayout frameLayout = new FrameLayout(this);
        setContentView(frameLayout);
        // The 300dp bottom padding keeps the player out of the lower part of the screen.
        frameLayout.setPadding(0,0,0, AppHelper.dp2px(this, 300));

        if (player == null) {
            player = new ah.a_2(this).awN();
            // repeat all
            player.setRepeatMode(2);
        }

        if (playerView == null) {
            playerView = new PlayerView(this);
            playerView.setPlayer(player);
        }
        frameLayout.addView(playerView);
        playUrl(url);
    }

    private void playUrl(String url) {
        if (url == null) {
            return;
        }


        com.google.android.exoplayer3.h.p dataSourceFactory = new com.google.android.exoplayer3.h.p(this,
                af.T(this,"exoPlayerSample"));
        e_2 extractorsFactory = new e_2().eX(true);
        Uri uri = Uri.parse(url);
        b_2 videoSource;
        // Only a URL that ends exactly in ".m3u8" takes the hls source; a query string or an
        // upper-case suffix sends it to the extractor-based source.
        if (url.endsWith(".m3u8")) {
            k.a_2 factory = new k.a_2(dataSourceFactory);
            videoSource = factory.A(uri);
        } else {
            v.a_2 factory = new v.a_2(dataSourceFactory, extractorsFactory);
            videoSource = factory.w(uri);
        }
        player.a(videoSource);
        player.b(new y(1f));
        player.eB(true);
        playerView.setKeepScreenOn(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The references are cleared after release so that the released player is not reused.
        if (player != null) {
            player.release();
            player = null;
            playerView = null;
        }
    }
}
