/*
 * Application for the extension process. onCreate initializes CmUtils, NtUserDefaults and then
 * CmTaskManager, which gets this app's low-memory manager. Implementing ICmApplication lets those
 * shared components ask for debug state, tablet size and the low-memory manager. onLowMemory
 * passes the system callback on to every registered listener.
 */
package com.zenvitec.extensionkit.googledrive;

import android.app.Application;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmAppLowMemory;
import com.zenvitec.cm.ICmApplication;
import com.zenvitec.cm.ICmUIProvider;
import com.zenvitec.extensionkit.BuildConfig;
import com.zenvitec.extensionkit.R;
import com.zenvitec.nt.NtUserDefaults;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Google Driveインポート用のapplication実装クラス
 *
 */
public class GoogleDriveImportApplication extends Application implements ICmApplication {

    /**
     * アプリケーション名
     *
     * @return アプリケーション名
     */
    static public final int getAppName() {
        return R.string.app_name;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // CmUtils and NtUserDefaults are set up before CmTaskManager. The low-memory manager
        // passed to it already exists, because field initializers run before onCreate.
        CmUtils.initialize(this, this.getApplicationContext());
        NtUserDefaults.initialize(this);

        // application内でCmTaskManagerを初期化する
        CmTaskManager.initialize(null, this.getLowMemoryManager());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

	// low memory
    //

    @Nonnull
    private final ICmAppLowMemory m_lowMemManager = new ICmAppLowMemory(){
        @Nonnull
        private List<ICmAppLowMemory.ILowMemoryListener> m_listeners = new ArrayList<ICmAppLowMemory.ILowMemoryListener>();

        public void addLowMemoryEventListener(ILowMemoryListener listener) {
            m_listeners.add(listener);
        }

        public void removeLowMemoryEventListener(ILowMemoryListener listener) {
            m_listeners.remove(listener);
        }

        public void onApplicationLowMemory() {
            for (ICmAppLowMemory.ILowMemoryListener l : m_listeners) {
                l.didReceiveMemoryWarning();
            }
        }
    };

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        m_lowMemManager.onApplicationLowMemory();
    }

    //
    // ICmApplication

    @Override
    public boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    @Override
    public boolean isTabletSize() {
        // Always reports phone size; getUIProvider below supplies no UI provider (null).
        return false;
    }

    @Override
    public ICmAppLowMemory getLowMemoryManager() {
        return m_lowMemManager;
    }

    @Override
    public ICmUIProvider getUIProvider() {
        return null;
    }
}
