// Stand-in for the loader of the maker's cross-promotion catalogue (an ad service that can't be had):
// no list is to be had, so loadNames() answers null and the drawer shows no "more apps".
package images.tovideo.apps;

public class AppNameLoader {
    public String[] loadNames() {
        return null;
    }
}
