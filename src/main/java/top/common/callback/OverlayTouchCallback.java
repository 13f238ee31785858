package top.common.callback;

/** What a photo row reports to its screen: action 0 asks to edit the photo at that position. */
public interface OverlayTouchCallback {
    void onItemAction(int position, int action);
}
