/*
 * Exercises the settings screen, where each value goes through its editor. Out-of-range or
 * non-numeric input is dropped, and accepted values survive a restart. set opens a row's editor by
 * name and submits one or more fields. Further tests cover cancelling, tab switching, the vehicle
 * type sent to the cloud once paired, and how the pair code is masked.
 */
package com.melrotec.menglong.energy;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends AppTestBase {
    @Before
    public void openSettings() {
        tap("知道了");
        tap("设置");
    }

    private void set(String name, String... values) {
        edit(name);
        enter(values);
    }

    @Test
    public void rangesKeepValidValuesOnly() {
        set("电池容量", "5");
        set("电池容量", "100");
        // 5 and 100 kWh are both refused, leaving the default 18.3.
        assertEquals(18.3, a.batteryKwh, 1e-6);
        set("电池容量", "60");
        set("电池容量", "sixty");
        // Non-numeric text is ignored, so 60 stays.
        assertEquals(60, a.batteryKwh, 0);
        set("充电系数", "1.51");
        set("充电系数", "1.0");
        // 1.51 is refused while 1.0 is taken; 1.5 is accepted just below.
        assertEquals(1.0, a.chargeFactor, 0);
        set("充电系数", "1.5");
        set("电价", "5");
        set("电价", "0");
        // Prices of 5 and 0 are refused, keeping 0.6.
        assertEquals(0.6, a.electricPrice, 1e-6);
        set("电价", "0.45");
        set("油箱容积", "0");
        set("油箱容积", "72.5");
        set("油量校准系数", "0.5");
        set("油量校准系数", "0.98");
        set("手动油价", "25", "8.1");
        assertTrue(shows("1.5"));
        assertTrue(shows("72.5 升"));
        // The manual price editor takes the 92 and 95 prices in that order. 25 is refused for 92,
        // which shows as not set, and 8.1 is kept for 95.
        assertTrue(shows("92# 未设   95# 8.1"));
        restart();
        assertEquals(60, a.batteryKwh, 1e-6);
        assertEquals(1.5, a.chargeFactor, 1e-6);
        assertEquals(0.45, a.electricPrice, 1e-6);
        assertEquals(72.5, a.tankLiters, 1e-6);
        assertEquals(0.98, a.fuelCalibration, 1e-6);
        assertEquals(0, a.manualPrice92, 0);
        assertEquals(8.1, a.manualPrice95, 1e-6);
    }

    @Test
    public void cancelClosesWithoutSavingAndTabsSwitch() {
        edit("电池容量");
        // fill types without submitting, so cancel must discard the typed 60.
        fill("60");
        tap("取消");
        assertNull(a.inputOverlay);
        assertEquals(18.3, a.batteryKwh, 1e-6);
        tap("云同步");
        assertEquals(2, a.settingsTab);
        assertTrue(shows("未绑定云同步"));
        tap("记录");
        assertNotNull(a.recordsBox);
    }

    @Test
    public void vehicleTypeIsKeptAndSentToTheCloudWhenPaired() {
        tap("云同步");
        edit("配对码");
        enter("abc123");
        // Pairing works in the background, so 3.5 s pass before the activity is read from the
        // controller again.
        settle(3500);
        a = controller.get();
        tap("设置");
        edit("车辆类型");
        tap("纯燃油");
        assertTrue(a.fuelVehicle);
        assertTrue(shows("剩余油量"));
        settle(500);
        // Once paired, the type change reaches the server under demo-driver.
        assertEquals("fuel", server.vehicleTypeOf("demo-driver"));
        restart();
        assertTrue(a.fuelVehicle);
        tap("设置");
        edit("车辆类型");
        tap("插电混动");
        assertFalse(a.fuelVehicle);
        assertTrue(shows("剩余电量 SoC"));
    }

    @Test
    public void pairCodeIsMaskedToggledStoredUpperCaseAndClearedToUnpair() {
        tap("云同步");
        edit("配对码");
        enter("zz9999");
        // Lowercase input is stored upper case.
        assertEquals("ZZ9999", a.prefs.getString("pair_code", ""));
        settle(1000);
        assertTrue(a.status.getText().toString().contains("配对码无效"));
        // The mask shows only the last two characters.
        assertTrue(shows("••••99"));
        // The two symbol buttons switch between the full code and the mask.
        tap("\ud83d\udc41");
        assertTrue(shows("ZZ9999"));
        tap("\ud83d\ude48");
        assertTrue(shows("••••99"));
        edit("配对码");
        // An empty entry clears the code and unpairs.
        enter("");
        assertEquals("", a.pairCode);
        assertTrue(shows("未设置"));
    }
}
