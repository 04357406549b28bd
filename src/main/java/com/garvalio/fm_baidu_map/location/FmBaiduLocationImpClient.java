/*
 * Abstract base for a location client: subclasses supply start, stop and the started state, while
 * dispose hands cleanup to the shared FmToolsBase object.
 */
package com.garvalio.fm_baidu_map.location;

import com.garvalio.fm_baidu_map.FmToolsBase;

@SuppressWarnings("unchecked")
public abstract class FmBaiduLocationImpClient {

    String _name;
    FmToolsBase _ftb;

    @SuppressWarnings("rawtypes")
    FmBaiduLocationImpClient(FmToolsBase ftb) {
        _ftb = ftb;
    }

    public abstract boolean isStarted();

    public abstract void stop();

    public abstract void start();

    public void dispose() {
        _ftb.dispose();
    }
}
