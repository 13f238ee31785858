package top.audio.container;

/**
 * Base of the audio container formats; each one hands out its file extensions through create().
 */
public class ContainerFormat {
}
