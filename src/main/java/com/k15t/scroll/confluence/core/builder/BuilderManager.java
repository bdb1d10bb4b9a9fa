/*
 * Holds a single BuilderFactory built from the injected ResourceLoader and uses it to create a
 * PageBuilder for each BuilderConfig it is asked for.
 */
package com.k15t.scroll.confluence.core.builder;

import com.k15t.scroll.core.builder.BuilderConfig;
import com.k15t.scroll.core.builder.BuilderFactory;
import com.k15t.scroll.core.builder.PageBuilder;
import com.k15t.scroll.core.io.ResourceLoader;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BuilderManager {

    @Autowired
    private ResourceLoader resourceLoader;

    /**
     * Stays null until initialize runs, so getBuilder may only be called after the container has
     * finished the bean's setup.
     */
    private BuilderFactory builderFactory;


    public PageBuilder getBuilder(final BuilderConfig builderConfig) {
        return builderFactory.createPageBuilder(builderConfig);
    }


    @PostConstruct
    public void initialize() {
        builderFactory = new BuilderFactory(resourceLoader);
    }

}
