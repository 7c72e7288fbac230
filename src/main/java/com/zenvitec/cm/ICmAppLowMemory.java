/*
 * Lets listeners register for low-memory warnings, which onApplicationLowMemory relays to them.
 */
package com.zenvitec.cm;

/**
 * メモリ不足通知の管理
 */
public interface ICmAppLowMemory {

    interface ILowMemoryListener {
        void didReceiveMemoryWarning();
    }

    void addLowMemoryEventListener(ILowMemoryListener listener);

    void onApplicationLowMemory();
}
