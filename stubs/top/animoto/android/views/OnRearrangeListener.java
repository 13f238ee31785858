// Stand-in for animoto's DraggableGridView listener (top.animoto.android.views; not served): told when a drag
// has moved the child at oldIndex to newIndex.
package top.animoto.android.views;

public interface OnRearrangeListener {
    void onRearrange(int oldIndex, int newIndex);
}
