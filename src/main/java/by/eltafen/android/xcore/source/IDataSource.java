package by.eltafen.android.xcore.source;

import by.eltafen.android.xcore.XCoreHelper;

/**
 * Reads the data of a request, for a processor to turn into the app's own.
 */
public interface IDataSource<T> extends XCoreHelper.IAppServiceKey {

    T getResult(DataSourceRequest request) throws Exception;
}
