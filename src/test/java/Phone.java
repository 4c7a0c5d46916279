import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.assertTrue;

/**
 * Boots the game once in MicroEmulator's headless host, inside the test JVM, and plays it by
 * pressing keys through the canvas, as the device descriptor sends them.
 */
final class Phone
{
    static final int UP = -1;
    static final int DOWN = -6;
    static final int LEFT = -2;
    static final int RIGHT = -5;
    static final int FIRE = -20;
    static final int SOFT_LEFT = -21;
    static final int SOFT_RIGHT = -22;
    static final int ZERO = 48;

    /** Screen ids in the order the start went through them, and the transition it ran. */
    static final Vector<Integer> startScreens = new Vector<Integer>();
    static Transition startTransition;
    static int vibrations;
    static final Vector<String> messages = new Vector<String>();

    static synchronized void boot()
    {
        if(Engine.canvas != null)
        {
            return;
        }
        Thread watcher = new Thread(() -> {
            boolean asked;
            do
            {
                asked = Engine.menuActive && Engine.menuId == 13;
                if(Engine.canvas != null && (startScreens.isEmpty() || startScreens.lastElement() != Engine.canvas.screenId))
                {
                    startScreens.addElement(Engine.canvas.screenId);
                }
                if(GameCanvas.transition != null && startTransition == null)
                {
                    startTransition = GameCanvas.transition;
                }
                Thread.yield();
            }
            while(!asked);
        });
        watcher.start();
        Headless.main(new String[] {"--device", "device/device.xml", "--appclassloader", "system", "Engine"});
        waitFor(() -> !watcher.isAlive(), 30000);
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device)Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
            {
                if(method.getName().equals("vibrate"))
                {
                    vibrations++;
                }
                return method.invoke(device, args);
            }
        }));
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable)
            {
                messages.addElement(text);
            }
        });
    }

    /**
     * Presses a key and holds it until the frame loop has taken it, then releases it and returns
     * once the loop has acted on the press and the release.
     */
    static void press(int key)
    {
        Engine.canvas.keyPressed(key);
        waitForWholeFrame();
        Engine.canvas.keyReleased(key);
        waitForWholeFrame();
    }

    /**
     * Waits until a whole frame has run since the call. The loop sets lastFrameTime as a frame
     * ends, so the second end after the call closes a frame that began after it; once the loop
     * has ended, no frame comes.
     */
    static void waitForWholeFrame()
    {
        for(int end = 0; end < 2; end++)
        {
            long last = Engine.canvas.lastFrameTime;
            waitFor(() -> Engine.canvas.lastFrameTime != last || !Engine.canvas.running);
        }
    }

    static void press(int key, int times)
    {
        for(int i = 0; i < times; i++)
        {
            press(key);
        }
    }

    static void waitFor(BooleanSupplier condition, long millis)
    {
        long end = System.currentTimeMillis() + millis;
        while(!condition.getAsBoolean())
        {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    static void waitFor(BooleanSupplier condition)
    {
        waitFor(condition, 10000);
    }

    static void waitForScreen(int id)
    {
        waitFor(() -> Engine.canvas.screenId == id && GameCanvas.transition == null && !Engine.updatePending);
    }

    static void waitForMenu(int id)
    {
        waitFor(() -> Engine.menuActive && Engine.menuId == id && GameCanvas.transition == null && !Engine.updatePending);
    }

    /**
     * Lets the clock of the question set run out and waits for its result. The frame loop counts
     * the clock down as well, so the time is set until the set ends.
     */
    static void runOutOfTime()
    {
        waitFor(() -> {
            if(!GameCanvas.questionDone)
            {
                GameCanvas.timeLeft = (short)Math.min(GameCanvas.timeLeft, 1);
            }
            return GameCanvas.questionDone && Engine.canvas.screenId == 97 && GameCanvas.feedbackTimer > 0;
        });
    }

    /** Waits for a question, first leaving the zoomed picture that comes before a large one. */
    static void waitForQuestion()
    {
        waitFor(() -> (Engine.canvas.screenId == 81 || Engine.canvas.screenId == 83) && GameCanvas.transition == null && !Engine.updatePending);
        if(Engine.canvas.screenId == 83)
        {
            press(FIRE);
            waitForScreen(81);
        }
    }

    /**
     * Ends whatever runs and shows the main menu, the way menu 12's quit does, on the frame
     * loop's own thread.
     */
    static void mainMenu()
    {
        boot();
        waitFor(() -> GameCanvas.transition == null && !Engine.updatePending);
        if(Engine.canvas.paused)
        {
            press(ZERO);
        }
        Engine.pendingAction = 1 << 8 | 10;
        Engine.updatePending = true;
        waitForMenu(0);
    }

    /** Selects entry n of the menu on show with the fire key. */
    static void choose(int entry)
    {
        while(Engine.menuSelection != entry)
        {
            press(DOWN);
        }
        press(FIRE);
    }

    /** The row of selectedRow that holds answer n of the question on show. */
    static int rowOf(int answer)
    {
        return answer + GameCanvas.textPages + (GameCanvas.hasPicture ? 1 : 0);
    }

    /** The mask of the right answers of the question on show. */
    static int rightMask()
    {
        short item[] = GameCanvas.packData[GameCanvas.packIndex][GameCanvas.itemIndex];
        return item[item.length - 1];
    }

    /** Picks the right answers of the question on show and confirms them. */
    static void answerRight()
    {
        int mask = rightMask();
        for(int answer = 0; answer < GameCanvas.answerCount; answer++)
        {
            if((mask & 1 << answer) != 0)
            {
                select(rowOf(answer));
                press(FIRE);
                if(!GameCanvas.multiSelect)
                {
                    return;
                }
            }
        }
        select(GameCanvas.rowCount - 1);
        press(FIRE);
    }

    /** Picks a wrong answer of the question on show. */
    static void answerWrong()
    {
        int mask = rightMask();
        int answer = 0;
        while((mask & 1 << answer) != 0)
        {
            answer++;
        }
        select(rowOf(answer));
        press(FIRE);
        if(GameCanvas.multiSelect)
        {
            select(GameCanvas.rowCount - 1);
            press(FIRE);
        }
    }

    static void select(int row)
    {
        while(GameCanvas.selectedRow < row)
        {
            press(DOWN);
        }
        while(GameCanvas.selectedRow > row)
        {
            press(UP);
        }
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch(InterruptedException e)
        {
        }
    }
}
