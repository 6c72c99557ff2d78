package com.sytenia.bonedict.patient.app;

import android.app.Application;
import android.content.Context;

import com.android.pc.util.Handler_Inject;

/**
 * 应用入口：保存全局的 Context，启动视图注入。
 */
public class App extends Application {

    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        Handler_Inject.init(this);
    }
}
