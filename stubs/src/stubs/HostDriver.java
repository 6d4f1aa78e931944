/*
 * STAND-IN HOST AND VEHICLE BUS: runs MainActivity under Robolectric (in place of the head unit's
 * Android) and reads commands from standard input, one a line. Unless -Denergy.server is given,
 * it starts the stand-in server (StandInServer) on 127.0.0.1:8790 and points the app at it.
 *
 *   screen                      print the texts shown, dialogs and toasts included
 *   shot FILE.png               write a screenshot
 *   tap TEXT / long-press TEXT  click or long-press the view showing TEXT (exact, else contained)
 *   type N TEXT                 type TEXT into the N-th field (from 1) of the top window
 *   press X Y / drag X1 Y1 X2 Y2   touches at screenshot pixel coordinates
 *   vehicle ODO SOC FUEL SPEED CHARGING TRIP_ODO AVG_FUEL AVG_EV   the car's broadcast
 *   gps LAT LON                 a location fix
 *   wait SECONDS                let time pass (background work and delayed tasks run)
 *   back                        the back key
 *   restart                     close the app and start it again (its data stays)
 *   quit
 */
package stubs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melrotec.menglong.energy.MainActivity;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostDriver {
    private ActivityController<MainActivity> controller;
    private int toastsSeen;

    public static void main(String[] args) throws Exception {
        if (System.getProperty("energy.server") == null) {
            StandInServer server = new StandInServer(Integer.getInteger("stubs.port", 8790));
            System.setProperty("energy.server", server.url());
            System.out.println("stand-in server on " + server.url());
        }
        org.junit.runner.Result r = JUnitCore.runClasses(HostDriver.class);
        r.getFailures().forEach(f -> System.out.println("driver failed: " + f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** Starts the app; tests use it too. */
    public static ActivityController<MainActivity> start() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
            android.Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Lets looper time pass in small steps while the executor works in real time. */
    public static void settle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void run() throws Exception {
        controller = start();
        System.out.println("app started; commands: screen, shot, tap, long-press, type, press, drag, vehicle, gps, wait, back, restart, quit");
        settle(500);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] w = line.split("\\s+", 2);
            String arg = w.length > 1 ? w[1] : "";
            System.out.println("> " + line);
            try {
                if (!command(w[0], arg)) break;
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            settle(400);
            if (ShadowToast.shownToastCount() > toastsSeen) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            toastsSeen = ShadowToast.shownToastCount();
            MainActivity a = controller.get();
            if (a.isFinishing()) { System.out.println("app finished (closed)"); break; }
        }
        controller.pause().stop().destroy();
    }

    private boolean command(String cmd, String arg) throws Exception {
        MainActivity a = controller.get();
        String[] n = arg.split("\\s+");
        switch (cmd) {
            case "screen": screen(); return true;
            case "shot": shot(arg); return true;
            case "tap": case "long-press": {
                if (!tap(a, arg, cmd.equals("long-press"))) System.out.println("no view shows \"" + arg + "\"");
                return true;
            }
            case "type": {
                List<EditText> fields = fields(a);
                String[] t = arg.split(" ", 2);
                fields.get(Integer.parseInt(t[0]) - 1).setText(t.length > 1 ? t[1] : "");
                return true;
            }
            case "press": touch(Float.parseFloat(n[0]), Float.parseFloat(n[1]), Float.parseFloat(n[0]), Float.parseFloat(n[1])); return true;
            case "drag": touch(Float.parseFloat(n[0]), Float.parseFloat(n[1]), Float.parseFloat(n[2]), Float.parseFloat(n[3])); return true;
            case "vehicle": {
                double[] values = new double[n.length];
                for (int k = 0; k < n.length; k++) values[k] = Double.parseDouble(n[k]);
                a.sendBroadcast(vehicle(values));
                return true;
            }
            case "gps": {
                // The app asks for a fix at most every 60 s: let that pass first.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
                Location l = new Location(LocationManager.GPS_PROVIDER);
                l.setLatitude(Double.parseDouble(n[0]));
                l.setLongitude(Double.parseDouble(n[1]));
                l.setTime(System.currentTimeMillis());
                l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                LocationManager lm = (LocationManager) a.getSystemService(Activity.LOCATION_SERVICE);
                shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
                shadowOf(lm).simulateLocation(l);
                return true;
            }
            case "wait": settle((long) (Double.parseDouble(arg) * 1000)); return true;
            case "back": {
                a.onBackPressed();
                settle(200);
                if (shadowOf(a).isTaskMovedToBack()) System.out.println("app moved to the background");
                return true;
            }
            case "restart":
                controller.pause().stop().destroy();
                controller = start();
                return true;
            case "quit": return false;
            default: System.out.println("unknown command: " + cmd); return true;
        }
    }

    /** The car's broadcast: odo, soc, fuel, speed, charging (0/1), trip_odo, avg_fuel, avg_ev, in that order. */
    public static Intent vehicle(double... values) {
        Intent i = new Intent(MainActivity.ACTION_VEHICLE);
        String[] keys = { "odo", "soc", "fuel", "speed", "charging", "trip_odo", "avg_fuel", "avg_ev" };
        for (int k = 0; k < keys.length && k < values.length; k++) {
            if (keys[k].equals("charging")) i.putExtra(keys[k], (int) values[k]);
            else i.putExtra(keys[k], values[k]);
        }
        return i;
    }

    /** The activity's window, then each dialog that shows, topmost last. */
    public static List<View> windows(Activity a) {
        List<View> list = new ArrayList<>();
        list.add(a.getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) list.add(d.getWindow().getDecorView());
        return list;
    }

    /** The fields of the topmost window that has any (a licence dialog may lie above the input overlay). */
    public static List<EditText> fields(Activity a) {
        List<View> w = windows(a);
        List<EditText> fields = new ArrayList<>();
        for (int i = w.size() - 1; i >= 0 && fields.isEmpty(); i--) collect(w.get(i), EditText.class, fields);
        return fields;
    }

    /** Clicks (or long-presses) the view showing text, or its nearest clickable parent; false if none shows it. */
    public static boolean tap(Activity a, String text, boolean longPress) {
        View target = find(a, text);
        if (target == null) return false;
        while (!(longPress ? target.isLongClickable() : target.isClickable()) && target.getParent() instanceof View)
            target = (View) target.getParent();
        if (longPress) target.performLongClick(); else target.performClick();
        return true;
    }

    public static View find(Activity a, String text) {
        List<View> w = windows(a);
        for (boolean exact : new boolean[] { true, false }) {
            for (int i = w.size() - 1; i >= 0; i--) {
                List<TextView> views = new ArrayList<>();
                collect(w.get(i), TextView.class, views);
                // The input and notice overlays are last in the window, so they are searched first.
                for (int k = views.size() - 1; k >= 0; k--) {
                    String s = views.get(k).getText().toString();
                    if (exact ? s.equals(text) : s.contains(text)) return views.get(k);
                }
            }
        }
        return null;
    }

    public static <T> void collect(View v, Class<T> type, List<T> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    private void screen() {
        MainActivity a = controller.get();
        List<View> w = windows(a);
        for (int i = 0; i < w.size(); i++) {
            System.out.println(i == 0 ? "[window]" : "[dialog]");
            List<TextView> views = new ArrayList<>();
            collect(w.get(i), TextView.class, views);
            for (TextView t : views) if (t.getText().length() > 0) System.out.println("  " + t.getText().toString().replace("\n", "\n  "));
        }
        if (shadowOf(a).isTaskMovedToBack()) System.out.println("[app is in the background]");
    }

    private void layout(View root, int w, int h) {
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
    }

    private void shot(String file) throws Exception {
        View decor = controller.get().getWindow().getDecorView();
        int w = decor.getResources().getDisplayMetrics().widthPixels, h = decor.getResources().getDisplayMetrics().heightPixels;
        layout(decor, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        decor.draw(c);
        List<View> win = windows(controller.get());
        for (int i = 1; i < win.size(); i++) {
            View d = win.get(i);
            d.measure(View.MeasureSpec.makeMeasureSpec(Math.min(w, w * 3 / 5), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            d.layout(0, 0, d.getMeasuredWidth(), d.getMeasuredHeight());
            c.save();
            c.translate((w - d.getMeasuredWidth()) / 2f, (h - d.getMeasuredHeight()) / 2f);
            c.drawColor(0x66000000);
            d.draw(c);
            c.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("wrote " + file + " (" + w + "x" + h + ")");
    }

    private void touch(float x1, float y1, float x2, float y2) {
        View decor = controller.get().getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int s = 1; s <= 10; s++)
            decor.dispatchTouchEvent(MotionEvent.obtain(t, t + s * 20, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * s / 10, y1 + (y2 - y1) * s / 10, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, x2, y2, 0));
    }
}
