/*
 * Static logging facade with info, warning, error and debug levels, each taking a tag and a
 * message.
 */
package com.prireto.ruidengdps;

// All log calls are no-ops.
public class Logger
{

    public static void logInfo(String tag,String msg)
    {
    }

    public static void logWarning(String tag,String msg)
    {
    }

    public static void logError(String tag,String msg)
    {
    }

    public static void logDebug(String tag,String msg)
    {
    }

}
