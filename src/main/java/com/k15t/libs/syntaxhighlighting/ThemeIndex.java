package com.k15t.libs.syntaxhighlighting;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import syntaxhighlight.Theme;

import syntaxhighlighter.theme.ThemeDefault;
import syntaxhighlighter.theme.ThemeDjango;
import syntaxhighlighter.theme.ThemeEclipse;
import syntaxhighlighter.theme.ThemeEmacs;
import syntaxhighlighter.theme.ThemeFadeToGrey;
import syntaxhighlighter.theme.ThemeMDUltra;
import syntaxhighlighter.theme.ThemeMidnight;
import syntaxhighlighter.theme.ThemeRDark;

/**
 * <p/>
 * Matches each SyntaxHighlighter theme name to the corresponding Theme implementation.
 */
class ThemeIndex implements Index<Theme> {

	private final static Logger logger = LoggerFactory.getLogger(ThemeIndex.class);

	private Map<String, Class<? extends Theme>> themeIndex;

	public ThemeIndex() {
		buildIndex();
	}

	public Theme lookup(String name) {
		// Names are lowercased, so "Eclipse" matches. A null name throws, and highlight only
		// passes non-blank names.
		name = name.toLowerCase();
		try {
			Class<? extends Theme> themeClass = themeIndex.get(name);
			if (themeClass == null) {
				return null;
			}
			// Creates a new theme per lookup. On failure it logs and returns null, which the
			// highlighter reports and replaces with the default.
			return themeClass.newInstance();
		} catch (Exception e) {
			logger.error("Failed to instantiate theme for name {}.", name, e);
			return null;
		}
	}

	/**
	 * This key is also present in the index.
	 */
	public String getDefaultName() {
		return "defaultnew";
	}

	public Theme getDefault() {
		// Not cached, so each call returns a new instance.
		return new ThemeConfluence();
	}

	private void buildIndex() {
		logger.debug("Building theme index.");

		themeIndex = new HashMap<String, Class<? extends Theme>>();

		// "defaultnew" and "confluence" map to the same class.
		themeIndex.put("defaultnew", ThemeConfluence.class);
		themeIndex.put("defaultoriginal", ThemeDefault.class);

		themeIndex.put("django", ThemeDjango.class);
		themeIndex.put("eclipse", ThemeEclipse.class);
		themeIndex.put("emacs", ThemeEmacs.class);
		themeIndex.put("fadetogrey", ThemeFadeToGrey.class);
		themeIndex.put("mdultra", ThemeMDUltra.class);
		themeIndex.put("midnight", ThemeMidnight.class);
		themeIndex.put("rdark", ThemeRDark.class);

		themeIndex.put("confluence", ThemeConfluence.class);
	}

}
