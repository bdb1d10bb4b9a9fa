/*
 * Builds a Programlisting from a scroll-code element, accepted when the parent allows program
 * listings. The id, the title and a lowercased syntax name are taken from attributes, and the
 * element's children are then built inside the listing. When rejected and not recovered, the title
 * becomes plain text and the children are built into the parent.
 */
package com.k15t.scroll.core.builder.impl.v302;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.builder.Constants;
import com.k15t.scroll.core.builder.impl.SimpleTextBuilder;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.ModelSpecification;
import com.k15t.scroll.core.model.block.Programlisting;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;
import org.jdom.Text;

/**
 * Builder for a scroll-code macro.
 *
 * @see AbstractBuilder
 */
public class ProgramListingBuilder extends AbstractBuilder {

	/**
	 * The element name matched exactly, case-sensitive.
	 */
	public static final String TAG = "scroll-code";

	public ProgramListingBuilder(List<AbstractBuilder> builders) {
		super(builders);
	}

	@Override
	public boolean matches(ScrollProcessingContext context, Element htmlElement) {
		return StringUtils.equals(htmlElement.getName(), TAG);
	}

	@Override
	protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
		return ModelSpecification.isProgramlistingAccepted(parent);
	}

	@Override
	protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) throws BuilderException {

		// The id is read from the XHTML-namespaced attribute, while title and the syntax
		// attributes are read without a namespace.
		String idValue = htmlElement.getAttributeValue("id", Constants.XHTML_NAMESPACE);
		String title = htmlElement.getAttributeValue("title");

		Programlisting programlisting;
		// An empty or missing title uses the one-argument constructor, so no title is set.
		if (StringUtils.isEmpty(title)) {
			programlisting = new Programlisting(idValue);
		} else {
			programlisting = new Programlisting(idValue, title);
		}

		// the syntax may be given in one of several attributes
		String syntax = htmlElement.getAttributeValue("lang");
		// The first non-empty of lang, language and _0 wins, e.g. lang="" and language="Java"
		// gives "java".
		if (StringUtils.isEmpty(syntax)) {
			syntax = htmlElement.getAttributeValue("language");
		}
		if (StringUtils.isEmpty(syntax)) {
			syntax = htmlElement.getAttributeValue("_0");
		}

		if (StringUtils.isNotEmpty(syntax)) {
			programlisting.setSyntax(StringUtils.lowerCase(syntax));
		}

		copyCssClasses(htmlElement, programlisting);
		// The listing is attached before its children are built into it.
		addContent(parent, programlisting);
		addChildren(context, programlisting, htmlElement);
	}

	@Override
	protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) throws BuilderException {

		if (recover(context, parent, htmlElement)) {
			return;
		}

		// Rejected path: a non-empty title is emitted as text before the children, which keep
		// their own builders.
		String title = htmlElement.getAttributeValue("title");
		if (StringUtils.isNotEmpty(title)) {
			Text text = new Text(title);
			SimpleTextBuilder.build(parent, text);
		}

		addChildren(context, parent, htmlElement);
	}
}
