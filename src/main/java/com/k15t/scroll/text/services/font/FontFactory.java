package com.k15t.scroll.text.services.font;

import com.k15t.scroll.confluence.io.AttachmentResource;
import com.k15t.scroll.text.model.template.FontFace;
import com.k15t.scroll.text.model.template.FontFamily;
import com.k15t.scroll.text.web.rest.jaxb.template.JaxbFontFace;
import com.k15t.scroll.text.web.rest.jaxb.template.JaxbFontFamily;

/**
 * Converts between the stored font model and its JAXB representation.
 */
public interface FontFactory {

    /**
     * Creates a {@link JaxbFontFamily} representation of a {@link FontFamily}.
     *
     * @param fontFamily the font family which should be represented by the
     *          {@link JaxbFontFamily}.
     * @return the created {@link JaxbFontFamily}.
     */
    JaxbFontFamily createJaxbFontFamily(FontFamily fontFamily);

    /**
     * Creates a {@link FontFace} from a {@link JaxbFontFace} and the corresponding
     * font file.
     *
     * @param jaxbFontFace represents the {@link FontFace}. The font family name, the
     *          font style and the font weight are used for creating the {@link FontFace}.
     * @param fontFile the font file which corresponds to the {@link FontFace}.
     * @return the created {@link FontFace}.
     */
    FontFace createFontFace(JaxbFontFace jaxbFontFace, AttachmentResource fontFile);

}
