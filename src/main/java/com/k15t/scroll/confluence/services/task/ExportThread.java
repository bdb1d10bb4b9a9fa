package com.k15t.scroll.confluence.services.task;

import com.k15t.scroll.confluence.model.export.ExportInterruptedException;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * sets an interruption flag for the content transformation executed upon export, without it beeing directly dependent
 * from the work thread.
 * <p>
 * it has to be done in a synchronized way.
 */
public class ExportThread extends Thread {

    /**
     * This flag is separate from the thread's interrupt status, so export code can be stopped even
     * where interrupts are swallowed or cleared.
     */
    private final AtomicBoolean exportInterrupted = new AtomicBoolean(false);

    public ExportThread(ThreadGroup group, Runnable target, String name, long stackSize) {
        super(group, target, name, stackSize);
    }

    public void interruptExport() {
        exportInterrupted.set(true);
    }

    public boolean exportInterrupted() {
        // Reading the flag clears it. A single request stops the export only once.
        return exportInterrupted.getAndSet(false);
    }

    public static void stopExportIfInterrupted() {
        Thread thread = Thread.currentThread();
        // Either a normal interrupt or the export flag stops the export. The check must run on the
        // export thread itself.
        if (thread.isInterrupted() || (thread instanceof ExportThread && ((ExportThread) thread).exportInterrupted())) {
            throw new ExportInterruptedException();
        }
    }
}
