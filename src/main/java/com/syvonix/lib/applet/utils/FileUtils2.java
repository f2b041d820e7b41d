/*
 * Returns a file's byte count as reported by available() on a freshly opened stream; a missing
 * file logs a warning and returns 0.
 */
package com.syvonix.lib.applet.utils;

import com.syvonix.lib.applet.modules.log.FLog;

import java.io.File;
import java.io.FileInputStream;

import lombok.SneakyThrows;

public class FileUtils2 {

    /**
     * 获取文件的大小
     */
    @SneakyThrows
    public static long getFileSize(File file) {
        long size = 0;
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file)) {
                size = fis.available();
            }
        } else {
            FLog.w("获取文件大小", "文件不存在");
        }
        return size;
    }
}
