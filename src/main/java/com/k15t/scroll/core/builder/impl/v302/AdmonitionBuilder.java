/*
 * Turns a panel div whose child table carries one of four macro classes into an Info, Note, Tip or
 * Warning admonition in the model. The body is read from the table's second cell when it exists,
 * otherwise from its first. A leading bold element followed by a line break is lifted out as the
 * title and detached from the HTML. When the parent accepts admonitions, the remaining cell
 * content becomes the admonition's children. When it does not, and recover declines, the title is
 * emitted as plain text and the cell content is added straight to the parent.
 */
package com.k15t.scroll.core.builder.impl.v302;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.builder.impl.SimpleTextBuilder;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.ModelSpecification;
import com.k15t.scroll.core.model.block.Para;
import com.k15t.scroll.core.model.block.admonition.AdmonitionElement;
import com.k15t.scroll.core.model.block.admonition.Info;
import com.k15t.scroll.core.model.block.admonition.Note;
import com.k15t.scroll.core.model.block.admonition.Tip;
import com.k15t.scroll.core.model.block.admonition.Warning;
import com.k15t.scroll.core.model.inline.SimpleText;
import com.k15t.scroll.core.util.XPathUtil;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link AbstractBuilder} implementation for building a scroll {@link AdmonitionElement} from
 * the given HTML elements.
 */
public class AdmonitionBuilder extends AbstractBuilder {

  private static final Logger logger = LoggerFactory.getLogger(AdmonitionBuilder.class);

  /**
   * Evaluated against the div itself: the div must have class panelMacro and a direct child table
   * with one of the four macro classes, and matches requires a non-empty result.
   */
  private final String ADMONITION_MATCH_XPATH = "self::node()[@class='panelMacro']/h:table[@class='infoMacro' or @class='noteMacro' or @class='tipMacro' or @class='warningMacro']";
  /**
   * The same expression as the match query, here passed to getElement so that the table itself is
   * returned; its class picks the admonition subtype and its colgroup sets the icon flag.
   */
  private final String ADMONITION_TYPE_XPATH = "self::node()[@class='panelMacro']/h:table[@class='infoMacro' or @class='noteMacro' or @class='tipMacro' or @class='warningMacro']";
  /**
   * The second cell of a table row, which holds the body when a first column for the icon precedes
   * it.
   */
  private final String ADMONITION_CONTENTWITHICON_XPATH = "self::node()[@class='panelMacro']/h:table[@class='infoMacro' or @class='noteMacro' or @class='tipMacro' or @class='warningMacro']/h:tr/h:td[2]";
  /**
   * The first cell, tried only when no second cell was found, as in a table with one column.
   */
  private final String ADMONITION_CONTENTWITHOUTICON_XPATH = "self::node()[@class='panelMacro']/h:table[@class='infoMacro' or @class='noteMacro' or @class='tipMacro' or @class='warningMacro']/h:tr/h:td[1]";

  public AdmonitionBuilder(List<AbstractBuilder> builders) {
    super(builders);
  }

  @Override
  public boolean matches(ScrollProcessingContext context, Element htmlElement) {
    try {
      // A failing XPath query is logged and reported to the monitor, and matches then returns
      // false, so this builder simply does not claim the element.
      return "div".equals(htmlElement.getName()) && CollectionUtils.isNotEmpty(
          XPathUtil.evaluateXPath(ADMONITION_MATCH_XPATH, htmlElement));
    } catch (JDOMException e) {
      logger.error("JDOM XPath Query " + ADMONITION_MATCH_XPATH + " caused exception: " + e.getMessage());
      getMonitor().error(getClass(), null, "core.jdom.exception", ADMONITION_MATCH_XPATH);
      return false;
    }
  }

  @Override
  protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
    return ModelSpecification.isAdmonitionAccepted(parent);
  }

  @Override
  protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, org.jdom.Element htmlElement) throws BuilderException {
    try {
      String idValue = htmlElement.getAttributeValue("id");

      org.jdom.Element content = XPathUtil.getElement(ADMONITION_CONTENTWITHICON_XPATH, htmlElement);
      if (content == null) {
          content = XPathUtil.getElement(ADMONITION_CONTENTWITHOUTICON_XPATH, htmlElement); // No icon is shown, it only consists of td[1]
      }
      // The title stays null unless the first two content nodes are both elements, a b followed by
      // a br. Any text node before them, even whitespace, prevents detection. For a cell holding
      // <b>Heads up</b><br/>Read this, the title becomes "Heads up" and only "Read this" remains.
      String title = null;
      
      // get the first two elements. check if we have a title.
      if (content.getContentSize() > 1 && content.getContent().get(0) instanceof org.jdom.Element 
          && content.getContent().get(1) instanceof org.jdom.Element) {
        org.jdom.Element potentialTitleElement = (org.jdom.Element) content.getContent().get(0);
        org.jdom.Element potentialBreakElement = (org.jdom.Element) content.getContent().get(1);
        if (potentialTitleElement.getName().equals("b") && potentialBreakElement.getName().equals("br")) {
          // found a title. extract it and remove title and break element.
          title = potentialTitleElement.getValue();
          // Detaching both nodes from the cell keeps the title from being rebuilt a second time as
          // body content by addChildren below.
          potentialTitleElement.detach();
          potentialBreakElement.detach();
        }
      }
      
      AdmonitionElement admonitionElement = null;
      org.jdom.Element type = XPathUtil.getElement(ADMONITION_TYPE_XPATH, htmlElement);
      // The icon flag is true only when the table has a colgroup child in the table's own
      // namespace with exactly two children. Two col elements give true, while one col element,
      // three col elements, or no colgroup give false.
      boolean displayIcon = type.getChild("colgroup", type.getNamespace()) != null && type.getChild("colgroup", type.getNamespace()).getChildren().size() == 2;

      // The table's class picks the subtype. An empty class falls back to Note.
      if (StringUtils.isNotEmpty(type.getAttribute("class").getValue())) {
        String classValue = type.getAttribute("class").getValue();
        if (classValue.equals("infoMacro")) {
          admonitionElement = new Info(idValue, title, displayIcon);
        } else if (classValue.equals("noteMacro")) {
          admonitionElement = new Note(idValue, title, displayIcon);
        } else if (classValue.equals("tipMacro")) {
          admonitionElement = new Tip(idValue, title, displayIcon);
        } else if (classValue.equals("warningMacro")) {
          admonitionElement = new Warning(idValue, title, displayIcon);
        }
      } else {
        admonitionElement = new Note(idValue, title, displayIcon);
      }
      // CSS classes are copied from the table first and then from the outer div.
      copyCssClasses(type, admonitionElement);
      copyCssClasses(htmlElement, admonitionElement);

      // The admonition is attached to its parent before its children are built, so nested builders
      // work with it as their parent.
      addContent(parent, admonitionElement);
      
      // An empty cell, which can be left by removing the title, gets a Para with empty text so the
      // admonition still has a body. For example, a cell holding only <b>T</b><br/> yields title T
      // and one empty paragraph.
      if (content.getContentSize() == 0) {
        Para para = new Para(idValue);
        SimpleText simpleText = new SimpleText("");
        addContent(admonitionElement, para);
        addContent(para, simpleText);
      } else {
        addChildren(context, admonitionElement, content);
      }
    } catch (JDOMException e) {
      logger.error("JDOM XPath Query " + ADMONITION_CONTENTWITHICON_XPATH + " OR " + ADMONITION_CONTENTWITHOUTICON_XPATH  + " OR " + ADMONITION_MATCH_XPATH +  " caused exception: " + e.getMessage());
      // An XPath failure here is rethrown unchecked, not as a BuilderException.
      throw new RuntimeException("JDOM XPath Query caused exception", e);
    }
  }

  @Override
  protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, org.jdom.Element htmlElement) throws BuilderException {
    // If recover handles the element, nothing further is built from it.
    if (recover(context, parent, htmlElement)) {
      return;
    }
    
    try {
      org.jdom.Element content = XPathUtil.getElement(ADMONITION_CONTENTWITHICON_XPATH, htmlElement);
      if (content == null) {
          content = XPathUtil.getElement(ADMONITION_CONTENTWITHOUTICON_XPATH, htmlElement); // No icon is shown, it only consists of td[1]
      }
      String title = null;

      // get the first two elements. check if we have a title.
      if (content.getContentSize() > 1 && content.getContent().get(0) instanceof org.jdom.Element 
              && content.getContent().get(1) instanceof org.jdom.Element) {
        org.jdom.Element potentialTitleElement = (org.jdom.Element) content.getContent().get(0);
        org.jdom.Element potentialBreakElement = (org.jdom.Element) content.getContent().get(1);
        if (potentialTitleElement.getName().equals("b") && potentialBreakElement.getName().equals("br")) {
          // found a title. extract it and remove title and break element.
          title = potentialTitleElement.getValue();
          potentialTitleElement.detach();
          potentialBreakElement.detach();
        }
      }
        
      // With no admonition to carry it, the title becomes ordinary text in the parent, ahead of
      // the body. Both null and "" are skipped.
      if (StringUtils.isNotEmpty(title)) {
        Text text = new Text(title);
        SimpleTextBuilder.build(parent, text);
      }
      
      // The cell's content goes straight into the parent, so the admonition wrapper is dropped.
      addChildren(context, parent, content);
    } catch (JDOMException e) {
      logger.error("JDOM XPath Query " + ADMONITION_CONTENTWITHICON_XPATH + " OR " + ADMONITION_CONTENTWITHOUTICON_XPATH + " caused exception: " + e.getMessage());
      throw new RuntimeException("JDOM XPath Query caused exception", e);
    }
  }

}
