/*
 * A ViewPager that asks a listener before letting a horizontal swipe complete. The starting X of
 * each gesture is recorded in onInterceptTouchEvent, which sees ACTION_DOWN before any child can
 * take it. On ACTION_UP, onTouchEvent compares the release X with that start. If the matching
 * listener method returns false, it rewrites the event to ACTION_CANCEL before ViewPager handles
 * it.
 */
package it.fenletec.gea5.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SwipeViewPager extends ViewPager {

    public SwipeViewPager(Context context) {
        super(context);
        mCtx = context;
    }

    public SwipeViewPager(Context context, AttributeSet attr) {
        super(context, attr);
        mCtx = context;
    }

    private Context mCtx;
    OnSwipeOutListener mOnSwipeOutListener;
    float mStartDragX;
    float x = 0;

    public void setOnSwipeOutListener(OnSwipeOutListener listener) {
        mOnSwipeOutListener = listener;
    }

    /**
     * With no listener set, both directions are allowed.
     */
    private boolean onSwipeOutLeft() {
        if (mOnSwipeOutListener != null)
            return mOnSwipeOutListener.onSwipeOutLeft();
        return  true;
    }

    private boolean onSwipeOutRight() {
        if (mOnSwipeOutListener != null)
            return mOnSwipeOutListener.onSwipeOutRight();
        return  true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Stored here for every gesture, because the ACTION_DOWN branch in onTouchEvent
                // does nothing.
                mStartDragX = event.getX();

                break;

            case MotionEvent.ACTION_MOVE:
                break;
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        float curX = event.getX();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                break;
            }

            // A release to the right of the start calls onSwipeOutLeft, e.g. down at 120 and up at
            // 300. Down at 300 and up at 120 calls onSwipeOutRight, and equal X calls neither.
            case MotionEvent.ACTION_UP: {
                // Cancel the gesture when the listener refuses the swipe
                if (curX > mStartDragX) {
                    Log.d("LOG_PAGER_READINGS", "swipe left");
                    if (!onSwipeOutLeft()) {
                        // ViewPager then treats the release as a cancelled drag and settles on the
                        // current page instead of moving.
                        event.setAction(MotionEvent.ACTION_CANCEL);
                    }
                } else if (curX < mStartDragX) {
                    Log.d("LOG_PAGER_READINGS", "swipe right");
                    if (!onSwipeOutRight()) {
                        event.setAction(MotionEvent.ACTION_CANCEL);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Move events are passed on to ViewPager.onTouchEvent.
                break;
            }
        }

        return super.onTouchEvent(event);
    }


    public interface OnSwipeOutListener {
        boolean onSwipeOutLeft();
        boolean onSwipeOutRight();

    }
}
