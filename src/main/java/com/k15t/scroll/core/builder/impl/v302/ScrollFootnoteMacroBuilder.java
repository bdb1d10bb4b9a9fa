/*
 * Turns a scroll-footnote element into a Footnote wherever the parent accepts inline elements, and
 * builds the element's children inside it. When the parent does not accept inline elements and
 * recover does not handle it, the children are built directly into the parent and the footnote
 * wrapper is dropped.
 */
package com.k15t.scroll.core.builder.impl.v302;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.ModelSpecification;
import com.k15t.scroll.core.model.inline.Footnote;

import java.util.List;

import org.jdom.Element;

/**
 * Builder for a scroll-footnote macro.
 *
 * @see AbstractBuilder
 */
public class ScrollFootnoteMacroBuilder extends AbstractBuilder {

	public static final String TAG = "scroll-footnote";

	public ScrollFootnoteMacroBuilder(List<AbstractBuilder> builders) {
		super(builders);
	}

	@Override
	public boolean matches(ScrollProcessingContext context, Element htmlElement) {
		return TAG.equals(htmlElement.getName());
	}

	@Override
	protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
		return ModelSpecification.isInlineElementAccepted(parent);
	}

	@Override
	protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) throws BuilderException {

		Footnote footnote = new Footnote();
		// The footnote is attached first so that its children are built into an attached element.
		addContent(parent, footnote);

		addChildren(context, footnote, htmlElement);
	}

	@Override
	protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) throws BuilderException {

		if (recover(context, parent, htmlElement)) {
			return;
		}

		// The footnote content then appears inline in the surrounding text.
		addChildren(context, parent, htmlElement);
	}
}
