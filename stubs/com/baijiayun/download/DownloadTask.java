// Stand-in for the Baijiayun download SDK (not served): copies its source file into the target
// folder one chunk per main-looper turn, telling its listener of each step; see DownloadManager.
package com.baijiayun.download;

import com.baijiayun.download.constant.DownloadType;
import com.baijiayun.download.constant.TaskStatus;
import com.baijiayun.network.HttpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DownloadTask implements Serializable {
    private static final int CHUNK = 64 * 1024;

    private transient DownloadManager manager;
    private transient DownloadListener listener;
    private final String key;
    private final DownloadType type;
    private final DownloadModel video;
    private DownloadModel signal;
    private final File source;
    private TaskStatus status = TaskStatus.New;
    private long downloadedLength;
    private long totalLength;

    DownloadTask(DownloadManager manager, String key, DownloadType type, DownloadModel video, File source) {
        this.manager = manager;
        this.key = key;
        this.type = type;
        this.video = video;
        this.source = source;
        this.totalLength = source.length();
    }

    static DownloadTask read(DownloadManager manager, File record) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(record))) {
            DownloadTask task = (DownloadTask) in.readObject();
            task.manager = manager;
            task.downloadedLength = task.video.getFile().length();
            if (task.status == TaskStatus.Downloading) {
                task.status = TaskStatus.Pause;
            }
            return task;
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(video.targetFolder, key + ".task")))) {
            out.writeObject(this);
        } catch (IOException ignored) {
            // the task still runs; it is only not remembered
        }
    }

    public void setDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (status == TaskStatus.Downloading || status == TaskStatus.Finish) {
            return;
        }
        status = TaskStatus.Downloading;
        save();
        manager.handler.post(() -> {
            if (status == TaskStatus.Downloading && listener != null) {
                listener.onStarted(this);
            }
            step();
        });
    }

    private void step() {
        if (status != TaskStatus.Downloading) {
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(source, "r");
             FileOutputStream out = new FileOutputStream(video.getFile(), downloadedLength > 0)) {
            totalLength = in.length();
            in.seek(downloadedLength);
            byte[] buffer = new byte[CHUNK];
            int read = in.read(buffer);
            if (read > 0) {
                out.write(buffer, 0, read);
                downloadedLength += read;
            }
            if (downloadedLength >= totalLength) {
                copySignal();
            }
        } catch (IOException e) {
            status = TaskStatus.Error;
            save();
            if (listener != null) {
                listener.onError(this, new HttpException(e.getMessage()));
            }
            return;
        }
        if (listener != null) {
            listener.onProgress(this);
        }
        if (downloadedLength < totalLength) {
            manager.handler.post(this::step);
            return;
        }
        status = TaskStatus.Finish;
        save();
        if (listener != null) {
            listener.onFinish(this);
        }
    }

    /** A playback's signal file comes with it when the server has one. */
    private void copySignal() throws IOException {
        File signalSource = new File(source.getPath() + ".signal");
        if (type == DownloadType.PLAYBACK && signalSource.isFile()) {
            signal = new DownloadModel();
            signal.roomId = video.roomId;
            signal.sessionId = video.sessionId;
            signal.targetFolder = video.targetFolder;
            signal.targetName = key + ".signal";
            Files.copy(signalSource.toPath(), signal.getFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public void pause() {
        if (status != TaskStatus.Downloading) {
            return;
        }
        status = TaskStatus.Pause;
        save();
        if (listener != null) {
            listener.onPaused(this);
        }
    }

    /** Stops the task and removes its files and its record. */
    public void deleteFiles() {
        status = TaskStatus.New;
        video.getFile().delete();
        if (signal != null) {
            signal.getFile().delete();
        }
        new File(video.targetFolder, key + ".task").delete();
        downloadedLength = 0;
        manager.remove(this);
        if (listener != null) {
            listener.onDeleted(this);
        }
    }

    public DownloadType getDownloadType() {
        return type;
    }

    public DownloadModel getVideoDownloadInfo() {
        return video;
    }

    public DownloadModel getSignalDownloadInfo() {
        return signal;
    }

    public TaskStatus getTaskStatus() {
        return status;
    }

    public long getDownloadedLength() {
        return downloadedLength;
    }

    public long getTotalLength() {
        return totalLength;
    }
}
