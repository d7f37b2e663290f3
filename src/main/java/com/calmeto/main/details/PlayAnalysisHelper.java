/*
 * Buffers player callbacks until a real PlayListener is bound, then forwards them. While no target
 * is set, onError, onPlayerError and prepare each store their arguments and raise a pending flag.
 * bindListener replays one stored event to the new listener, clears every flag and makes the
 * listener the target. Once bound, the two error callbacks are posted through the GuardedHandler,
 * while prepare is called directly on the caller's thread. clear() blocks and empties the handler,
 * then drops both it and the target.
 */
package com.calmeto.main.details;

import com.common.unit.DebugConfig;
import com.common.unit.GuardedHandler;
import com.google.android.exoplayer2.ExoPlaybackException;

public class PlayAnalysisHelper implements PlayListener{

    /**
     * Held with captchaPending until a listener is bound; a second onError before binding
     * overwrites the first.
     */
    private Exception captchaError;
    private boolean captchaPending = false;

    /**
     * These three hold the latest onPlayerError arguments while playerErrorPending is set.
     */
    private ExoPlaybackException errorSource;
    private int errorType;
    private String errorMessage;
    private boolean playerErrorPending = false;

    /**
     * Set by the two-argument constructor or by an unbound prepare call; the first bindListener
     * then replays prepare with these values.
     */
    private boolean preparePending = false;
    private PlayParams pendingParams;
    private boolean pendingAutoPlay;

    private PlayListener target;
    private GuardedHandler handler = new GuardedHandler();

    public PlayAnalysisHelper() {
    }

    /**
     * Starts with a prepare already pending, so the first bindListener call runs
     * listener.prepare(pendingParams, pendingAutoPlay) at once, unless an error was stored first.
     */
    public PlayAnalysisHelper(PlayParams pendingParams, boolean pendingAutoPlay) {
        this.pendingParams = pendingParams;
        this.pendingAutoPlay = pendingAutoPlay;
        preparePending = true;
    }

    @Override
    public void onPlayerError(final ExoPlaybackException source, final int type, final String message) {
        DebugConfig.logTrace("200713p-PlayAnalysisHelperToChangeData-onPlayerError-PlayAnalysisHelper_taget->"+target);
        if (target != null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    target.onPlayerError(source,type, message);
                }
            });
        }else{
            playerErrorPending = true;
            errorSource = source;
            errorType = type;
            errorMessage = message;
        }
    }

    @Override
    public void onError(final Exception error) {
        DebugConfig.logTrace("200713p-PlayAnalysisHelperToChangeData-dealReCaptcha-PlayAnalysisHelper_taget->"+target);
        if (target != null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    target.onError(error);
                }
            });
        }else{
            captchaPending =true;
            captchaError = error;
        }
    }

    @Override
    public void prepare(PlayParams params, boolean autoPlay) {
        DebugConfig.logTrace("200713p-PlayAnalysisHelperToChangeData-preparePlay-PlayAnalysisHelper_taget->"+target);
        if (target != null){
            // Unlike the error callbacks, prepare is not posted: it runs on the calling thread
            // before this method returns.
            target.prepare(params, autoPlay);
        }else{
            preparePending = true;
            pendingParams = params;
            pendingAutoPlay = autoPlay;
        }
    }

    public void bindListener(final PlayListener listener){
        // At most one pending event is replayed, in this order: onError, then onPlayerError, then
        // prepare. After that the listener becomes the target, so later callbacks are delivered
        // to it.
        if (captchaPending){
            DebugConfig.logTrace("200713p-PlayAnalysisHelperToChangeData-changeData-dealReCaptcha_back->");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(captchaError);
                }
            });

        }else if (playerErrorPending){
            DebugConfig.logTrace("200713p-PlayAnalysisHelperToChangeData-changeData-onPlayerError_back->");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPlayerError(errorSource,errorType, errorMessage);
                }
            });
        }else if (preparePending){
            DebugConfig.logTrace("200713p-PlayAnalysisHelperToChangeData-changeData-preparePlay_back->");
            DebugConfig.logTrace("200901t-PlayAnalysisHelperToChangeData-changeData-preparePlay_back->");
            handler.setBlocked(true);
            listener.prepare(pendingParams,pendingAutoPlay);
        }else{
            DebugConfig.logTrace("200713p-PlayAnalysisHelperToChangeData-changeData-set->");
        }
        // All three flags are cleared even when only one event was replayed: if onError and
        // prepare both arrived before binding, only onError reaches the listener and the stored
        // prepare is dropped.
        captchaPending = false;
        playerErrorPending = false;
        preparePending = false;
        target = listener;
    }

    public void clear() {
        if(handler != null){
            handler.setBlocked(true);
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        target = null;
    }
}
