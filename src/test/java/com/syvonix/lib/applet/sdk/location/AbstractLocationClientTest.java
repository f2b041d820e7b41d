/*
 * Tests of AbstractLocationClient's start state, coordinate conversion and pause and resume rules,
 * using a GcjClient subclass that reports one fixed GCJ02 point, converted to the client's
 * coordinate type, each time it starts. Recorder counts starts and keeps every location, so a test
 * can tell a fresh start from a resume that reports again. Flags passed to the constructor choose
 * single update and background use, which decide whether pause may stop the client.
 */
package com.syvonix.lib.applet.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.syvonix.lib.applet.sdk.location.model.Location;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbstractLocationClientTest {

    /** Records what a client reports. */
    static class Recorder implements LocationCallback {
        /**
         * Number of times the client reported a start.
         */
        int starts;
        final List<Location> locations = new ArrayList<>();

        @Override public void onStartLocation() { starts++; }
        @Override public void onLocationResult(Location location) { locations.add(location); }
        /**
         * Failures are ignored; no test here expects one.
         */
        @Override public void onFailure(String error) { }
    }

    /** A provider that reports one GCJ02 fix in the client's coordinate type on each start. */
    static class GcjClient extends AbstractLocationClient {
        /**
         * Counts stopLocation calls, so a test can show a client was never stopped.
         */
        int stops;

        GcjClient(boolean singleUpdate, boolean allowBackground, CoordType type, LocationCallback cb) {
            super(singleUpdate, allowBackground, true, type, cb);
        }

        @Override public void startLocation() {
            // The base class's onStartLocation is what makes isStarted true and what reaches the
            // recorder's onStartLocation.
            onStartLocation();
            // Converts the fixed point from GCJ02 to this client's type, so the reported location
            // matches the type it names.
            Coordinate c = convertCoordinate(new Coordinate(39.908722, 116.397499), CoordType.GCJ02, getCoordType());
            getCallback().onLocationResult(new Location(getCoordType().name(),
                    c.getLatitude(), c.getLongitude(), 10, 0, 0, 0, 10));
        }

        @Override public void stopLocation() {
            stops++;
            // Counting happens before the base class's own stop logic runs.
            super.stopLocation();
        }

        /**
         * Exposes the protected conversion so tests can call it with any pair of types.
         */
        Coordinate convert(double lat, double lng, CoordType from, CoordType to) {
            return convertCoordinate(new Coordinate(lat, lng), from, to);
        }
    }

    @Test
    public void startedClientDeliversConvertedLocation() {
        Recorder recorder = new Recorder();
        GcjClient client = new GcjClient(true, false, CoordType.BD09LL, recorder);
        client.startLocation();
        assertTrue(client.isStarted());
        assertEquals(1, recorder.starts);
        Location location = recorder.locations.get(0);
        assertEquals("BD09LL", location.getCoordType());
        // GCJ02 converted to BD09LL gives these values within 1e-5.
        assertEquals(39.915065, location.getLatitude(), 1e-5);
        assertEquals(116.403872, location.getLongitude(), 1e-5);
    }

    @Test
    public void conversionPairs() {
        GcjClient client = new GcjClient(true, false, CoordType.WGS84, new Recorder());
        Coordinate same = new Coordinate(39.9, 116.4);
        // Converting to the same type returns an equal coordinate.
        assertEquals(same, client.convert(39.9, 116.4, CoordType.BD09LL, CoordType.BD09LL));
        // BD09LL back to GCJ02 returns the fixed point used in startLocation.
        Coordinate gcj = client.convert(39.915065, 116.403872, CoordType.BD09LL, CoordType.GCJ02);
        assertEquals(39.908722, gcj.getLatitude(), 1e-5);
        assertEquals(116.397499, gcj.getLongitude(), 1e-5);
        Coordinate wgs = client.convert(39.915065, 116.403872, CoordType.BD09LL, CoordType.WGS84);
        Coordinate wgsFromGcj = client.convert(39.908722, 116.397499, CoordType.GCJ02, CoordType.WGS84);
        // BD09LL to WGS84 gives the same latitude as going from GCJ02 to WGS84 for the matching
        // point.
        assertEquals(wgsFromGcj.getLatitude(), wgs.getLatitude(), 1e-5);
        assertThrows(IllegalArgumentException.class,
                () -> client.convert(39.9, 116.4, CoordType.WGS84, CoordType.BD09LL));
    }

    @Test
    public void continuousForegroundClientPausesAndResumesWithoutSecondStart() {
        Recorder recorder = new Recorder();
        GcjClient client = new GcjClient(false, false, CoordType.GCJ02, recorder);
        // Pause fails on a client that has not started.
        assertFalse("not started yet", client.pause());
        client.startLocation();
        // A continuous client without background use stops when paused.
        assertTrue(client.pause());
        assertFalse(client.isStarted());
        // Resume starts reporting again yet starts stays at 1, so a resume is not reported as a
        // new start.
        assertTrue(client.resume());
        assertTrue(client.isStarted());
        assertEquals(1, recorder.starts);
        assertEquals(2, recorder.locations.size());
        // Once resumed, a second resume fails because nothing is paused.
        assertFalse("not paused any more", client.resume());
    }

    @Test
    public void singleUpdateAndBackgroundClientsKeepRunning() {
        GcjClient single = new GcjClient(true, false, CoordType.GCJ02, new Recorder());
        single.startLocation();
        // A single-update client refuses to pause.
        assertFalse(single.pause());
        GcjClient background = new GcjClient(false, true, CoordType.GCJ02, new Recorder());
        background.startLocation();
        // A client allowed to run in the background refuses to pause, stays started and is never
        // stopped.
        assertFalse(background.pause());
        assertTrue(background.isStarted());
        assertEquals(0, background.stops);
    }
}
