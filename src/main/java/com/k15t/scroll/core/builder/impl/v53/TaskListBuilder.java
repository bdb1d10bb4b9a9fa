/*
 * Builds unordered lists with class inline-task-list as task lists, where each item records
 * whether its li has class checked; all other list handling comes from the inherited
 * unordered-list builder.
 */
package com.k15t.scroll.core.builder.impl.v53;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.builder.impl.HTMLUListElementBuilder;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.block.TaskList;
import com.k15t.scroll.core.util.HTMLUtil;

import java.util.List;

import org.jdom.Element;

public class TaskListBuilder extends HTMLUListElementBuilder {

    public TaskListBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    @Override
    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        return super.matches(context, htmlElement) && HTMLUtil.hasClass("inline-task-list", htmlElement);
    }

    @Override
	protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent,
			Element htmlElement) throws BuilderException {
		// This only delegates; the task-specific parts come from the two factory overrides below.
		super.buildAccepted(context, parent, htmlElement);
	}
    
    @Override
    protected com.k15t.scroll.core.model.block.List createList(Element htmlElement) {
        // The list keeps the ul's id, which may be null.
        return new TaskList(htmlElement.getAttributeValue("id"));
    }

    @Override
    protected com.k15t.scroll.core.model.block.List.Item createListItem(Element htmlListItem) {
        String itemId = htmlListItem.getAttributeValue("id");
        // An item counts as checked only when the li carries class checked; otherwise it is
        // unchecked.
        boolean isChecked = HTMLUtil.hasClass("checked", htmlListItem);
        return new TaskList.TaskListItem(itemId, isChecked);
    }
}
