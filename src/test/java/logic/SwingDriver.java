package logic;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Drives the plug-ins' dialogs as a user would: finds what a showing window holds and presses it. */
final class SwingDriver {
    /**
     * A cached pool gives each blocked call its own thread; idle threads end after 60 s.
     */
    private static final ExecutorService background = Executors.newCachedThreadPool();

    private SwingDriver() {
    }

    /** Runs a call that blocks on a dialog in the background. */
    static <T> Future<T> inBackground(Callable<T> call) {
        return background.submit(call);
    }

    /** Waits up to 30 s for a component of this type in a showing window that passes the test. */
    static <T extends Component> T await(Class<T> type, Predicate<T> test) {
        // Polled every 100 ms, so about 300 rounds before failing.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                // Closed windows stay in getWindows, so only showing ones are searched.
                T hit = w.isShowing() ? find(w, type, test) : null;
                if (hit != null) {
                    return hit;
                }
            }
            sleep(100);
        }
        throw new AssertionError("No " + type.getSimpleName() + " showing");
    }

    private static <T extends Component> T find(Component c, Class<T> type, Predicate<T> test) {
        // The component itself must show too, so hidden cards or tabs are skipped.
        if (type.isInstance(c) && c.isShowing() && test.test(type.cast(c))) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T hit = find(child, type, test);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /** Presses the showing button whose text contains this text. */
    static void press(String text) {
        // The first match wins, so a text shared by two showing buttons may press the wrong one.
        AbstractButton b = await(AbstractButton.class, x -> x.getText() != null && x.getText().contains(text));
        // An option pane resets its value when its window is shown: wait until that is done.
        synchronized (b.getTreeLock()) {
            b.getTreeLock().notifyAll();
        }
        // An empty task on the EDT waits until the events queued before it have run.
        onEdt(() -> { });
        onEdt(b::doClick);
    }

    static void onEdt(Runnable r) {
        try {
            // A failure inside r, or an interrupt while waiting, becomes a test failure.
            SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is kept; await then keeps polling until its deadline.
            Thread.currentThread().interrupt();
        }
    }
}
