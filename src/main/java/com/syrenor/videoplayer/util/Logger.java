/*
 * Writes error-level log lines only while debugEnabled is true. Each line begins with the process
 * id and the method and line of the code that called logError, followed by the arguments. logError
 * calls buildMessage, which calls getProcessId.
 */
package com.syrenor.videoplayer.util;

import android.util.Log;

public class Logger {
    public static boolean debugEnabled = false;
    private static int cachedPid = 0;

    public static void logError(String tag, Object... o) {
        if (debugEnabled) {
            Log.e(tag, buildMessage(tag, o));
        }
    }

    private static String buildMessage(String tag, Object[] o) {
        int mylineNumber = -1;
        String myMethodName = "unknown";
        StackTraceElement[] myElements = new Throwable().getStackTrace();
        // Stack index 0 is buildMessage and index 1 is logError, so index 2 is the caller. If the
        // stack is shorter, the values stay "unknown" and -1.
        if(myElements.length>2){
            myMethodName = myElements[2].getMethodName();
            mylineNumber = myElements[2].getLineNumber();
        }
        StringBuffer msgBuffer = new StringBuffer();
        msgBuffer.append(" (");
        msgBuffer.append(getProcessId());
        msgBuffer.append(") [");
        msgBuffer.append(myMethodName);
        msgBuffer.append(':');
        msgBuffer.append(mylineNumber);
        msgBuffer.append(']');
        // Each argument is preceded by a space, and null is written as "null". For example,
        // logError("T", "a", null, 5) called from onClick gives " (<pid>) [onClick:<line>] a null
        // 5".
        for(Object one : o){
            msgBuffer.append(" ");
            if(one!=null){
                msgBuffer.append(one);
            }else{
                msgBuffer.append("null");
            }
        }
        return msgBuffer.toString();
    }

    private static int getProcessId() {
        // The process id is read once and reused while it stays positive.
        if(cachedPid<=0){
            cachedPid = android.os.Process.myPid();
        }
        return cachedPid;
    }
}
