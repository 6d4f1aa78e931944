/*
 * Checks province detection from GPS, live and provincial oil prices, grade and manual prices,
 * price refresh and tank settings. The before hook replaces the server with one built while
 * stubs.data points at a temporary copy of stubs/data, so a test can rewrite a price file without
 * touching the originals. gps advances the main looper 61 s, then feeds a GPS fix and waits.
 */
package com.melrotec.menglong.energy;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import stubs.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FuelTest extends AppTestBase {
    Path data;

    @Before
    public void serveACopyOfThePrices() throws Exception {
        data = Files.createTempDirectory("prices");
        try (var files = Files.list(Paths.get("stubs/data"))) {
            for (Path f : (Iterable<Path>) files::iterator) Files.copy(f, data.resolve(f.getFileName()));
        }
        server.stop();
        System.setProperty("stubs.data", data.toString());
        server = new StandInServer(0);
        // stubs.data is set only around the constructor call, and energy.server is pointed at the
        // new server's url.
        System.clearProperty("stubs.data");
        System.setProperty("energy.server", server.url());
        tap("知道了");
    }

    private void gps(double lat, double lon) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        // Time and elapsed realtime are set to now, so the fix carries current timestamps.
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled before the fix is simulated.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(l);
        settle(1500);
    }

    @Test
    public void gpsFixGivesTheProvinceAndItsLivePrice() {
        tap("油价");
        gps(39.9, 116.4);
        assertTrue(shows("北京（定位）"));
        assertTrue(shows("¥7.91/升（实时 · 北京）"));
        // 10, 10 lies in no province, so priceProvince becomes empty and the price shows as 未获取.
        gps(10, 10);
        assertEquals("", a.priceProvince);
        assertTrue(shows("未定位（定位）"));
        assertTrue(shows("未获取"));
    }

    @Test
    public void pickedProvinceIsKeptAndAutomaticGoesBackToGps() {
        tap("油价");
        gps(39.9, 116.4);
        edit("省份");
        // A picked province is kept across restart; 山东 is priced from the province table and 上海
        // from the live source, as the labels show.
        tap("山东");
        settle(1500);
        assertTrue(shows("¥7.85/升（省份油价 · 山东）"));
        restart();
        assertEquals("山东", a.manualProvince);
        tap("油价");
        edit("省份");
        tap("上海");
        settle(1500);
        assertTrue(shows("¥7.86/升（实时 · 上海）"));
        edit("省份");
        // Automatic clears manual_province, and the GPS province 北京 returns.
        tap("自动（按定位）");
        settle(1500);
        assertTrue(shows("北京（定位）"));
        assertEquals("", a.prefs.getString("manual_province", ""));
    }

    @Test
    public void gradeAndManualPricesDecideThePrice() {
        tap("油价");
        gps(39.9, 116.4);
        edit("油品标号");
        tap("95#汽油");
        settle(1000);
        assertTrue(shows("95#"));
        assertTrue(shows("¥8.42/升（实时 · 北京）"));
        edit("手动油价");
        // The two fields take the 92# and 95# prices in that order: with 95# selected 9.10 shows,
        // and switching to 92# gives 7.50.
        enter("7.5", "9.1");
        assertTrue(shows("¥9.10/升（手动）"));
        edit("油品标号");
        tap("92#汽油");
        settle(1000);
        assertTrue(shows("¥7.50/升（手动）"));
        assertEquals(7.5, a.oilPrice, 1e-6);
    }

    @Test
    public void refreshTakesNewPricesAndAFailedSourceKeepsTheLast() throws Exception {
        tap("油价");
        gps(39.9, 116.4);
        Path live = data.resolve("live-oil-prices.json");
        // Only the live file's copy changes, so after refresh the live price is 8.20 while the
        // province table stays at 7.88 and 8.39.
        Files.writeString(live, Files.readString(live).replace("7.91", "8.20"), StandardCharsets.UTF_8);
        tap("刷新油价");
        settle(1500);
        assertTrue(shows("¥8.20/升（实时 · 北京）"));
        assertEquals(7.88, a.provincePrices.get("北京"), 1e-9);
        assertEquals(8.39, a.provincePrices95.get("北京"), 1e-9);
        // With the server down, a refresh keeps the last prices.
        server.stop();
        tap("刷新油价");
        settle(1500);
        assertTrue(shows("¥8.20/升（实时 · 北京）"));
        assertEquals(7.88, a.provincePrices.get("北京"), 1e-9);
    }

    @Test
    public void tankAndCalibrationInputsAndSystemCalibration() {
        tap("油价");
        edit("油箱容积");
        enter("60");
        edit("油量校准系数");
        enter("1.2");
        assertTrue(shows("60 升"));
        assertEquals(1.2, a.fuelCalibration, 1e-9);
        // The system button resets calibration to 1.0 and stores it in fuel_calibration.
        tap("使用系统油量（校准 1.0）");
        assertEquals(1.0, a.fuelCalibration, 0);
        assertEquals(1.0f, a.prefs.getFloat("fuel_calibration", 0), 0);
    }

    @Test
    public void provinceLookupEdges() {
        assertEquals("北京", NetworkApi.findProvince(39.9, 116.4));
        assertEquals("", NetworkApi.findProvince(0, 0));
        // Points outside every province give an empty string.
        assertEquals("", NetworkApi.findProvince(10, 10));
        assertEquals("上海", NetworkApi.findProvince(31.2, 121.5));
        assertEquals("北京", NetworkApi.findProvince(41.1, 117.5));
    }
}
