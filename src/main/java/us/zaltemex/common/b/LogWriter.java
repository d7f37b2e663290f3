/*
 * Asynchronous file logger. write stamps each record with the current time and puts it on an
 * unbounded queue, starting a single background thread on first use. That thread formats each
 * record and appends it to a file under logDir. The sink opens its file lazily on the first
 * record, after deleting expired files in logDir. The file name comes from FileNameFormatter and
 * the line layout from LogFormatter. The worker and the sink are inner classes that reach back
 * through their owner field to writeRecord and logDir.
 */
package us.zaltemex.common.b;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class LogWriter {
    private volatile LogQueueWorker worker;
    private FileNameFormatter nameFormatter;
    private LogFormatter formatter;
    private LogFileCleaner cleaner;
    private LogFileSink sink;
    private String logDir;

    /**
     * Files in logDir older than maxAgeMillis are deleted when a new file is opened.
     */
    public LogWriter(String logDir, long maxAgeMillis) {
        this.logDir = logDir;
        this.nameFormatter = new FileNameFormatter();
        this.formatter = new LogFormatter();
        this.cleaner = new LogFileCleaner(maxAgeMillis);
        this.sink = new LogFileSink();
        this.sink.owner = this;
        this.worker = new LogQueueWorker();
        this.worker.owner = this;
        this.worker.queue = new LinkedBlockingQueue<>();
    }

    public void write(int level, String tag, String msg) {
        // The time is taken here, on the caller's thread, so a line shows when it was logged
        // rather than when the worker reached it.
        long timeMillis = System.currentTimeMillis();
        // isStarted and start both lock the worker, and start checks the flag again, so two
        // callers racing here still start only one thread.
        if (!worker.isStarted()) {
            worker.start();
        }
        worker.enqueue(new LogRecord(timeMillis, level, tag, msg));
    }

    /**
     * Called only from the worker thread. Once a file name is set, later records skip the opening
     * block and go straight to the open writer.
     */
    private void writeRecord(long timeMillis, int level, String tag, String msg) {
        // Open a log file on first write, removing expired files first
        if (sink.getCurrentName() == null) {
            synchronized (LogWriter.class) {
                if (sink.getCurrentName() == null) {
                    // The name comes from the time the file is opened, not from the record's
                    // timeMillis.
                    String fileName = nameFormatter.createFileName(level, System.currentTimeMillis());
                    if (fileName == null
                            || fileName.trim().length() == 0) {
                        throw new IllegalArgumentException("File name should not be empty.");
                    }
                    // Closes any writer still held before a new one replaces it.
                    if (sink.isOpened()) {
                        sink.close();
                    }
                    // Cleanup runs before the open, so an expired file with the same name is
                    // deleted and then created afresh rather than appended to.
                    cleanOldFiles();
                    boolean opened = sink.open(fileName);
                    if (!opened) {
                        // If the open fails, this record is dropped. currentName stays null, so
                        // the next record tries to open the file again.
                        return;
                    }
                }
            }
        }
        CharSequence line = formatter.formatLine(timeMillis, level, tag, msg);
        sink.writeLine(line.toString());
    }

    /**
     * listFiles returns null when logDir does not exist or cannot be listed, and then nothing is
     * deleted. Each entry is checked, subdirectories included, and the result of delete is not
     * checked.
     */
    private void cleanOldFiles() {
        File dir = new File(logDir);
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file != null && cleaner.isExpired(file)) {
                file.delete();
            }
        }
    }

    private static class LogRecord {
        long timeMillis;
        int level;
        String tag;
        String msg;


        LogRecord(long timeMillis, int level, String tag, String msg) {
            this.timeMillis = timeMillis;
            this.level = level;
            this.tag = tag;
            this.msg = msg;
        }
    }


    /**
     * Consumer side of the queue: one thread that takes records in arrival order and passes each
     * to writeRecord.
     */
    private class LogQueueWorker implements Runnable {
        private BlockingQueue<LogRecord> queue;
        private volatile boolean started;
        LogWriter owner;

        void enqueue(LogRecord record) {
            try {
                // The queue has no capacity bound, so put never waits for space. It throws only if
                // the caller is interrupted, and that record is then lost.
                queue.put(record);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        boolean isStarted() {
            synchronized (this) {
                return started;
            }
        }

        void start() {
            synchronized (this) {
                if (started) {
                    return;
                }
                // started is set after the thread starts, and the lock keeps other callers from
                // reading the flag in between.
                new Thread(this).start();
                started = true;
            }
        }

        @Override
        public void run() {
            try {
                while (true) {
                    LogRecord record = queue.take();
                    if (record == null) {
                        return;
                    }
                    owner.writeRecord(record.timeMillis, record.level, record.tag, record.msg);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Clearing the flag lets the next write start a new thread, and records still in
                // the queue remain for that thread.
                synchronized (this) {
                    started = false;
                }
            }
        }
    }


    /**
     * Holds the single open file writer together with its name and File. It is used only from the
     * worker thread, through writeRecord.
     */
    private class LogFileSink {
        LogWriter owner;
        private BufferedWriter writer;
        private String currentName;
        private File currentFile;

        boolean isOpened() {
            return writer != null;
        }

        String getCurrentName() {
            return currentName;
        }

        /**
         * Creates the parent directory and the file if they are missing, then opens the file in
         * append mode, so a restart adds to an existing file of the same name. On failure it
         * clears the name and file and returns false.
         */
        boolean open(String fileName) {
            currentName = fileName;
            currentFile = new File(owner.logDir, fileName);
            boolean fileExist = currentFile.exists();
            if (!fileExist) {
                try {
                    File parentDir = currentFile.getParentFile();
                    if (!parentDir.exists()) {

                        parentDir.mkdirs();
                    }
                    currentFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    currentName = null;
                    currentFile = null;
                    return false;
                }
            }
            try {
                writer = new BufferedWriter(new FileWriter(currentFile, true));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                currentName = null;
                currentFile = null;
                return false;
            }
        }

        /**
         * Clears the writer, name and file whether or not close succeeds. It returns false only
         * when close throws.
         */
        boolean close() {
            if (writer != null) {
                try {
                    writer.close();
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    writer = null;
                    currentName = null;
                    currentFile = null;
                }
            }
            return true;
        }

        /**
         * Flushes after every line, so each line reaches the file before the next record is taken.
         * IOExceptions are swallowed, so a failed write drops that line without any report.
         */
        void writeLine(String line) {
            try {
                writer.write(line);
                writer.newLine();
                writer.flush();
            } catch (IOException e) {

            }

        }
    }
}
