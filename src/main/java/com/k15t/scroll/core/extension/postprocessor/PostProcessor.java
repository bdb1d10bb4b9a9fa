package com.k15t.scroll.core.extension.postprocessor;

import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.extension.Extension;
import com.k15t.scroll.core.model.Element;

public interface PostProcessor extends Extension {

  void process(ScrollProcessingContext context, Element element);

}
