package com.k15t.scroll.confluence.integration.versions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * An export is a Scroll Versions export as soon as a version, variant or language is given.
 */
public class ScrollVersionsCoordinatesTest {

    @Test
    public void blankCoordinatesAreNoScrollVersionsExport() {
        assertFalse(new ScrollVersionsCoordinates(42L, null, "", " ").hasValidCoordinates());
    }

    @Test
    public void anyOneCoordinateMakesAScrollVersionsExport() {
        assertTrue(new ScrollVersionsCoordinates(42L, "v1", null, null).hasValidCoordinates());
        assertTrue(new ScrollVersionsCoordinates(42L, null, "var", null).hasValidCoordinates());
        assertTrue(new ScrollVersionsCoordinates(42L, null, null, "de").hasValidCoordinates());
    }
}
