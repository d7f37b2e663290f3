package com.common.unit;

import android.content.Context;
import android.util.Log;

import com.badlogic.utils.LogUtils;

public class DebugConfig extends LogUtils {


    /**
     * All four debugMode flags and l become the inverse of the release check, so they are true
     * only outside release mode.
     */
    public static void initFlags(Context context){
        cbg = AppHelper.isReleaseMode(context);
        debugMode4 = debugMode3 = debugMode2 = debugMode1 = l = !cbg;
        Log.i("dev02","ALog--mark-->"+cbg);

        L("dev02","TemplateScaleMoveFragment-setData->-XXXXX->333333-XXXXX->444444");
        L("dev02",!cbg?"":"XXXX-XXXx-xxxx->555555");
        L("dev02","TemplateScaleMoveFragment-setData->-XXXXX->333333-XXXXX->444444");
        L("dev02",!cbg?"":"XXXX-XXXx-xxxx->555555");
        L("dev02",!cbg?"":"XXXX-XXXx-xxxx->555555");
        fE(!l?"200717s-VideoDetailsActiv-setListHeadData-xxxxx->xxxxx":"");
    }




    public static boolean debugMode1=false;//1级开关
    public static boolean debugMode2=false;//2级开关
    public static boolean debugMode3=false;
    public static boolean debugMode4=false;//4级开关


}
