/*
 * Copies a task status once at construction into bindable fields. Later changes to the source
 * TaskStatus are not reflected, because nothing re-reads it.
 */
package com.k15t.scroll.confluence.web.jaxb;

import com.k15t.scroll.confluence.model.task.TaskStatus;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB wrapper for task statuses.
 */
@XmlRootElement(name = "JaxbTaskStatus")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbTaskStatus {

    @XmlElement
    public String id;
    @XmlElement
    public int status;
    @XmlElement
    public String message;
    @XmlElement
    public String stackTrace;
    @XmlElement
    public boolean finished;

    @XmlElement
    public int progress;
    @XmlElement
    public int done;
    @XmlElement
    public int total;

    @XmlElement
    public String filename;
    @XmlElement
    public Long fileSize;

    /**
     * The private no-arg constructor means other code can only build an instance from a
     * TaskStatus.
     */
    private JaxbTaskStatus() {
    }

    /**
     * taskStatus and its metadata map are dereferenced directly, so neither may be null.
     */
    public JaxbTaskStatus(TaskStatus taskStatus) {
        this.id = taskStatus.getTaskId();
        this.status = taskStatus.getStatus();
        this.message = taskStatus.getMessage();
        this.stackTrace = taskStatus.getStackTrace();
        this.finished = taskStatus.isFinished();
        // progress, done and total are each copied from their own getter. None of them is computed
        // from the others here.
        this.progress = taskStatus.getProgress();
        this.done = taskStatus.getWorkDone();
        this.total = taskStatus.getTotalWork();
        // The metadata must map "filename" to a String and "fileSize" to a Long, or leave the key
        // absent, which gives null. Any other type throws ClassCastException. fileSize uses the
        // Long wrapper so it can stay null.
        this.filename = (String) taskStatus.getMetadata().get("filename");
        this.fileSize = (Long) taskStatus.getMetadata().get("fileSize");
    }

    @Override
    public String toString() {
        return "JaxbTaskStatus{" +
                "id='" + id + '\'' +
                ", status=" + status +
                ", message='" + message + '\'' +
                ", stackTrace='" + stackTrace + '\'' +
                ", finished=" + finished +
                ", progress=" + progress +
                ", done=" + done +
                ", total=" + total +
                ", filename='" + filename + '\'' +
                ", fileSize=" + fileSize +
                '}';
    }
}
