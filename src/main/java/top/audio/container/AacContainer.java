/*
 * Supplies the extensions "aac" and "m4a" through a factory that returns a fresh local
 * ExtensionProvider on each call, and holds two public tables of integer brand codes.
 */
package top.audio.container;

public class AacContainer extends ContainerFormat {

    public static final int[] mp4Brands = {1684631142, 1751411826, 1835296868, 1835297121, 1835626086,
            1836019574, 1836476516, 1936549988, 1937007212, 1937011556, 1937011578, 1937011827, 1953196132,
            1953653099};

    /**
     * Each of these seven values also appears in mp4Brands.
     */
    public static final int[] m4aBrands = {1684631142, 1751411826, 1835296868, 1836476516, 1936549988,
            1953196132, 1937011556};

    public static ExtensionProvider create() {

        class AacExtensions implements ExtensionProvider {
            @Override
            public String[] getExtensions() {
                return new String[]{ "aac", "m4a" };
            }
        }
        return new AacExtensions();
    }
}
