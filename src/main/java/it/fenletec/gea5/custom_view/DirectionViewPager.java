package it.fenletec.gea5.custom_view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * SwipeViewPager whose gate is a fixed {@link SwipeDirection} instead of a listener: a finished
 * swipe towards a direction that is not allowed is cancelled and the pager stays on its page.
 * Every swipe is allowed until setAllowedSwipeDirection is called.
 */
public class DirectionViewPager extends SwipeViewPager {

    private SwipeDirection allowedDirection = SwipeDirection.ALL;

    public DirectionViewPager(Context context) {
        super(context);
        init();
    }

    public DirectionViewPager(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    private void init() {
        setOnSwipeOutListener(new OnSwipeOutListener() {
            @Override
            public boolean onSwipeOutLeft() {
                return allowedDirection == SwipeDirection.ALL || allowedDirection == SwipeDirection.LEFT;
            }

            @Override
            public boolean onSwipeOutRight() {
                return allowedDirection == SwipeDirection.ALL || allowedDirection == SwipeDirection.RIGHT;
            }
        });
    }

    public void setAllowedSwipeDirection(SwipeDirection direction) {
        this.allowedDirection = direction;
    }
}
