/*
 * Gives a factory that returns a new ExtensionProvider on each call, whose single extension is
 * "wav".
 */
package top.audio.container;

public class WavContainer extends ContainerFormat {

    public static ExtensionProvider create() {

        class WavExtensions implements ExtensionProvider {
            @Override
            public String[] getExtensions() {
                return new String[]{"wav"};
            }
        }
        return new WavExtensions();
    }
}
