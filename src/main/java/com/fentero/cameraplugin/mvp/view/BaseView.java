/*
 * View contract adding success and failure callbacks, with no payload, to IView's loading hooks.
 */
package com.fentero.cameraplugin.mvp.view;

public interface BaseView extends IView {

    void onSuccess();

    void onFailure();
}
