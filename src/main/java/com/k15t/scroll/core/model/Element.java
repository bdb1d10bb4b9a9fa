package com.k15t.scroll.core.model;

import com.k15t.scroll.core.model.annotation.Annotation;
import com.k15t.scroll.core.model.annotation.HTMLClassAttribute;
import com.k15t.scroll.core.model.divisions.DivisionElement;
import com.k15t.scroll.core.model.divisions.Page;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang3.StringUtils;

/**
 * Tree node. Children are held in content, and parent is the back pointer, which addContentElement
 * sets. The top of the tree is expected to be a Page.
 */
public abstract class Element {

    private Element parent = null;

    private String uniqueIdentifier;

    private List<Annotation> annotations = new ArrayList<Annotation>();

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public void setUniqueIdentifier(String uniqueIdentifier) {
        this.uniqueIdentifier = uniqueIdentifier;
    }


    /**
     * The identifier may be null; ErrorElement passes null.
     */
    protected Element(String uniqueIdentifier) {
        this.uniqueIdentifier = uniqueIdentifier;
    }

    //subelements
    private List<Element> content = new ArrayList<Element>();

    /**
     * Returns this node if it is a Page, otherwise the nearest Page ancestor. Every node on the
     * way up must have a parent.
     */
    public Page getParentPage() {
        if (this instanceof Page) {
            return (Page) this;
        }
        if (parent instanceof Page) {
            return (Page) parent;
        } else {
            return parent.getParentPage();
        }
    }

    /**
     * Returns the Element's predecessor within it's parent iff it is in it's parent's content
     * flow and has a preceeding sibling, null otherwise.
     * @return the Element's predecessor within it's parent iff it is in it's parent's content
     * flow and has a preceeding sibling, null otherwise.
     */
    @Nullable
    public Element getPredecessor() {
        final Integer index = getIndex();
        // For the first child this asks for index -1, and getChild's bounds check turns that into
        // null.
        return index != null ? parent.getContent(index - 1) : null;
    }

    /**
     * Returns the Element's succeeding sibling iff it exists, null otherwise.
     * @return the Element's succeeding sibling iff it exists, null otherwise.
     */
    @Nullable
    public Element getSuccessor() {
        final Integer index = getIndex();
        return index != null ? parent.getContent(index + 1) : null;
    }

    /**
     * Returns the index of the Element in it's parent's content flow iff it has a parent,
     * null otherwise.
     * @return the index of the Element in it's parent's content flow iff it has a parent,
     * null otherwise.
     */
    @Nullable
    public Integer getIndex() {
        return parent != null ? parent.indexOf(this) : null;
    }

    /**
     * Returns the index of the given child in the Element's content flow iff this Element is its parent,
     * null otherwise.
     * @param child the child.
     * @return the index of the given child in the Element's content flow iff this Element is its parent,
     * null otherwise.
     */
    @Nullable
    public Integer indexOf(final Element child) {
        // Returns null, not -1, for a child whose parent is another element.
        final int index = content.indexOf(child);
        return child.getParent() == this && index >= 0 ? index : null;
    }


    /**
     * Replaces the given {@code oldChild} with the given {@code newChild}
     * @param oldChild the child to replace.
     * @param newChild the child to insert in its place.
     * @return true iff {@code oldChild} was found, false otherwise.
     */
    public boolean replace(Element oldChild, Element newChild) {
        final Integer index = indexOf(oldChild);
        if(index != null) {
            // intValue() selects remove(int). Passing the Integer would call remove(Object) and
            // look for an equal element instead.
            content.remove(index.intValue());
            // The child is re-inserted through addContentElement so newChild gets its parent set
            // and any anchor registered.
            addContentElement(index, newChild);
            return true;
        }
        return false;
    }

    /**
     * Returns the size of the Element's content flow.
     * @return the size of the Element's content flow.
     */
    public int getContentSize() {
        return content.size();
    }

    public Page getRoot() {
        if (parent != null) {
            return parent.getRoot();
        } else {
            // Assumes the topmost ancestor is a Page; any other root throws ClassCastException.
            return (Page) this;
        }
    }

    public Element getParent() {
        return parent;
    }

    public void setParent(Element parent) {
        this.parent = parent;
    }

    /**
     * This is the live list. Adding to it directly skips setting the parent and registering the
     * anchor.
     */
    public List<Element> getContent() {
        return content;
    }

    @Nullable
    @Deprecated
    public Element getContent(int index) {
        return getChild(index);
    }


    /**
     * Removed children keep their parent reference.
     */
    public void removeContent() {
        this.content.clear();
    }

    public void addContentElement(Element element) {
        addContentElement(content.size(), element);
    }

    public void addContentElement(int i, Element element) {
        this.content.add(i, element);
        // The parent is set before getRoot runs. The anchor is registered on this element's root,
        // which must be a Page.
        element.setParent(this);
        if (element instanceof DivisionElement) {
            DivisionElement divisionElement = (DivisionElement) element;
            this.getRoot().addAnchorIdTitle(divisionElement.getAnchorId(), divisionElement.getTitle());
        }
    }

    public void addAllContentElements(List<Element> list) {
        for (Element element : list) {
            addContentElement(element);
        }
    }

    public Element getNextContentElement(Element element) {
        // Uses equals-based lookup. Returns null if the element is absent or is the last child.
        int index = content.indexOf(element);
        if (index > -1 && content.size() > index + 1) {
            return content.get(index + 1);
        } else {
            return null;
        }
    }

    @Nullable
    public Element getChild(final int index) {
        // An out-of-range index returns null instead of throwing.
        return index >= 0 && index < content.size() ? content.get(index) : null;
    }

    @Nullable
    public Element getLastChild() {
        if (CollectionUtils.isEmpty(content)) {
            return null;
        }

        return content.get(content.size() - 1);
    }

    @Nullable
    @Deprecated
    public Element getLastContentElement() {
        return getLastChild();
    }

    public boolean isLastSibling() {
        // Compares by identity, not equals.
        return getParent() != null && getParent().getLastChild() != null && this == getParent().getLastChild();
    }

    @Nullable
    public <T> T getFirstChild(final Class<T> t) {
        for(final Element e : content) {
            if(t.isInstance(e)) {
                return t.cast(e);
            }
        }
        return null;
    }

    public <T> List<T> getChildren(final Class<T> t) {
        final List<T> ret = new ArrayList<T>();
        for(final Element e : content) {
            if(t.isInstance(e)) {
                ret.add(t.cast(e));
            }
        }
        return ret;
    }

    public List<Annotation> getAnnotations() {
        // This is the live list, and setAnnotations replaces it by reference.
        return this.annotations;
    }

    @SuppressWarnings("unchecked")
	public <T extends Annotation> List<T> getAnnotations(final Class<T> clazz) {
        return List.class.cast(CollectionUtils.select(getAnnotations(), new Predicate() {
            @Override
            public boolean evaluate(Object object) {
                return clazz.isInstance(object);
            }
        }));
    }

    public void addAnnotation(Annotation annotation) {
        this.annotations.add(annotation);
    }

    public void setAnnotations(List<Annotation> annotations) {
        this.annotations = annotations;
    }

    public boolean hasHtmlClassAttribute(@Nullable final String classValue) {
        for (HTMLClassAttribute classAttribute : getAnnotations(HTMLClassAttribute.class)) {
            // StringUtils.equals is null-safe, so a null classValue matches an annotation whose
            // class value is null.
            if (StringUtils.equals(classValue, classAttribute.getClassValue())) {
                return true;
            }
        }
        return false;
    }

}
