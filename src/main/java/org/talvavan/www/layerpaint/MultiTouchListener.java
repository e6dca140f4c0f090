/*
 * Classifies a two-finger drag as a pan or a pinch and reports it to an OnGestureListener. The
 * first onMouseMove of a gesture only records both finger positions as the reference; later moves
 * re-guess the state while it is undefined, then report translation or zoom measured against that
 * reference, not against the previous move. onMouseMoveEnd clears the gesture so the next move
 * sets a new reference.
 */
package org.talvavan.www.layerpaint;

public class MultiTouchListener {
    float initialX1, initialY1, initialX2, initialY2;
    State state = State.UNDEFINED;
    boolean notInitialized = true;
    OnGestureListener listener;

    public enum State {
        UNDEFINED, TRANSLATE_UNDEFINED, TRANSLATE_DEFINED, ZOOM_UNDEFINED, ZOOM_DEFINED
    }

    public State getState() {
        return state;
    }

    public void setInitial(float x1, float y1, float x2, float y2) {
        initialX1 = x1;
        initialY1 = y1;

        initialX2 = x2;
        initialY2 = y2;
    }

    /**
     * Offsets are reference minus current. Under 2 px on every axis stays UNDEFINED; over 7 px on
     * one axis for both fingers makes the result DEFINED. Example: reference (0,0) and (100,0),
     * now (-10,0) and (110,0): dx1 = 10, dx2 = -10, same direction fails and opposite succeeds,
     * giving ZOOM_DEFINED.
     */
    public State guessState(float x1, float y1, float x2, float y2) {
        float dx1 = initialX1 - x1;
        float dy1 = initialY1 - y1;
        float dx2 = initialX2 - x2;
        float dy2 = initialY2 - y2;

        if (smallEnough(dx1) && smallEnough(dy1) && smallEnough(dx2) && smallEnough(dy2)) {
            return State.UNDEFINED;
        }
        boolean defined_threshold = oneDirectionIsLargeEnough(dx1, dy1, dx2, dy2);

        // Same direction is tested first, so when one finger has not moved at all both products
        // are zero and the move counts as a translate.
        if (isTheSameDirection(dx1, dy1, dx2, dy2)) {
            return adeaquiteTranslate(defined_threshold);

        }
        if (isOppositeDirection(dx1, dy1, dx2, dy2)) {
            return adeaquiteZoom(defined_threshold);
        }
        // Reached only when the fingers move together on one axis and apart on the other; if both
        // fingers barely moved on one axis, the other axis decides.
        if (smallEnough(dy1) && smallEnough(dy2)) {
            // 拡大縮小のみ
            if (dx1 * dx2 < 0)
                return adeaquiteZoom(defined_threshold);
            // 移動方向のみ
            return adeaquiteTranslate(defined_threshold);
        }
        if (smallEnough(dx1) && smallEnough(dx2)) {
            // 拡大縮小のみ
            if (dy1 * dy2 < 0)
                return adeaquiteZoom(defined_threshold);
            // 移動方向のみ
            return adeaquiteTranslate(defined_threshold);
        }
        return State.UNDEFINED;
    }

    State adeaquiteZoom(boolean defined) {
        if (defined) {
            return State.ZOOM_DEFINED;
        }
        return State.ZOOM_UNDEFINED;
    }

    State adeaquiteTranslate(boolean defined) {
        if (defined) {
            return State.TRANSLATE_DEFINED;
        }
        return State.TRANSLATE_UNDEFINED;
    }

    boolean oneDirectionIsLargeEnough(float dx1, float dy1, float dx2, float dy2) {
        return (largeEnough(dx1) && largeEnough(dx2)) || (largeEnough(dy1) && largeEnough(dy2));
    }

    private boolean smallEnough(float dx) {
        return Math.abs(dx) < 2.0;
    }

    private boolean largeEnough(float dx) {
        return Math.abs(dx) > 7.0;
    }

    public interface OnGestureListener {
        public void onTranslate(double dx, double dy);

        public void onZoom(double scale);
    }

    public MultiTouchListener(OnGestureListener listener) {
        this.listener = listener;
    }

    public void onMouseMove(float x1, float y1, float x2, float y2) {
        if (notInitialized) {
            setUpInitialState(x1, y1, x2, y2);
            return;
        }

        // Any undefined kind is re-guessed on each move, so a tentative translate can still become
        // a zoom; a DEFINED state holds until the gesture ends.
        if (isUndefined()) {
            state = guessState(x1, y1, x2, y2);
        }

        // isTranslate includes plain UNDEFINED, so a move too small to classify is still reported
        // as a translation.
        if (isTranslate()) {
            onMouseMoveAsTranslate(x1, y1, x2, y2);
            return;
        }

        if (isZoom()) {
            onMouseMoveAsZoom(x1, y1, x2, y2);
            return;
        }
    }

    boolean isUndefined() {
        return state == State.UNDEFINED || state == State.TRANSLATE_UNDEFINED
                || state == State.ZOOM_UNDEFINED;
    }

    boolean isZoom() {
        return state == State.ZOOM_DEFINED || state == State.ZOOM_UNDEFINED;
    }

    boolean isTranslate() {
        return state == State.TRANSLATE_DEFINED || state == State.TRANSLATE_UNDEFINED
                || state == State.UNDEFINED;
    }

    /**
     * Scale is current finger distance over reference distance: 100 px apart at start and 150 now
     * gives 1.5. A reference distance of 0.1 px or less reports nothing, avoiding division by near
     * zero.
     */
    void onMouseMoveAsZoom(float x1, float y1, float x2, float y2) {
        double initialDist = Math.sqrt((initialX1 - initialX2) * (initialX1 - initialX2)
                + (initialY1 - initialY2) * (initialY1 - initialY2));
        float dx = x1 - x2;
        float dy = y1 - y2;
        double dist = Math.sqrt(dx * dx + dy * dy);
        if (initialDist <= 0.1) {
            return;
        }
        double scale = dist / initialDist;

        listener.onZoom(scale);
    }

    /**
     * Reports how far the fingers' midpoint has moved from its reference: fingers starting at
     * (0,0) and (100,0), now at (20,10) and (120,10), give (20, 10).
     */
    void onMouseMoveAsTranslate(float x1, float y1, float x2, float y2) {
        double center_initial_x = initialX1 + initialX2;
        double center_initial_y = initialY1 + initialY2;

        double center_new_x = x1 + x2;
        double center_new_y = y1 + y2;
        double dx = center_new_x / 2 - center_initial_x / 2;
        double dy = center_new_y / 2 - center_initial_y / 2;

        listener.onTranslate(dx, dy);
    }

    void setUpInitialState(float x1, float y1, float x2, float y2) {
        state = State.UNDEFINED;
        setInitial(x1, y1, x2, y2);
        notInitialized = false;
    }

    public void onMouseMoveEnd() {
        notInitialized = true;
    }

    public boolean isActive() {
        return !notInitialized;
    }

    boolean isOppositeDirection(float dx1, float dy1, float dx2, float dy2) {
        return (dx1 * dx2 <= 0) && (dy1 * dy2 <= 0);
    }

    boolean isTheSameDirection(float dx1, float dy1, float dx2, float dy2) {
        return (dx1 * dx2 >= 0) && (dy1 * dy2 >= 0);
    }
}
