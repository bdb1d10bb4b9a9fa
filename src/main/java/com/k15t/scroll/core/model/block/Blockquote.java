/*
 * Block element for quoted content that adds nothing to BlockElement.
 */
package com.k15t.scroll.core.model.block;

public class Blockquote extends BlockElement {

    public Blockquote(String uniqueIdentifier) {
        super(uniqueIdentifier);

    }

}
