/*
 * Checks that FaceJsonParser.parseFaces reads a JSON object whose "Face" array holds entries with
 * a name and x and y integer arrays. Each entry becomes a FaceData. Parsing keeps the entries
 * before the first bad one, and an object without the array or text that is not JSON gives an
 * empty list.
 */
package com.km.morph.facejson;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceJsonParserTest {

    @Test
    public void parsesNamesAndPoints() {
        List<FaceData> faces = FaceJsonParser.parseFaces(
                "{\"Face\":[{\"name\":\"a.jpg\",\"x\":[1,2],\"y\":[3,4]},{\"name\":\"b.jpg\",\"x\":[5],\"y\":[6]}]}");
        assertEquals(2, faces.size());
        assertEquals("a.jpg", faces.get(0).getName());
        assertArrayEquals(new int[]{1, 2}, faces.get(0).getXs());
        assertArrayEquals(new int[]{3, 4}, faces.get(0).getYs());
        assertArrayEquals(new int[]{6}, faces.get(1).getYs());
    }

    /**
     * An entry without "y" still yields a FaceData, but reading its ys throws
     * NullPointerException, and the test passes only if that throw happens.
     */
    @Test(expected = NullPointerException.class)
    public void faceWithoutYHasNoYs() {
        List<FaceData> faces = FaceJsonParser.parseFaces("{\"Face\":[{\"name\":\"a.jpg\",\"x\":[1]}]}");
        assertEquals(1, faces.size());
        faces.get(0).getYs();
    }

    @Test
    public void badEntryStopsParsingThere() {
        // The second entry's x holds a string, so only the entry before it comes back, and the
        // third entry, which has no points, adds nothing.
        List<FaceData> faces = FaceJsonParser.parseFaces(
                "{\"Face\":[{\"name\":\"a\",\"x\":[1],\"y\":[2]},{\"name\":\"b\",\"x\":[\"no\"],\"y\":[2]},{\"name\":\"c\"}]}");
        assertEquals(1, faces.size());
        assertEquals("a", faces.get(0).getName());
        assertEquals(0, FaceJsonParser.parseFaces("{}").size());
        assertEquals(0, FaceJsonParser.parseFaces("not json").size());
    }
}
