package images.tovideo.apps;

/**
 * The "more apps" list of the drawer: own package name and the loaded "package,label" entries.
 */
public class AppName {
    public static String PACKAGE_NAME;
    public static String[] APP_ENTRIES;
}
