/** a target of the one-player game: the handler that reaches it catches it */
final class Target extends Entity {
    private Target(Main game) {
        super(game);
    }

    /** places a target at a free spot of the arena */
    static final Target create(Main game) {
        Target target = new Target(game);
        for(int i = 0; i < 100; ++i) {
            target.position = Main.pack(Main.toFixed(Main.randomInt(61) - 30), Main.toFixed(Main.randomInt(61) - 30));
            if(game.isOnWall(target.position) && game.isFree(target, target.position)) break;
        }
        game.addEntity(target);
        return target;
    }

    public final int getLayer() {
        return -3;
    }

    public final void update() {
        for(int i = game.getHandlerCount() - 1; i >= 0; --i) {
            Handler handler = game.getHandler(i);
            if(canInteract(handler)) {
                remove();
                handler.count++;
                game.catchTarget(this, handler);
                return;
            }
        }
    }

    /** blinks while the time runs out */
    public final void draw() {
        if(game.getRemainingBudget() < 3000 && game.getTime() / 200 % 2 == 1) {
            game.drawTargetB(this);
        } else {
            game.drawTargetA(this);
        }
    }
}
