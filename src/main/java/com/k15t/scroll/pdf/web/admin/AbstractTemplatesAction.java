/*
 * Base for the template admin pages. It lists customizable templates for the exporter key and
 * space that subclasses supply, sorted by name, and it handles a delete request. The request
 * parameters action and templateId are bound through the setters before action() runs. A delete
 * removes the template through the text template manager and returns NONE; any other request
 * returns SUCCESS, or ERROR if errors were already recorded. Subclasses supply the exporter key,
 * the i18n helper, the URL segment and the space key query fragment that views use.
 */
package com.k15t.scroll.pdf.web.admin;

import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.velocity.htmlsafe.HtmlSafe;
import com.k15t.scroll.confluence.services.i18n.ScopedI18nHelper;
import com.k15t.scroll.confluence.services.template.TemplateDescriptor;
import com.k15t.scroll.confluence.services.template.TemplateType;
import com.k15t.scroll.core.util.EncodingUtil;
import com.k15t.scroll.text.services.template.TextTemplateManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.comparators.NullComparator;
import org.apache.commons.collections.comparators.TransformingComparator;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractTemplatesAction extends AbstractSpaceAction {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private String action;
    private String templateId;

    @Autowired
    private TextTemplateManager textTemplateManager;

    @HtmlSafe
    public String getScopedText(String i18nKey, Object[] substitutions) {
        return getScopedI18nHelper().getText(i18nKey, substitutions);
    }


    @HtmlSafe
    public String getScopedText(String i18nKey, List substitutions) {
        // A null list falls back to the lookup without substitutions instead of failing on
        // toArray.
        if (substitutions != null) {
            return getScopedI18nHelper().getText(i18nKey, substitutions.toArray());
        } else {
            return getScopedI18nHelper().getText(i18nKey);
        }
    }

    public boolean isShowEncodingWarning() {
        // True when the default file encoding is not UTF-8 compatible, so a view can show a
        // warning.
        return !EncodingUtil.isDefaultFileEncodingUtf8Compatible();
    }

    public String action() {
        if (hasActionErrors()) {
            return ERROR;
        }

        // The match ignores case. Any other value, including null, returns SUCCESS without
        // changing anything.
        if ("delete".equalsIgnoreCase(action)) {
            return delete();
        } else {
            return SUCCESS;
        }
    }

    private String delete() {
        // A null, empty or whitespace-only id throws IllegalArgumentException before the manager
        // is called.
        if (StringUtils.isBlank(templateId)) {
            throw new IllegalArgumentException("Template ID not set.");
        }

        try {
            textTemplateManager.deleteTemplate(templateId);
            logger.info("Template with ID '" + templateId + "' deleted.");
        } catch (UnsupportedOperationException e) {
            logger.info("Can not delete a template that is not deletable. ID is: " + templateId);
        }

        return NONE;
    }

    public String getUrlSafeTemplateName(TemplateDescriptor templateDescriptor) {
        // Forward slashes and backslashes are stripped before encoding, so a name like "a/b\c"
        // becomes "abc" and cannot add path segments.
        String filename = StringUtils.remove(templateDescriptor.getName(), "/");
        filename = StringUtils.remove(filename, "\\");
        return EncodingUtil.encodePathFragment(filename);
    }

    public abstract String getSpaceKeyParam();

    public abstract String getActionUrlSegment();

    protected abstract ScopedI18nHelper getScopedI18nHelper();

    protected abstract String getExporterKey();

    public List<TemplateDescriptor> getTemplates() {
        Collection<TemplateDescriptor> list = textTemplateManager.getTemplates(getExporterKey(), getSpaceKey());
        List<TemplateDescriptor> result = new ArrayList<>();
        
        // A null collection from the manager yields an empty list.
        if (list != null) {
            for (TemplateDescriptor td : list) {
                // Only templates of type CustomizableTemplate are listed.
                if (td.getType() == TemplateType.CustomizableTemplate) {
                    result.add(td);
                }
            }

            // Sorts by name without regard to case. The NullComparator places templates with a
            // null name after the named ones.
            Collections.sort(result, new TransformingComparator(new Transformer() {

                @Override
                public Object transform(Object input) {
                    return ((TemplateDescriptor) input).getName();
                }
            }, new NullComparator(String.CASE_INSENSITIVE_ORDER)));
        }
        
        return result;
    }
    
    public String getAction() {
        return action;
    }


    public void setAction(String action) {
        this.action = action;
    }


    public String getTemplateId() {
        return templateId;
    }


    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public TextTemplateManager getTextTemplateManager() {
        return textTemplateManager;
    }
}
