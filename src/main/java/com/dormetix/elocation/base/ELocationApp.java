/*
 * Application entry point that turns on debug logging, keeps the process instance for static
 * context access, and initialises LitePal and the crash handler. It then checks the device model
 * against a fixed list. The result is stored in the static isSupportedModel flag, which starts
 * true and is cleared only when Build.MODEL matches no entry.
 */
package com.dormetix.elocation.base;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.dormetix.elocation.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

/**
 * 描述：全局Application
 */
public class ELocationApp extends Application {

    private static ELocationApp instance;

    public static boolean isSupportedModel = true;

    private static List<String> supportModels;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("ELocationApp", "onCreate: ");
        Logger.level = Log.DEBUG;
        // This must be set before getGlobalContext is used, because calling it earlier
        // dereferences a null instance.
        instance = this;
        LitePal.initialize(this);
        CrashHandler.getInstance().init(this);
        addSupportModel();
        if(!isSupportModel(Build.MODEL)){
            isSupportedModel = false;
        }
    }

    public static Context getGlobalContext() {
        return instance.getApplicationContext();
    }


    /**
     * The match is exact and case-sensitive, so a model that differs only in letter case needs its
     * own entry, as several here have. A null argument throws, and addSupportModel must have
     * filled the list first.
     */
    public boolean isSupportModel(String val){
        for(String item:supportModels){
            if(val.equals(item)){
                return true;
            }
        }
        return false;
    }

    private void addSupportModel(){
        supportModels = new ArrayList<>();
        supportModels.add("PUXING G21");
        supportModels.add("RX03");
        supportModels.add("Puxing G21");
        supportModels.add("LEX C10PLUS");
        supportModels.add("len6737t_36_m0");
        supportModels.add("X3");
        supportModels.add("echat e300");
        supportModels.add("F100_BASE");
        supportModels.add("ZX");
        supportModels.add("Echat e300");
        supportModels.add("PB_318");
        supportModels.add("RG730");
        supportModels.add("PNC 370");
    }
}
