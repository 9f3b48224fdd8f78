package com.ly.xmsl;

/**
 * 〈填写类描述:编译配置文件〉<br> 
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
