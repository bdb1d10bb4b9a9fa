/*
 * Contract for reporting a task's messages, work progress, status code and completion, using
 * integer status codes in which 0 means success.
 */
package com.k15t.scroll.confluence.model.task;

import java.util.Map;

public interface TaskStatus {

	int SUCCESS = 0;

	/**
	 * Negative codes signal failure, and DefaultTaskStatus treats any code other than SUCCESS as
	 * finishing all work.
	 */
	int ERROR = -1;

    int SYSTEM_CHECK_ERROR = -2;

	void error(String message, int statusCode, Object ...params);

	void warn(String message, Object ...params);

	void info(String message, Object ...params);

	void setTotalWork(int totalWork);

	void addWorkDone(int additionalWorkDone, int statusCode);

	void setMessage(String message, int statusCode, Object ...params);

	void setCheckFailedMessage(Exception cause);

	int getProgress();

	boolean isFinished();

	void setFinished();

	String getTaskId();

	String getMessage();

	String getStackTrace();

	int getStatus();

	int getWorkDone();

	int getTotalWork();

	Map<String, Object> getMetadata();
}
