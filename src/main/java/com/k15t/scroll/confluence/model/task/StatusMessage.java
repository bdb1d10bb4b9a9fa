/*
 * Pairs a severity with a translated line of text, as collected by DefaultTaskStatus.
 */
package com.k15t.scroll.confluence.model.task;

import com.google.common.base.Preconditions;
import com.k15t.scroll.confluence.web.jaxb.JaxbMessage;

public class StatusMessage {

	private JaxbMessage.Severity severity;

	private String text;

	public StatusMessage(JaxbMessage.Severity severity, String text) {
		this.severity = severity;
		// Null text fails here with a NullPointerException; setText does not repeat the check.
		this.text = Preconditions.checkNotNull(text, "Text may not be null");
	}

	public JaxbMessage.Severity getSeverity() {
		return severity;
	}

	public void setSeverity(JaxbMessage.Severity severity) {
		this.severity = severity;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}
