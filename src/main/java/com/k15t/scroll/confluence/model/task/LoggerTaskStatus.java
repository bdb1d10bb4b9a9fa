/*
 * Writes every report to an SLF4J logger instead of storing it, and turns message keys into text
 * through the i18n helper. It keeps the work counts and the finished flag, but nearly every getter
 * throws UnsupportedOperationException. Only isFinished returns a value, so callers that poll
 * progress, message or status cannot use this implementation.
 */
package com.k15t.scroll.confluence.model.task;

import com.k15t.scroll.confluence.services.i18n.ScopedI18nHelper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerTaskStatus implements TaskStatus {

	private final ScopedI18nHelper scopedI18nHelper;

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private int workDone;

	private int totalWork;

	private boolean finished;

	public LoggerTaskStatus(ScopedI18nHelper scopedI18nHelper) {
		this.scopedI18nHelper = scopedI18nHelper;
	}

	@Override
	public void error(String message, int statusCode, Object ...params) {
		logger.error(scopedI18nHelper.getText(message, params) + " StatusCode = " + statusCode);
	}

	@Override
	public void warn(String message, Object ...params) {
		logger.warn(scopedI18nHelper.getText(message, params));
	}

	@Override
	public void info(String message, Object ...params) {
		// The guard skips the i18n lookup when info logging is off.
		if(logger.isInfoEnabled()) {
			logger.info(scopedI18nHelper.getText(message, params));
		}
	}

	@Override
	public void setTotalWork(int totalWork) {
		this.totalWork = totalWork;
	}

	@Override
	public void addWorkDone(int additionalWorkDone, int statusCode) {
		// Unlike DefaultTaskStatus, the count is not capped at totalWork, and the status code is
		// only logged.
		workDone += additionalWorkDone;
		if(logger.isInfoEnabled()) {
			logger.info("Finished " + workDone + " / " + totalWork + " StatusCode = " + statusCode);
		}
	}

	@Override
	public void setMessage(String message, int statusCode, Object ...params) {
		if(logger.isInfoEnabled()) {
			// The message and the status code are only logged; nothing is stored.
			logger.info(scopedI18nHelper.getText(message, params) + " StatusCode = " + statusCode);
		}
	}

	@Override
	public void setCheckFailedMessage(Exception cause) {
		// Logs the exception with its stack trace at error level.
		logger.error("Exception occurred:", cause);
	}

	@Override
	public int getProgress() {
		// Progress is never computed, so this always throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isFinished() {
		return finished;
	}

	@Override
	public String getTaskId() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getMessage() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getStackTrace() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getStatus() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getWorkDone() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getTotalWork() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<String, Object> getMetadata() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setFinished() {
		this.finished = true;
	}
}
