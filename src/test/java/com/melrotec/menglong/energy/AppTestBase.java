/*
 * Gives each test a running StandInServer and a started MainActivity, with helpers that find views
 * by their shown text and wait a fixed time after every action so posted work can run. The
 * server's url goes into the energy.server property before HostDriver.start, and a is read again
 * whenever the activity is replaced.
 */
package com.melrotec.menglong.energy;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.HostDriver;
import stubs.StandInServer;

/** Starts the stand-in server and the app as the README's start does; helpers act as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    StandInServer server;
    ActivityController<MainActivity> controller;
    MainActivity a;

    @Before
    public void startApp() throws Exception {
        server = new StandInServer(0);
        System.setProperty("energy.server", server.url());
        controller = HostDriver.start();
        a = controller.get();
        settle(300);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void restart() {
        // The old activity is paused, stopped and destroyed before a new one starts, so references
        // taken from the old a are stale afterwards.
        controller.pause().stop().destroy();
        controller = HostDriver.start();
        a = controller.get();
        settle(300);
    }

    void settle(long ms) {
        HostDriver.settle(ms);
    }

    void tap(String text) {
        // A false result means no view shows the text, so the test fails here instead of at a
        // later assertion.
        if (!HostDriver.tap(a, text, false)) throw new AssertionError("nothing shows " + text);
        settle(300);
    }

    void longPress(String text) {
        if (!HostDriver.tap(a, text, true)) throw new AssertionError("nothing shows " + text);
        settle(300);
    }

    /** Presses the edit button of the settings line named name. */
    void edit(String name) {
        // Assumes the edit button is the last child of the row that holds the named label.
        android.view.ViewGroup row = (android.view.ViewGroup) HostDriver.find(a, name).getParent();
        row.getChildAt(row.getChildCount() - 1).performClick();
        settle(300);
    }

    boolean shows(String text) {
        return HostDriver.find(a, text) != null;
    }

    /** Fills the top window's fields in order and presses OK. */
    void enter(String... values) {
        fill(values);
        tap("确定");
    }

    void fill(String... values) {
        List<EditText> fields = HostDriver.fields(a);
        // Values go to fields by index; more values than fields throws from get, and fewer leave
        // the remaining fields untouched.
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
    }

    void vehicle(double odo, double soc, double fuel, double speed, int charging, double avgFuel, double avgEv) {
        a.sendBroadcast(HostDriver.vehicle(odo, soc, fuel, speed, charging, 0, avgFuel, avgEv));
        settle(200);
    }
}
