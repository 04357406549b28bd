/*
 * View contract adding two list-rendering callbacks, for ordinary and local data, to IView's
 * loading hooks.
 */
package com.fentero.cameraplugin.mvp.view;

import java.util.List;

public interface BaseListView<T> extends IView {

    void renderData(List<T> list);

    void renderDataFromLocal(List<T> list);
}
