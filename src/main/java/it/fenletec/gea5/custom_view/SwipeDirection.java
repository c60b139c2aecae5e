package it.fenletec.gea5.custom_view;

/**
 * Which swipes a {@link DirectionViewPager} lets through. LEFT allows only the swipe that goes
 * back to the page on the left (the finger moves right); RIGHT only the one to the page on the
 * right.
 */
public enum SwipeDirection {
    ALL, LEFT, RIGHT, NONE
}
