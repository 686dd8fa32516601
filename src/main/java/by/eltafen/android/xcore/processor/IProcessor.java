package by.eltafen.android.xcore.processor;

import android.content.Context;

import by.eltafen.android.xcore.XCoreHelper;
import by.eltafen.android.xcore.source.DataSourceRequest;
import by.eltafen.android.xcore.source.IDataSource;

/**
 * Turns what a data source read into the app's model (execute), then stores that model (cache).
 */
public interface IProcessor<Result, DataSourceResult> extends XCoreHelper.IAppServiceKey {

    Result execute(DataSourceRequest dataSourceRequest, IDataSource<DataSourceResult> dataSource, DataSourceResult response) throws Exception;

    void cache(Context context, DataSourceRequest dataSourceRequest, Result model) throws Exception;
}
