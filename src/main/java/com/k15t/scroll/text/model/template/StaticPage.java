package com.k15t.scroll.text.model.template;

/**
 * Used to represent a page in a text template. For example as content for a cover page or for the content page of a
 * document.
 */
public class StaticPage {
    private String name;

    private String cssId;
    private String content;

    /**
     * A page named "content", compared case-insensitively, is the one DefaultTextTemplate splits
     * into intro and outro text. Its content may hold the separator placeholder.
     */
    public StaticPage(String name, String cssId, String content) {
        this.content = content;
        this.cssId = cssId;
        this.name = name;
    }

    @Override
    public String toString() {
        return "StaticPage{" +
                "content='" + content + '\'' +
                ", name='" + name + '\'' +
                ", cssId='" + cssId + '\'' +
                '}';
    }


    public String getName() {
        return name;
    }

    public String getCssId() {
        return cssId;
    }

    public String getContent() {
        return content;
    }
}
