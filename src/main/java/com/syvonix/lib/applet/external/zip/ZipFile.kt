/*
 * Both overloads filter zip4j's list of file headers and extract them one header at a time. When
 * entryNames is null, extractFile falls back to zip4j's own three-argument call, and extractAll
 * keeps every header that is not excluded.
 */
package com.syvonix.lib.applet.external.zip

/**
 * zip4j's ZipFile with the two overloads that UnzipTasks calls. [entryNames], when given, limits
 * both to the entries it names.
 */
class ZipFile(path: String) : net.lingala.zip4j.ZipFile(path) {

    /**
     * Extracts [fileName] (one entry, or a folder with what it holds) into [destinationPath],
     * renamed to [newFileName].
     */
    fun extractFile(fileName: String, destinationPath: String, newFileName: String?, entryNames: List<String>?) {
        if (entryNames == null) {
            extractFile(fileName, destinationPath, newFileName)
            return
        }
        // Matching is by plain string prefix, so a fileName of "img" also takes "img2/a.png", and
        // each entry must also appear exactly in entryNames. Each kept entry is renamed by
        // swapping the prefix for newFileName. Example: fileName "a/", newFileName "b/" and entry
        // "a/x.js" give "b/x.js". With newFileName null, names are kept.
        fileHeaders.filter { it.fileName.startsWith(fileName) && it.fileName in entryNames }.forEach {
            extractFile(it, destinationPath, newFileName?.plus(it.fileName.removePrefix(fileName)))
        }
    }

    /**
     * Extracts every entry into [destinationPath] except those under one of [excludedPaths].
     */
    fun extractAll(destinationPath: String, excludedPaths: List<String>?, entryNames: List<String>?) {
        // An empty entryNames list extracts nothing, while a null one extracts everything that is
        // not excluded.
        fileHeaders.filter { header ->
            excludedPaths.orEmpty().none { header.fileName.startsWith(it) } &&
                (entryNames == null || header.fileName in entryNames)
        }.forEach { extractFile(it, destinationPath) }
    }
}
