package com.garvalio.fm_baidu_map;

public final class R {

    private R() {}
}
