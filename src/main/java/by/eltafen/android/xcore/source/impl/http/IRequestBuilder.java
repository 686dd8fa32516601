/*
 * Declares how an HTTP request is built from a data source request, plus a hook run after creation
 * that can flag cache use.
 */
package by.eltafen.android.xcore.source.impl.http;

import by.eltafen.android.xcore.source.DataSourceRequest;
import by.eltafen.android.xcore.utils.Holder;

import java.io.IOException;

public interface IRequestBuilder {

	public abstract HttpRequest build(DataSourceRequest requestData)
			throws IOException;
	
	public void postCreate(DataSourceRequest requestData, HttpRequest request, Holder<Boolean> isFromCache) throws IOException;

}
