/** a millisecond clock that advances by the real time between its updates while it runs */
final class Clock {
    private int time;
    private long last = System.currentTimeMillis();
    private boolean running = true;

    final int getTime() {
        return time;
    }

    final void update() {
        long now = System.currentTimeMillis();
        if(running) time += (int)(now - last);
        last = now;
    }

    final void tick() {
        update();
    }

    /** drops the real time passed since the last update */
    final void reset() {
        last = System.currentTimeMillis();
    }

    final void start() {
        resume();
    }

    final void stop() {
        pause();
    }

    final void pause() {
        update();
        running = false;
    }

    final void resume() {
        reset();
        running = true;
    }
}
