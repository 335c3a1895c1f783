/** the ball of mode 2: it runs along the path until a handler takes it; the holder's count
 * falls by one each second it holds it, and a handler that touches the holder takes it over */
final class Cursor extends Entity {
    private int angle;
    private Handler holder;
    /**
     * heldTime collects milliseconds held toward the next whole second; changeTime is the clock
     * value of the last takeover.
     */
    private int heldTime, lastTime, changeTime;

    private Cursor(Main game) {
        super(game);
    }

    static final Cursor create(Main game) {
        Cursor cursor = new Cursor(game);
        cursor.position = Main.pack(0, Main.boundY[2] - Main.toFixed(1));
        cursor.lastTime = game.getClockValue();
        game.addEntity(cursor);
        return cursor;
    }

    final int getAngle() {
        return angle;
    }

    final Handler getHandler() {
        return holder;
    }

    public final int getLayer() {
        return -1;
    }

    public final boolean isIntangible() {
        return true;
    }

    public final void update() {
        int now = game.getClockValue();
        int elapsed = now - lastTime;
        lastTime = now;
        // A holder that has left the entity list drops the ball, which then moves on its own.
        if(holder != null && !holder.active) holder = null;
        if(holder == null) {
            long next = Main.addPacked(position, Main.packVector(angle, Main.toFixed(1)));
            if(game.isOnPath(next)) {
                position = next;
            } else {
                // A blocked step turns the ball 90 degrees, and it tries again on the next update.
                angle = Main.wrapAngle(angle, 90);
            }
        } else {
            position = holder.position;
            angle = holder.getAngle();
            // Drains whole seconds, so 2300 ms gives two decrements and leaves 300. At count 0 the
            // loop stops, and heldTime keeps growing.
            for(heldTime += elapsed; heldTime >= 1000 && holder.count > 0; heldTime -= 1000) {
                holder.count--;
            }
        }
        // A takeover can come only 1200 ms after the last one, and since changeTime starts at 0,
        // none happens before clock value 1200.
        if(now - changeTime < 1200) return;
        // The scan runs from the last handler down and stops at the first one in reach.
        for(int i = game.getHandlerCount() - 1; i >= 0; --i) {
            Handler handler = game.getHandler(i);
            if(handler != holder && canInteract(handler)) {
                holder = handler;
                heldTime = 0;
                changeTime = now;
                ActionItem.create(game, 3, position, handler.getColorIndex());
                game.playSound(13);
                return;
            }
        }
    }

    public final void draw() {
        game.drawCursorSprite(this);
    }
}
