/*
 * Declares one callback that handles an HTTP request's status, given the data source, an error
 * request and a holder for the cache flag.
 */
package by.eltafen.android.xcore.source.impl.http;

import by.eltafen.android.xcore.source.DataSourceRequest;
import by.eltafen.android.xcore.utils.Holder;

import java.io.IOException;

public interface IResponseHandler {

	public void statusHandle(HttpDataSource dataSource, final DataSourceRequest request,
							 final HttpRequest httpRequest,
							 final HttpRequest errorRequest,
							 Holder<Boolean> isFromCache) throws IOException;

}
