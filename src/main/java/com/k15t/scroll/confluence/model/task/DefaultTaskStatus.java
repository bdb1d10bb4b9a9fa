/*
 * Records a task's progress, status code, message, stack trace and a list of severity-tagged
 * messages, and turns every message key into text through the injected i18n helper. Progress is
 * workDone over totalWork. addWorkDone caps workDone at totalWork, and a non-success code passed
 * through setStatusCode raises workDone to totalWork, so progress reads 100. The finished flag is
 * set only through setFinished and is separate from progress.
 */
package com.k15t.scroll.confluence.model.task;

import com.k15t.scroll.confluence.services.i18n.ScopedI18nHelper;
import com.k15t.scroll.confluence.web.jaxb.JaxbMessage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

public class DefaultTaskStatus implements TaskStatus {

	private final ScopedI18nHelper scopedI18nHelper;

	/**
	 * Starts as SUCCESS, so a status that is never changed reports success.
	 */
	protected int status = TaskStatus.SUCCESS;

	protected String message;
	
	protected String stackTrace;
	
	private final AsyncTask task;

	protected AtomicBoolean finished = new AtomicBoolean(false);

	protected int totalWork;

	protected int workDone;

	/**
	 * Writers also lock the list itself, which is the same monitor the synchronized wrapper uses.
	 */
	protected List<StatusMessage> statusMessages = Collections.synchronizedList(new LinkedList<StatusMessage>());

	/**
	 * getMetadata returns this map itself, so callers read and write it directly.
	 */
	protected Map<String, Object> metadata = new HashMap<String, Object>();

	public DefaultTaskStatus(AsyncTask task, int totalWork, String message, ScopedI18nHelper scopedI18nHelper) {
	    this.scopedI18nHelper = scopedI18nHelper;
		this.task = task;
		// The message argument is a key resolved through the i18n helper, not display text.
		this.message = this.scopedI18nHelper.getText(message);
		this.totalWork = totalWork;
	}

	@Override
	public void error(String message, int statusCode, Object ...params) {
		synchronized (statusMessages) {
			statusMessages.add(new StatusMessage(JaxbMessage.Severity.Error, scopedI18nHelper.getText(message, params)));
		}
		// The status is set directly here, so unlike setStatusCode this leaves workDone and
		// progress unchanged.
		this.status = statusCode;
	}

	@Override
	public void warn(String message, Object ...params) {
		synchronized (statusMessages) {
			statusMessages.add(new StatusMessage(JaxbMessage.Severity.Warning, scopedI18nHelper.getText(message, params)));
		}
	}

	@Override
	public void info(String message, Object ...params) {
		synchronized (statusMessages) {
			statusMessages.add(new StatusMessage(JaxbMessage.Severity.Info, scopedI18nHelper.getText(message, params)));
		}
	}

	@Override
	public void setTotalWork(int totalWork) {
		this.totalWork = totalWork;
	}

	@Override
	public void addWorkDone(int additionalWorkDone, int statusCode) {
		// Example: with totalWork 10 and workDone 8, adding 5 gives 13, which is more than 10, so
		// workDone is capped at 10.
		if (workDone + additionalWorkDone <= totalWork) {
			workDone += additionalWorkDone;
		}
		else {
			workDone = totalWork;
		}
		// Called after the add, so a non-success code overrides the count and marks all work done.
		setStatusCode(statusCode);
	}

	@Override
	public void setMessage(String message, int statusCode, Object ...params) {
		this.message = scopedI18nHelper.getText(message, params);
		this.status = statusCode;
	}

	@Override
	public void setCheckFailedMessage(Exception cause) {
		setStatusCode(TaskStatus.SYSTEM_CHECK_ERROR);
		// A blank or missing exception message falls back to the exception's canonical class name.
		if (StringUtils.isNotBlank(cause.getMessage())) {
			message = cause.getMessage();
		}
		else {
			message = cause.getClass().getCanonicalName();
		}

		// The full stack trace is kept as text so that getStackTrace can return it.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		cause.printStackTrace(pw);
		stackTrace = sw.toString();
	}

	protected void setStatusCode(int statusCode) {
		this.status = statusCode;
		// Any code other than SUCCESS, such as ERROR or SYSTEM_CHECK_ERROR, completes the work
		// count, so progress shows 100.
		if (status != TaskStatus.SUCCESS) {
			workDone = totalWork;
		}
	}

	@Override
	public int getProgress() {
		// Avoids division by zero, so a status with no total work reports 0.
		if (totalWork <= 0) {
			return 0;
		}

		// Rounded down: 3 of 7 gives 42.857, which is returned as 42, and workDone equal to
		// totalWork gives 100.
		return (int) Math.floor(((float) workDone / (float) totalWork) * 100.0);
	}

	@Override
	public boolean isFinished() {
		synchronized (finished) {
			return finished.get();
		}
	}

	@Override
	public void setFinished() {
		synchronized (finished) {
			finished.set(true);
		}
	}

	@Override
	public String getTaskId() {
		return task.getId();
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getStackTrace() {
		return stackTrace;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public int getWorkDone() {
		return workDone;
	}

	@Override
	public int getTotalWork() {
		return totalWork;
	}

	@Override
	public Map<String, Object> getMetadata() {
		return metadata;
	}
}
