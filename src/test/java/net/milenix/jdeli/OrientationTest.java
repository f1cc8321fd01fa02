/*
 * Checks how Orientation maps EXIF values and names, and its quarter-turn and flip steps,
 * including wrap-round and null or unknown input.
 */
package net.milenix.jdeli;

import static net.milenix.jdeli.Orientation.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OrientationTest {

    @Test
    public void mapsTurnsAndFlips() {
        // EXIF value 6 maps to left, while 0 lies outside 1 to 8 and gives null rather than
        // throwing.
        assertEquals(left, fromValue(6));
        assertNull(fromValue(0));
        assertEquals(rightFlipped, fromName("rightFlipped"));
        // A null name falls back to normal, while an unknown name throws, as unknownNameFails
        // shows.
        assertEquals(normal, fromName(null));
        // quarter steps that wrap round, each keeping its flip
        assertEquals(right, normal.next());
        assertEquals(normal, left.next());
        assertEquals(left, normal.previous());
        assertEquals(normalFlipped, leftFlipped.next());
        assertEquals(normalFlipped, normal.flipped());
        assertEquals(left, leftFlipped.flipped());
        assertTrue(rightFlipped.isFlipped());
        assertFalse(upsideDown.isFlipped());
        // Plain and flipped quarter turns both count as rotated, but upsideDown, a half turn, does
        // not.
        assertTrue(left.isRotated());
        assertTrue(rightFlipped.isRotated());
        assertFalse(upsideDown.isRotated());
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownNameFails() {
        fromName("sideways");
    }
}
