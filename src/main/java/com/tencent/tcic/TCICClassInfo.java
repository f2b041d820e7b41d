/*
 * Plain holder for one classroom session's settings, kept in public mutable fields; every field
 * starts as an empty string, zero or false, so reading one before it is set never yields null.
 */
package com.tencent.tcic;

public final class TCICClassInfo implements Cloneable {
    public String title = "";
    public String classId = "";
    public String schoolId = "";
    public String token = "";
    public String htmlUrl = "";
    public String env = "";
    public String deviceType = "";
    public String userId = "";
    public String coreVersion = "";
    public int coreType = 0;
    public String coreEnv = "";
    public long startTime = 0;
    public int status = 0;
    public boolean background = false;
    public String renderFunc = "";
    public String renderCallbackName = "";
    public String cacheFunc = "";
    public long duration = 0;
    public int retryCount = 0;
}
