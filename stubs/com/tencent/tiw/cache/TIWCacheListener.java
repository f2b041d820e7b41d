/* Stand-in for the TIW courseware cache's listener. */
package com.tencent.tiw.cache;

public interface TIWCacheListener {
    void onTIWCacheCoursewareDownloaded(String courseware, int errorCode, String errorMsg);

    void onTIWCacheFileDownloaded(String fileType, int errorCode, String errorMsg);

    void onTIWCacheUpdateResourceCompleted(int force);
}
