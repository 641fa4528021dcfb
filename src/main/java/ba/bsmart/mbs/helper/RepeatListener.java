/*
 * Repeats a click while a view is held down, on the main looper. onTouch starts a chain of delayed
 * posts of handlerRunnable on ACTION_DOWN, and each run posts the next one before calling
 * clickListener on the view saved in touchedView.
 */
package ba.bsmart.mbs.helper;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that calls clickListener on the press, again after initialInterval ms and then
 * every normalInterval ms while the finger stays; lifting or cancelling stops it and calls
 * releaseListener, when there is one.
 */
public class RepeatListener implements View.OnTouchListener {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int initialInterval;
    private final int normalInterval;
    private final View.OnClickListener clickListener;
    private final View.OnClickListener releaseListener;
    private View touchedView;

    private final Runnable handlerRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposting before the click keeps the steps normalInterval apart from start to start,
            // e.g. with 400 and 100 the clicks fall at 0, 400, 500, 600 ms.
            handler.postDelayed(this, normalInterval);
            clickListener.onClick(touchedView);
        }
    };

    public RepeatListener(int initialInterval, int normalInterval, View.OnClickListener clickListener) {
        this(initialInterval, normalInterval, clickListener, null);
    }

    public RepeatListener(int initialInterval, int normalInterval, View.OnClickListener clickListener,
                          View.OnClickListener releaseListener) {
        this.initialInterval = initialInterval;
        this.normalInterval = normalInterval;
        this.clickListener = clickListener;
        this.releaseListener = releaseListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Clears any chain still running, so a second DOWN cannot start two chains.
                handler.removeCallbacks(handlerRunnable);
                touchedView = view;
                handler.postDelayed(handlerRunnable, initialInterval);
                clickListener.onClick(view);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Removed before touchedView is cleared, so the runnable never clicks with a null
                // view.
                handler.removeCallbacks(handlerRunnable);
                touchedView = null;
                if (releaseListener != null) {
                    releaseListener.onClick(view);
                }
                break;
        }
        // Returning true consumes every event, so the view's own click and long-press handling
        // does not run.
        return true;
    }
}
