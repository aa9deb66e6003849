// Stand-in for Grails' DirectoryWatcher: a thread that polls the watched folders every sleepTime
// milliseconds and tells its listeners of files with the watched extensions that are new or changed.
package org.codehaus.groovy.grails.compiler

class DirectoryWatcher extends Thread {
    interface FileChangeListener {
        void onChange(File file)

        void onNew(File file)
    }

    long sleepTime = 1000
    boolean active = true
    private final List<FileChangeListener> listeners = []
    private final Map<File, List<String>> directories = [:]
    private final Map<File, Long> lastModified = [:]

    DirectoryWatcher() {
        daemon = true
    }

    void addListener(FileChangeListener listener) { listeners << listener }

    void addWatchDirectory(File dir, String extension) {
        directories.get(dir, []) << extension
        scan(false)
    }

    void run() {
        while (active) {
            sleep(sleepTime)
            scan(true)
        }
    }

    private void scan(boolean notify) {
        directories.each { dir, extensions ->
            dir.listFiles()?.findAll { File f -> f.isFile() && extensions.any { f.name.endsWith(it) } }?.each { File file ->
                Long known = lastModified.put(file, file.lastModified())
                if (notify && known == null) {
                    listeners*.onNew(file)
                } else if (notify && known != file.lastModified()) {
                    listeners*.onChange(file)
                }
            }
        }
    }
}
