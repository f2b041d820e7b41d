// Stand-in for the Baijiayun download SDK (not served). There is no video server here: a download
// copies the file the host put in the source folder (setSourceFolder), named video_<videoId> or
// playback_<roomId>_<sessionId> (with an optional .signal beside it), into the target folder.
// Each task's record lies beside its file as <key>.task, which loadDownloadInfo reads back.
package com.baijiayun.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baijiayun.download.constant.DownloadType;
import com.baijiayun.network.HttpException;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Single;

public class DownloadManager {
    private static DownloadManager instance;
    private static String sourceFolder;

    final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, DownloadTask> tasks = new LinkedHashMap<>();
    private String targetFolder;

    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /** Where the stand-in finds the files it "downloads". */
    public static void setSourceFolder(String folder) {
        sourceFolder = folder;
    }

    public String getTargetFolder() {
        return targetFolder;
    }

    public void setTargetFolder(String targetFolder) {
        this.targetFolder = targetFolder;
        new File(targetFolder).mkdirs();
    }

    /** Reads the records of the tasks in the target folder that are not known yet. */
    public synchronized void loadDownloadInfo() {
        File[] records = new File(targetFolder).listFiles((dir, name) -> name.endsWith(".task"));
        for (File record : records == null ? new File[0] : records) {
            String key = record.getName().substring(0, record.getName().length() - 5);
            DownloadTask task = tasks.containsKey(key) ? null : DownloadTask.read(this, record);
            if (task != null) {
                tasks.put(key, task);
            }
        }
    }

    public synchronized List<DownloadTask> getAllTasks() {
        return new ArrayList<>(tasks.values());
    }

    public synchronized DownloadTask getTaskByVideoId(long videoId) {
        for (DownloadTask task : tasks.values()) {
            if (task.getDownloadType() == DownloadType.VIDEO && task.getVideoDownloadInfo().videoId == videoId) {
                return task;
            }
        }
        return null;
    }

    public synchronized DownloadTask getTaskByRoom(long roomId, long sessionId) {
        for (DownloadTask task : tasks.values()) {
            DownloadModel model = task.getVideoDownloadInfo();
            if (task.getDownloadType() == DownloadType.PLAYBACK && model.roomId == roomId && model.sessionId == sessionId) {
                return task;
            }
        }
        return null;
    }

    public Single<DownloadTask> newVideoDownloadTask(String key, long videoId, String token, String extraInfo) {
        DownloadModel model = new DownloadModel();
        model.videoId = videoId;
        return newTask(key, DownloadType.VIDEO, model, "video_" + videoId);
    }

    public Single<DownloadTask> newPlaybackDownloadTask(String key, long roomId, long sessionId, String token, String extraInfo) {
        DownloadModel model = new DownloadModel();
        model.roomId = roomId;
        model.sessionId = sessionId;
        return newTask(key, DownloadType.PLAYBACK, model, "playback_" + roomId + "_" + sessionId);
    }

    /** Fails as a server would when it has no such file; a known key gives its existing task. */
    private Single<DownloadTask> newTask(String key, DownloadType type, DownloadModel model, String name) {
        return Single.fromCallable(() -> {
            File source = new File(String.valueOf(sourceFolder), name);
            if (!source.isFile()) {
                throw new HttpException("no such file on the server: " + name);
            }
            synchronized (this) {
                DownloadTask task = tasks.get(key);
                if (task == null) {
                    model.targetFolder = targetFolder;
                    model.targetName = key;
                    task = new DownloadTask(this, key, type, model, source);
                    tasks.put(key, task);
                    task.save();
                }
                return task;
            }
        });
    }

    synchronized void remove(DownloadTask task) {
        tasks.values().remove(task);
    }
}
