/*
 * Host application's debug and tablet flags and its memory and UI providers.
 */
package com.zenvitec.cm;

/**
 * 共通処理が参照するアプリケーション
 */
public interface ICmApplication {

    boolean isDebug();

    boolean isTabletSize();

    ICmAppLowMemory getLowMemoryManager();

    ICmUIProvider getUIProvider();
}
