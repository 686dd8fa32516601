package by.eltafen.android.xcore;

/**
 * The app services of xcore: objects that the Application hands out by key through
 * getSystemService (AppUtils.get).
 */
public final class XCoreHelper {

    private XCoreHelper() {
    }

    public interface IAppServiceKey {

        String getAppServiceKey();
    }
}
