/*
 * End-of-media overlay. show fills the titles on the view's own thread and remembers the next
 * item. The buttons hide the panel and hand the user's choice to the EomListener. Play next and
 * Replay share one click handler, told apart by view id.
 */
package com.symerex.client.connect.core.media.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.util.AppUtils;
import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.ondemand.SeriesItem;

/**
 * End-of-media panel shown over the player when a VOD ends: it names what just finished and, when
 * the session has one, the next video, and offers "Play next" and "Replay".
 */
public class EomView extends FrameLayout implements View.OnClickListener {

    /**
     * Host of the panel. play(next) plays the next video; play(null) replays the one that ended.
     */
    public interface EomListener {
        SeriesItem getSeriesItem();

        void play(OnDemandItem playOnDemandItem);
    }

    private EomListener mListener;
    private OnDemandItem mNextVod;

    private TextView mFinishedTitle;
    private TextView mNextTitle;
    private Button mPlayNextBtn;

    public EomView(Context context) {
        super(context);
    }

    public EomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mFinishedTitle = (TextView) findViewById(R.id.eom_finished_title);
        mNextTitle = (TextView) findViewById(R.id.eom_next_title);
        mPlayNextBtn = (Button) findViewById(R.id.eom_btn_play_next);
        // Both buttons route to this view's onClick, which hides the panel before calling the
        // listener.
        mPlayNextBtn.setOnClickListener(this);
        findViewById(R.id.eom_btn_replay).setOnClickListener(this);
    }

    public void setEomListener(EomListener listener) {
        mListener = listener;
    }

    /**
     * Any argument may be null. Without a next video only "Replay" is offered.
     */
    public void show(final SeriesItem series, final OnDemandItem current, final OnDemandItem next) {
        // Player callbacks may come from any thread.
        post(new Runnable() {
            @Override
            public void run() {
                // Stored for the click handler. A later show replaces it, so Play next always
                // plays the item from the most recent show.
                mNextVod = next;
                String finished = current != null ? current.getName() : "";
                String parent = current != null ? AppUtils.getVodParent(current, series) : "";
                // Example: parent "Series A" and name "Episode 2" give "Series A - Episode 2",
                // while an empty parent gives just "Episode 2".
                mFinishedTitle.setText(parent.length() > 0 ? parent + " - " + finished : finished);
                if (next != null) {
                    // The next item's name is filled into the eom_up_next format string.
                    mNextTitle.setText(getContext().getString(R.string.eom_up_next, next.getName()));
                    mNextTitle.setVisibility(View.VISIBLE);
                    mPlayNextBtn.setVisibility(View.VISIBLE);
                } else {
                    // GONE rather than INVISIBLE, so the panel gives up the space of the hidden
                    // line and button.
                    mNextTitle.setVisibility(View.GONE);
                    mPlayNextBtn.setVisibility(View.GONE);
                }
                setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Hidden on every click, even when no listener is set.
        setVisibility(View.GONE);
        if (mListener == null) {
            return;
        }
        // A Play next click with no next item held falls back to replay, and the Replay button
        // always replays.
        if (view.getId() == R.id.eom_btn_play_next && mNextVod != null) {
            mListener.play(mNextVod);
        } else {
            mListener.play(null);
        }
    }
}
