/*
 * Base view contract: every view can show and hide a loading indicator.
 */
package com.fentero.cameraplugin.mvp.view;

public interface IView {

    void showLoading();

    void hideLoading();
}
