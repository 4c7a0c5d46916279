/**
 * The loading step between screens. It becomes GameCanvas.transition and shows loading screen 9 at
 * once, runs canvas.prepareScreen(kind) on a thread of its own, and then hands nextState to the
 * frame loop, which carries it out through Engine.processPending and Engine.gotoMenu.
 */
public final class Transition implements Runnable
{
    public Transition(GameCanvas canvas, int kind, int nextState)
    {
        this.canvas = canvas;
        this.kind = kind;
        this.nextState = nextState;
        progress = 0;
        GameCanvas.transition = this;
        GameCanvas.switchScreen(9);
        new Thread(this).start();
    }

    public void run()
    {
        canvas.prepareScreen(kind);
        Engine.pendingAction = nextState;
        Engine.updatePending = true;
    }

    GameCanvas canvas;
    int kind;
    int nextState;
    int progress;
}
