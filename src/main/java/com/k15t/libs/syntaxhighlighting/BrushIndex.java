package com.k15t.libs.syntaxhighlighting;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import syntaxhighlighter.brush.Brush;
import syntaxhighlighter.brush.BrushAS3;
import syntaxhighlighter.brush.BrushAppleScript;
import syntaxhighlighter.brush.BrushBash;
import syntaxhighlighter.brush.BrushCSharp;
import syntaxhighlighter.brush.BrushColdFusion;
import syntaxhighlighter.brush.BrushCpp;
import syntaxhighlighter.brush.BrushCss;
import syntaxhighlighter.brush.BrushDelphi;
import syntaxhighlighter.brush.BrushDiff;
import syntaxhighlighter.brush.BrushErlang;
import syntaxhighlighter.brush.BrushGroovy;
import syntaxhighlighter.brush.BrushJScript;
import syntaxhighlighter.brush.BrushJava;
import syntaxhighlighter.brush.BrushJavaFX;
import syntaxhighlighter.brush.BrushPerl;
import syntaxhighlighter.brush.BrushPhp;
import syntaxhighlighter.brush.BrushPlain;
import syntaxhighlighter.brush.BrushPowerShell;
import syntaxhighlighter.brush.BrushPython;
import syntaxhighlighter.brush.BrushRuby;
import syntaxhighlighter.brush.BrushSass;
import syntaxhighlighter.brush.BrushScala;
import syntaxhighlighter.brush.BrushSql;
import syntaxhighlighter.brush.BrushVb;
import syntaxhighlighter.brush.BrushXml;

/**
 * <p/>
 * Matches SyntaxHighlighter brush names and file extensions to their respective brush implementations.
 */
class BrushIndex implements Index<Brush> {

	private final static Logger logger = LoggerFactory.getLogger(BrushIndex.class);

	/**
	 * Maps names and file extensions to brush classes rather than instances, so every lookup
	 * builds a fresh brush and no instance is shared between callers.
	 */
	private Map<String, Class<? extends Brush>> brushIndex;

	public BrushIndex() {
		buildIndex();
	}

	/**
	 * Keys are matched exactly, with no case folding, so "Java" finds nothing. Unknown names
	 * return null, as do failed instantiations (after logging), and the highlighter treats both as
	 * an unknown language.
	 */
	public Brush lookup(String name) {
		try {
			Class<? extends Brush> brushClass = brushIndex.get(name);
			if (brushClass == null) {
				return null;
			}
			// Requires an accessible no-arg constructor. Any failure is caught here rather than
			// propagated.
			return brushClass.newInstance();
		} catch (Exception e) {
			logger.error("Failed to instantiate brush for extension '" + name + "'.", e);
			return null;
		}
	}

	/**
	 * This key is also present in the index, mapped to the same class as getDefault().
	 */
	public String getDefaultName() {
		return "java";
	}

	/**
	 * Not cached, so each call returns a new instance.
	 */
	public Brush getDefault() {
		return new BrushJava();
	}

	private void buildIndex() {
		logger.debug("Building brush index.");

		// Filled once by the constructor and only read afterwards.
		brushIndex = new HashMap<String, Class<? extends Brush>>();

		brushIndex.put("actionscript3", BrushAS3.class);
		brushIndex.put("as", BrushAS3.class);

		brushIndex.put("applescript", BrushAppleScript.class);
		brushIndex.put("scpt", BrushAppleScript.class);

		brushIndex.put("bash", BrushBash.class);
		brushIndex.put("sh", BrushBash.class);

		// The hash sign is part of the key, so the language string must contain it literally.
		brushIndex.put("c#", BrushCSharp.class);
		brushIndex.put("cs", BrushCSharp.class);

		brushIndex.put("cpp", BrushCpp.class);
		brushIndex.put("c", BrushCpp.class);

		brushIndex.put("css", BrushCss.class);

		brushIndex.put("coldfusion", BrushColdFusion.class);
		brushIndex.put("cfm", BrushColdFusion.class);
		brushIndex.put("cfml", BrushColdFusion.class);

		brushIndex.put("delphi", BrushDelphi.class);
		brushIndex.put("pas", BrushDelphi.class);

		brushIndex.put("diff", BrushDiff.class);
		brushIndex.put("patch", BrushDiff.class);

		brushIndex.put("erl", BrushErlang.class);

		brushIndex.put("groovy", BrushGroovy.class);

		// HTML-like names all share the XML brush.
		brushIndex.put("xml", BrushXml.class);
		brushIndex.put("html", BrushXml.class);
		brushIndex.put("xhtml", BrushXml.class);
		brushIndex.put("xslt", BrushXml.class);

		brushIndex.put("java", BrushJava.class);

		brushIndex.put("jfx", BrushJavaFX.class);
		brushIndex.put("fx", BrushJavaFX.class);

		brushIndex.put("js", BrushJScript.class);
		brushIndex.put("es", BrushJScript.class);

		brushIndex.put("php", BrushPhp.class);
		brushIndex.put("php3", BrushPhp.class);
		brushIndex.put("php4", BrushPhp.class);
		brushIndex.put("php5", BrushPhp.class);
		brushIndex.put("phps", BrushPhp.class);
		brushIndex.put("phtml", BrushPhp.class);

		brushIndex.put("perl", BrushPerl.class);
		brushIndex.put("pl", BrushPerl.class);
		brushIndex.put("pm", BrushPerl.class);
		// The single-letter "t" is a Perl extension, so a language of "t" selects Perl.
		brushIndex.put("t", BrushPerl.class);

		// Any of these keys selects the unstyled brush, rather than falling back to the Java
		// default.
		brushIndex.put("text", BrushPlain.class);
		brushIndex.put("plain", BrushPlain.class);
		brushIndex.put("txt", BrushPlain.class);

		brushIndex.put("powershell", BrushPowerShell.class);
		brushIndex.put("ps1", BrushPowerShell.class);

		brushIndex.put("python", BrushPython.class);
		brushIndex.put("py", BrushPython.class);

		brushIndex.put("ruby", BrushRuby.class);
		brushIndex.put("rb", BrushRuby.class);
		brushIndex.put("rbw", BrushRuby.class);

		brushIndex.put("sql", BrushSql.class);

		brushIndex.put("sass", BrushSass.class);
		brushIndex.put("scss", BrushSass.class);

		brushIndex.put("scala", BrushScala.class);
		brushIndex.put("scl", BrushScala.class);

		brushIndex.put("vb", BrushVb.class);
		brushIndex.put("vbs", BrushVb.class);
	}

}
