package com.k15t.scroll.text.model.template;

import com.k15t.scroll.core.extension.template.Template;
import com.k15t.scroll.text.renderer.AbstractTextRenderer;
import com.k15t.scroll.text.renderer.TextRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The default implementation for {@link TextTemplate}.
 * <p>
 * If you need specialized text templates which have other behavior, this is a good candidate to extend from.
 * </p>
 */
public class DefaultTextTemplate implements TextTemplate {

    /**
     * Splits the content page's text into the part before the document body and the part after it.
     * Only the first occurrence is used.
     */
    public static final String CONTENT_SEPARATOR_PLACEHOLDER = "--#$%-- content --#$%--";

    /**
     * Used to look up the used renderers during transformations.
     */
    private final Map<Class<?>, AbstractTextRenderer> renderers = new HashMap<Class<?>, AbstractTextRenderer>();

    protected String id;
    private String name;
    private Map<String, PageLayout> pageLayouts = new HashMap<String, PageLayout>();
    private List<StaticPage> staticPages = new ArrayList<>();
    private final List<StaticResource> resources = new ArrayList<>(0);
    private String css;


    /**
     * Constructs a new text template from the given arguments.
     *
     * @param name        the name of the text template
     * @param renderers   renderers that are used during transformations
     * @param pageLayouts the page layouts that can be used
     * @param staticPages the static content that is wrapped around the content of the text document
     * @param resources   static resources like images, css styles, etc.
     */
    public DefaultTextTemplate(
            String name,
            Map<Class<?>, AbstractTextRenderer> renderers,
            Map<String, PageLayout> pageLayouts,
            List<StaticPage> staticPages,
            List<StaticResource> resources,
            String css
    ) {
        this.name = name;
        this.css = css;
        // Each argument is copied into the template's own collection. A null argument leaves that
        // collection empty, and later changes to the caller's map or list do not reach this
        // template.
        if (renderers != null) {
            this.renderers.putAll(renderers);
        }

        if (staticPages != null) {
            this.staticPages.addAll(staticPages);
        }

        if (pageLayouts != null) {
            this.pageLayouts.putAll(pageLayouts);
        }

        if (resources != null) {
            this.resources.addAll(resources);
        }

    }

    /**
     * Constructs a new text template from the given arguments.
     *
     * @param id          the id of this text template
     * @param name        the name of the text template
     * @param renderers   renderers that are used during transformations
     * @param pageLayouts the page layouts that can be used
     * @param staticPages the static content that is wrapped around the content of the text document
     * @param resources   static resources like images, css styles, etc.
     */
    public DefaultTextTemplate(
            String id,
            String name,
            Map<Class<?>, AbstractTextRenderer> renderers,
            Map<String, PageLayout> pageLayouts,
            List<StaticPage> staticPages,
            List<StaticResource> resources,
            String css
    ) {
        // The id can only be set after delegating, because this(...) must come first. The other
        // constructor leaves id null.
        this(name, renderers, pageLayouts, staticPages, resources, css);

        this.id = id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId() {
        return id;
    }

    @Override
    public TextRenderer getRenderer(Class<?> elementType) {
        return renderers.get(elementType);
    }

    @Override
    public List<StaticResource> getStaticResources() {
        return resources;
    }

    @Override
    public Set<String> getCompatibleExporterKeys() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getName() {
        return name;
    }


    /**
     * Returns the static pages that come before the content page.
     *
     * @return a list of static page
     */
    public List<StaticPage> getIntroPages() {
        // Returns the pages before the first page named "content", compared case-insensitively, in
        // their original order. The content page itself is excluded. If there is no content page,
        // every static page is returned.
        List<StaticPage> pages = new ArrayList<>();
        for (StaticPage page : staticPages) {
            if ("content".equalsIgnoreCase(page.getName())) {
                return pages;
            } else {
                pages.add(page);
            }
        }
        return pages;
    }

    /**
     * Returns the static pages that come after the content page.
     *
     * @return a list of static page
     */
    public List<StaticPage> getOutroPages() {
        // The flag is set after the add check, so the content page itself is excluded. Without a
        // content page the result is empty.
        List<StaticPage> pages = new ArrayList<>();
        boolean isAfterContentPage = false;
        for (StaticPage page : staticPages) {
            if (isAfterContentPage) {
                pages.add(page);
            }

            if ("content".equalsIgnoreCase(page.getName())) {
                isAfterContentPage = true;
            }
        }
        return pages;
    }

    public String getStaticIntroContent() {
        // For content "A--#$%-- content --#$%--B" this gives "A". If the placeholder is missing,
        // the whole content is returned. The result is null when there is no content page or its
        // content is null.
        return getContentPage() != null ? StringUtils.substringBefore(getContentPage().getContent(), CONTENT_SEPARATOR_PLACEHOLDER) : null;
    }

    public String getStaticOutroContent() {
        // For "A--#$%-- content --#$%--B" this gives "B". If the placeholder is missing, the
        // result is an empty string rather than the content.
        return getContentPage() != null ? StringUtils.substringAfter(getContentPage().getContent(), CONTENT_SEPARATOR_PLACEHOLDER) : null;
    }

    /**
     * Returns the first page named "content", compared case-insensitively, or null if there is
     * none.
     */
    public StaticPage getContentPage() {
        for (StaticPage page : staticPages) {
            if ("content".equalsIgnoreCase(page.getName())) {
                return page;
            }
        }
        return null;
    }

    @Override
    public int compareTo(final Template o) {
        // Null names sort after non-null names, and two null names compare as equal.
        if (o == null || o.getName() == null) {
            return name != null ? -1 : 0;
        }
        if (name == null) {
            return 1;
        }
        return name.compareTo(o.getName());
    }

    public String getCss() {
        return css;
    }

    public Map<String, PageLayout> getPageLayouts() {
        // Returns the internal map, so changes to it alter this template.
        return pageLayouts;
    }

    public List<StaticPage> getStaticPages() {
        return staticPages;
    }
}
