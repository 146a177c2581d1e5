package export;

import java.util.LinkedList;

import app.storage.AppPaths;

/**
 * The export tasks in the order they were queued. ExportService works on the head and removes it
 * when it is done; the head's temporary PDF grows page by page, so an export that stopped resumes.
 */
public class ExportTaskQueue {
    private static final LinkedList<ExportTask> tasks = new LinkedList<>();

    public static synchronized void enqueue(ExportTask task) {
        tasks.add(task);
    }

    /** The head of the queue, or null when it is empty. */
    public static synchronized ExportTask getCurrent() {
        return tasks.peek();
    }

    public static synchronized void removeCurrent() {
        tasks.poll();
    }

    /** One temporary PDF per book and OCR mode, since the two modes give other pages. */
    public static String getTempPath(ExportTask task) {
        return AppPaths.getTempSubDir("export") + task.getBookKey() + "_" + task.getOcrMode() + ".pdf";
    }
}
