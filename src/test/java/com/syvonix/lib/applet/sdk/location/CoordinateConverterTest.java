/*
 * Checks CoordinateConverter's WGS84 and GCJ02 conversions: a point inside China is shifted by
 * between 0.001 and 0.01 degrees and converts back within 1e-4, while a point outside China is
 * returned unchanged.
 */
package com.syvonix.lib.applet.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoordinateConverterTest {

    private final CoordinateConverter converter = new CoordinateConverter();

    @Test
    public void wgs84PointInChinaIsShiftedAndComesBack() {
        Coordinate gcj = converter.wgs84ToGcj02(39.9087, 116.3975);
        double shift = Math.hypot(gcj.getLatitude() - 39.9087, gcj.getLongitude() - 116.3975);
        assertTrue("shift " + shift, shift > 0.001 && shift < 0.01);
        Coordinate back = converter.gcj02ToWgs84(gcj.getLatitude(), gcj.getLongitude());
        assertEquals(39.9087, back.getLatitude(), 1e-4);
        assertEquals(116.3975, back.getLongitude(), 1e-4);
    }

    @Test
    public void pointOutsideChinaIsNotShifted() {
        // Comparing whole coordinates relies on Coordinate's equals comparing latitude and
        // longitude.
        assertEquals(new Coordinate(48.8584, 2.2945), converter.wgs84ToGcj02(48.8584, 2.2945));
    }
}
