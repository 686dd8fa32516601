/*
 * Callback that receives the result of a finished step, such as the measured view from
 * UiUtil.waitViewHeight.
 */
package by.eltafen.android.xcore.callable;

public interface ISuccess<T> {

    void success(T entity);
}
