package top.common.audio;

/**
 * Marker handed to AudioAdapter.setLoader; it has no members.
 */
public interface AudioLoader {
}
