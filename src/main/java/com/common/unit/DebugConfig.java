package com.common.unit;

import android.content.Context;
import android.util.Log;

import com.badlogic.utils.LogUtils;

public class DebugConfig extends LogUtils {


    /**
     * All four debugMode flags and enabled become the inverse of the release check, so they are true
     * only outside release mode.
     */
    public static void initFlags(Context context){
        releaseBuild = AppHelper.isReleaseMode(context);
        debugMode4 = debugMode3 = debugMode2 = debugMode1 = enabled = !releaseBuild;
        Log.i("dev02","ALog--mark-->"+releaseBuild);

        logTagged("dev02","TemplateScaleMoveFragment-setData->-XXXXX->333333-XXXXX->444444");
        logTagged("dev02",!releaseBuild?"":"XXXX-XXXx-xxxx->555555");
        logTagged("dev02","TemplateScaleMoveFragment-setData->-XXXXX->333333-XXXXX->444444");
        logTagged("dev02",!releaseBuild?"":"XXXX-XXXx-xxxx->555555");
        logTagged("dev02",!releaseBuild?"":"XXXX-XXXx-xxxx->555555");
        error(!enabled?"200717s-VideoDetailsActiv-setListHeadData-xxxxx->xxxxx":"");
    }




    public static boolean debugMode1=false;//1级开关
    public static boolean debugMode2=false;//2级开关
    public static boolean debugMode3=false;
    public static boolean debugMode4=false;//4级开关


}
