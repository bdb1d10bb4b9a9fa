/*
 * Decides whether one element may be placed as a direct child of another in the document model.
 * isAcceptedContent checks the runtime type of the child and passes the parent to a per-type
 * predicate. Each predicate is a list of instanceof tests on the parent. Several predicates share
 * the same parent set, and isPanelAccepted and isSimpleTextAccepted reuse other predicates, so
 * editing one rule can change others with it.
 */
package com.k15t.scroll.core.model;

import com.k15t.scroll.core.model.block.BlockError;
import com.k15t.scroll.core.model.block.Blockquote;
import com.k15t.scroll.core.model.block.HtmlFormattedProgramListing;
import com.k15t.scroll.core.model.block.List;
import com.k15t.scroll.core.model.block.Panel;
import com.k15t.scroll.core.model.block.Para;
import com.k15t.scroll.core.model.block.Preformatted;
import com.k15t.scroll.core.model.block.Programlisting;
import com.k15t.scroll.core.model.block.Table;
import com.k15t.scroll.core.model.block.admonition.AdmonitionElement;
import com.k15t.scroll.core.model.block.image.Image;
import com.k15t.scroll.core.model.divisions.Heading;
import com.k15t.scroll.core.model.divisions.Page;
import com.k15t.scroll.core.model.divisions.Section;
import com.k15t.scroll.core.model.extension.AbstractExtensionElement;
import com.k15t.scroll.core.model.inline.Footnote;
import com.k15t.scroll.core.model.inline.InlineElement;
import com.k15t.scroll.core.model.inline.InlineError;
import com.k15t.scroll.core.model.inline.SimpleText;
import com.k15t.scroll.core.model.inline.formatting.Monospaced;
import com.k15t.scroll.core.model.inline.link.LinkTarget;

public class ModelSpecification {

    /**
     * The first matching branch wins, so a subtype must be tested before its supertype. Content of
     * none of the listed types, including null, gives false. Example: a Para under a Table.Cell
     * reaches isParagraphAccepted and is accepted, while a Para under another Para is refused
     * because Para is not in that list.
     */
    public static boolean isAcceptedContent(Element parent, Element content) {
        if (content instanceof AdmonitionElement) {
            return isAdmonitionAccepted(parent);
        } else if (content instanceof Image) {
            return isImageAccepted(parent);
        } else if (content instanceof Blockquote) {
            return isBlockquoteAccepted(parent);
        } else if (content instanceof List) {
            return isListAccepted(parent);
        } else if (content instanceof List.Item) {
            return isItemAccepted(parent);
        } else if (content instanceof Panel) {
            return isPanelAccepted(parent);
        } else if (content instanceof Para) {
            return isParagraphAccepted(parent);
        } else if (content instanceof HtmlFormattedProgramListing) {
            return isHtmlFormattedProgramListingAccepted(parent);
        } else if (content instanceof Programlisting) {
            return isProgramlistingAccepted(parent);
        } else if (content instanceof Preformatted) {
            return isPreformattedAccepted(parent);
        } else if (content instanceof Table) {
            return isTableAccepted(parent);
        } else if (content instanceof Table.Header) {
            return isTableHeaderAccepted(parent);
        } else if (content instanceof Table.Footer) {
            return isTableFooterAccepted(parent);
        } else if (content instanceof Table.Body) {
            return isTableBodyAccepted(parent);
        } else if (content instanceof Table.Row) {
            return isRowAccepted(parent);
        } else if (content instanceof Table.Cell) {
            return isCellAccepted(parent);
        } else if (content instanceof Heading) {
            return isHeadingAccepted(parent);
        } else if (content instanceof Section) {
            return isSectionAccepted(parent);
        } else if (content instanceof SimpleText) {
            return isSimpleTextAccepted(parent);
        } else if (content instanceof LinkTarget) {
            return isLinkTargetAccepted(parent);
        } else if (content instanceof ErrorElement) {
            return isErrorElementAccepted(parent);
        } else if (content instanceof PlainHtml) {
            return isPlainHtmlAccepted(parent);
        } else if (content instanceof InlineElement) {
            return isInlineElementAccepted(parent);
        } else if (content instanceof AbstractExtensionElement) {
            // Extension elements are accepted under any parent, including null.
            return true;
        } else {
            return false;
        }
    }


    /**
     * Error elements, BlockError among them, are allowed under every parent; the parent argument
     * is ignored.
     */
    public static boolean isErrorElementAccepted(Element parent) {
        return true;
    }


    /**
     * Link targets may sit in the block containers, in Para, in listings, in preformatted text, in
     * headings and in any InlineElement, but not directly in a List, a Section, a Table, its row
     * blocks or its rows.
     */
    public static boolean isLinkTargetAccepted(Element parent) {
        return parent instanceof Page
                || parent instanceof AdmonitionElement
                || parent instanceof Blockquote
                || parent instanceof BlockError
                || parent instanceof List.Item
                || parent instanceof Panel
                || parent instanceof Para
                || parent instanceof Programlisting
                || parent instanceof Preformatted
                || parent instanceof Table.Cell
                || parent instanceof Heading
                || parent instanceof InlineElement;
    }


    /**
     * Admonitions may nest in each other and may sit in the other block containers, in table cells
     * and in Para. Panels reuse this set through isPanelAccepted.
     */
    public static boolean isAdmonitionAccepted(Element parent) {
        return parent instanceof Page
                || parent instanceof AdmonitionElement
                || parent instanceof Blockquote
                || parent instanceof BlockError
                || parent instanceof List.Item
                || parent instanceof Panel
                || parent instanceof Para
                || parent instanceof Table.Cell;
    }


    /**
     * Same parents as admonitions except Table.Cell, so an image in a table cell has to be wrapped
     * in a Para, which isParagraphAccepted allows there. Blockquotes below share this set.
     */
    public static boolean isImageAccepted(Element parent) {
        return parent instanceof Page
                || parent instanceof AdmonitionElement
                || parent instanceof Blockquote
                || parent instanceof BlockError
                || parent instanceof List.Item
                || parent instanceof Panel
                || parent instanceof Para;
    }


    public static boolean isBlockquoteAccepted(Element parent) {
        return parent instanceof Page
                || parent instanceof AdmonitionElement
                || parent instanceof Blockquote
                || parent instanceof BlockError
                || parent instanceof List.Item
                || parent instanceof Panel
                || parent instanceof Para;
    }


    /**
     * Lists may sit in a cell or in a List.Item, so a nested list goes inside an item rather than
     * directly inside another List.
     */
    public static boolean isListAccepted(Element parent) {
        return parent instanceof Page
                || parent instanceof AdmonitionElement
                || parent instanceof Blockquote
                || parent instanceof BlockError
                || parent instanceof List.Item
                || parent instanceof Panel
                || parent instanceof Para
                || parent instanceof Table.Cell;
    }


    private static boolean isItemAccepted(Element parent) {
        return parent instanceof List;
    }


    /**
     * Delegates to the admonition rule, so the two always accept the same parents.
     */
    public static boolean isPanelAccepted(Element parent) {
        return isAdmonitionAccepted(parent);
    }


    /**
     * Unlike most block types, a Para is not accepted inside another Para, but it is accepted
     * inside a Footnote.
     */
    public static boolean isParagraphAccepted(Element parent) {
        return parent instanceof Page
                || parent instanceof AdmonitionElement
                || parent instanceof Blockquote
                || parent instanceof BlockError
                || parent instanceof List.Item
                || parent instanceof Panel
                || parent instanceof Table.Cell
                || parent instanceof Footnote;
    }


    public static boolean isProgramlistingAccepted(Element parent) {
        return parent instanceof Page
                || parent instanceof AdmonitionElement
                || parent instanceof Blockquote
                || parent instanceof BlockError
                || parent instanceof List.Item
                || parent instanceof Panel
                || parent instanceof Para
                || parent instanceof Table.Cell;
    }


    public static boolean isHtmlFormattedProgramListingAccepted(Element parent) {
        return true;
    }


    /**
     * Unlike Programlisting, preformatted blocks are not accepted inside a Para.
     */
    public static boolean isPreformattedAccepted(Element parent) {
        return parent instanceof Page
                || parent instanceof AdmonitionElement
                || parent instanceof Blockquote
                || parent instanceof BlockError
                || parent instanceof List.Item
                || parent instanceof Panel
                || parent instanceof Table.Cell;
    }

    public static boolean isTableAccepted(Element parent) {
        return parent instanceof Page
                || parent instanceof AdmonitionElement
                || parent instanceof Blockquote
                || parent instanceof BlockError
                || parent instanceof List.Item
                || parent instanceof Panel
                || parent instanceof Para
                || parent instanceof Table.Cell;
    }

    /**
     * Header, body and footer blocks exist only directly under a Table.
     */
    private static boolean isTableHeaderAccepted(Element parent) {
        return parent instanceof Table;
    }

    private static boolean isTableFooterAccepted(Element parent) {
        return parent instanceof Table;
    }

    private static boolean isTableBodyAccepted(Element parent) {
        return parent instanceof Table;
    }

    /**
     * Rows never go directly into a Table; a Header, Footer or Body must sit in between.
     */
    private static boolean isRowAccepted(Element parent) {
        return parent instanceof Table.Header
                || parent instanceof Table.Footer
                || parent instanceof Table.Body;
    }

    /**
     * Cells go only under a Row. This completes the Table, row block, Row, Cell chain that
     * Table.Cell.getWidthInPixel walks back up.
     */
    private static boolean isCellAccepted(Element parent) {
        return parent instanceof Table.Row;
    }


    public static boolean isSectionAccepted(Element parent) {
        return parent instanceof Page || parent instanceof Section || parent instanceof BlockError;
    }


    /**
     * Headings are also accepted inside a Para, which sections are not.
     */
    public static boolean isHeadingAccepted(Element parent) {
        return parent instanceof Page || parent instanceof Section || parent instanceof Para || parent instanceof BlockError;
    }


    /**
     * Monospaced parents are rejected before the general test, so this stays false for them even
     * if Monospaced matches one of the types below.
     */
    public static boolean isInlineElementAccepted(Element parent) {
        if (parent instanceof Monospaced) {
            return false;
        }

        return parent instanceof InlineError
                || parent instanceof Para
                || parent instanceof Programlisting
                || parent instanceof Preformatted
                || parent instanceof InlineElement;
    }


    /**
     * Adds Monospaced as a parent for plain text, which isInlineElementAccepted refuses, so
     * monospaced text can still hold its characters.
     */
    public static boolean isSimpleTextAccepted(Element parent) {
        return isInlineElementAccepted(parent) || parent instanceof Monospaced;
    }


    /**
     * Raw HTML is accepted under any parent.
     */
    public static boolean isPlainHtmlAccepted(Element parent) {
        return true;
    }
}
