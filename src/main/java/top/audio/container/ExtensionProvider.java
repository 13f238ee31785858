package top.audio.container;

public interface ExtensionProvider {
    /** Lower case extensions without the leading dot. */
    String[] getExtensions();
}
