/*
 * Application class that publishes itself and a WeChat API client as process-wide values through
 * the static Companion. Both values sit behind Kotlin not-null delegates, so reading either before
 * onCreate has set it throws IllegalStateException. onCreate skips all setup in LeakCanary's
 * analyzer process; otherwise it stores the instance, creates the API client from it, then
 * installs LeakCanary, initialises the utility library and sets its log directory.
 */
package com.garbevan.base;

import android.app.Application;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;
import com.garbevan.SysConfig;
import com.squareup.leakcanary.LeakCanary;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

public final class BaseApp extends Application {

    public static final class Companion {

        private Companion() {

        }

        // Property descriptors handed to the not-null delegates.
        static final KProperty[] propertyDelegates = {
                Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(Companion.class), "instance", "getInstance()Lcom/garbevan/base/BaseApp;")),
                Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(Companion.class), "weChatApi", "getWeChatApi()Lcom/tencent/mm/opensdk/openapi/IWXAPI;"))
        };

        /**
         * propertyDelegates index 0 describes instance and index 1 weChatApi; each accessor passes
         * the matching descriptor to its delegate.
         */
        public BaseApp getInstance() {
            return (BaseApp) instanceDelegate.getValue(this, propertyDelegates[0]);
        }

        public void setInstance(BaseApp argVal) {
            instanceDelegate.setValue(this, propertyDelegates[0], argVal);
        }

        public IWXAPI getWeChatApi() {
            return (IWXAPI) weChatApiDelegate.getValue(this, propertyDelegates[1]);
        }

        public void setWeChatApi(IWXAPI argVal) {
            weChatApiDelegate.setValue(this, propertyDelegates[1], argVal);
        }

    }

    public static final Companion Companion = new Companion();

    /**
     * Delegates.notNull throws IllegalStateException on a read before the first write.
     */
    private static final ReadWriteProperty instanceDelegate = Delegates.INSTANCE.notNull();

    private static final ReadWriteProperty weChatApiDelegate = Delegates.INSTANCE.notNull();

    @Override
    public void onCreate() {
        super.onCreate();
        // In that process neither Companion value is ever set.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }

        Companion.setInstance(this);
        // Must follow setInstance because it reads getInstance; the third argument enables the
        // SDK's signature check.
        IWXAPI weChatApi = WXAPIFactory.createWXAPI(Companion.getInstance(), SysConfig.Companion.getD_APIID_WECHAT(), true);
        Companion.setWeChatApi(weChatApi);
        LeakCanary.install(this);
        Utils.init(this);

        // Log files go to the log folder of the app's external files directory.
        LogUtils.getConfig().setDir(getExternalFilesDir("log"));
    }

}
