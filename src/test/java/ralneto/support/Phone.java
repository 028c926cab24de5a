package ralneto.support;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet suite JAR in MicroEmulator without a window and drives it as a user does:
 * commands by their labels, keys by their codes. The MIDlet's own screens come from its class
 * loader, so they are read through their public methods by reflection.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private Phone() {
    }

    /** Starts the suite and waits for its first screen. */
    static Displayable start() {
        Headless.main(new String[] { "--rms", "memory", System.getProperty("suite.jar") });
        return next(null);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** The form that the MIDlet shows while a worker thread builds the next screen. */
    static boolean isWaiting(Displayable d) {
        return d instanceof Form && "MHD v mobilu".equals(d.getTitle());
    }

    /** Waits until the current screen is another one than before and not the wait form. */
    static Displayable next(Displayable before) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (d != null && d != before && !isWaiting(d))
                return d;
            Thread.yield();
        }
        fail("the screen did not change from " + before + ", now " + current());
        return null;
    }

    /** Waits until the events queued so far, keys and screen changes, are handled. */
    static void sync() {
        CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        try {
            assertTrue(done.await(20, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void keys(int... codes) {
        for (int code : codes)
            display().keyPressed(code);
        sync();
    }

    /** Runs the command with this label on the current screen. */
    static void press(String label) {
        Displayable d = current();
        display().commandAction(command(d, label), d);
        sync();
    }

    /** Runs a command and waits for the screen it leads to. */
    static Displayable go(String label) {
        Displayable before = current();
        press(label);
        return next(before);
    }

    /** Presses FIRE on the current screen and waits for the screen it leads to. */
    static Displayable fire() {
        Displayable before = current();
        keys(FIRE);
        return next(before);
    }

    /** Chooses an entry of a javax List, as its select key does. */
    static Displayable choose(int index) {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        display().commandAction(List.SELECT_COMMAND, list);
        return next(list);
    }

    /** Moves a board's selection to the first column of an hour, from whatever hour it shows. */
    static void toHour(int hour) {
        int[] codes = new int[23 + hour];
        java.util.Arrays.fill(codes, UP);
        java.util.Arrays.fill(codes, 23, codes.length, DOWN);
        keys(codes);
    }

    /** Moves down a MIDlet list from its first entry and selects the entry. */
    static Displayable pick(int index) {
        int[] downs = new int[index];
        java.util.Arrays.fill(downs, DOWN);
        keys(downs);
        return fire();
    }

    /** Dismisses the alert on the screen and waits for the screen after it. */
    static Displayable dismiss() {
        Alert alert = (Alert) current();
        display().commandAction(Alert.DISMISS_COMMAND, alert);
        return next(alert);
    }

    /** Sets the search date through "Zmena data" and returns to the menu. */
    static void setDate(int day, int month, int year) {
        choose(3);
        ((DateField) ((Form) current()).get(0)).setDate(date(day, month, year, 12, 0));
        go("Ok");
    }

    static java.util.Date date(int day, int month, int year, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTime();
    }

    static Command command(Displayable d, String label) {
        for (Object c : (Vector<?>) call(d, Displayable.class, "getCommands"))
            if (((Command) c).getLabel().equals(label))
                return (Command) c;
        fail("no command " + label + " on " + d);
        return null;
    }

    /** Calls a method of a MIDlet object by its name. */
    static Object call(Object target, String name, Object... args) {
        return call(target, target.getClass(), name, args);
    }

    private static Object call(Object target, Class<?> type, String name, Object... args) {
        for (Method m : type.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
        throw new AssertionError("no method " + name);
    }

    static Object field(Object target, String name) {
        try {
            java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The title of a MIDlet list (ListScreen). */
    static String title(Displayable list) {
        return (String) call(field(list, "model"), "getName");
    }

    /** The entries that a MIDlet list (ListScreen) shows. */
    static String[] entries(Displayable list) {
        String[] texts = new String[(Integer) call(field(list, "model"), "getCount")];
        for (int i = 0; i < texts.length; i++)
            texts[i] = (String) call(list, "getItemText", i);
        return texts;
    }
}
