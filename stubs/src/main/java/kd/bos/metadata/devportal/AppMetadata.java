// Stand-in for the host platform: the metadata of an app.
package kd.bos.metadata.devportal;

public class AppMetadata {
    private final java.util.List<kd.bos.entity.devportal.AppMenuElement> appMenus = new java.util.ArrayList<>();

    /** The app's menus. */
    public java.util.List<kd.bos.entity.devportal.AppMenuElement> getAppMenus() {
        return appMenus;
    }
}
