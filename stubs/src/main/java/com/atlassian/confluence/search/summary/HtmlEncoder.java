// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.search.summary.HtmlEncoder.
package com.atlassian.confluence.search.summary;

/** Escapes text for HTML. */
public class HtmlEncoder {

    public String encodeText(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
