/**
 * a player: its aim turns round by itself, and its key makes it dash that way. A computer player
 * has no key and dashes when its aim points at its goal.
 */
final class Handler extends Entity {
    private final int index;
    private final int key;
    private final boolean cpu;
    private int angle;
    private long velocity;
    private int cooldown, spin, lastTime;
    /** catches in mode 0, hits in mode 1, seconds left to hold the ball in mode 2 */
    int count;
    private int badges, marks;
    int digitStyle;

    private Handler(Main game, int index, int key, boolean cpu) {
        super(game);
        this.index = index;
        this.key = key;
        this.cpu = cpu;
        digitStyle = index;
    }

    static final Handler create(Main game, int index, int key, boolean cpu) {
        Handler handler = new Handler(game, index, key, cpu);
        handler.respawn();
        game.addHandler(handler);
        game.addEntity(handler);
        return handler;
    }

    final int getKey() {
        return key;
    }

    final int getColorIndex() {
        return index;
    }

    final int getAngle() {
        return angle;
    }

    final boolean isSpinning() {
        return spin > 0;
    }

    final int getCooldown() {
        return cooldown;
    }

    final int getCount() {
        return count;
    }

    final int getBadgeCount() {
        return badges;
    }

    final int getMarkCount() {
        return marks;
    }

    final boolean isRingHidden() {
        return isSpinning();
    }

    /** a round won by reaching the highest count */
    final void onOverLimit() {
        badges++;
    }

    /** a round won by counting down to 0 */
    final void onEmpty() {
        marks++;
    }

    /** a new round: mode 1 counts up from 0, mode 2 down from the maximum */
    final void nextRound() {
        if(game.getMode() > 0) count = game.getMode() == 2 ? game.getMaxCount() : 0;
        cooldown = 0;
        spin = 0;
    }

    /** a new match */
    final void resetState() {
        count = 0;
        badges = 0;
        marks = 0;
    }

    /** back to its starting place, one of three around the centre */
    final void respawn() {
        position = Main.packVector(90 + index * 120, Main.toFixed(index == 0 && game.getHandlerCount() < 2 ? 0 : 20));
        velocity = 0;
        angle = Main.wrapAngle(270, index * 120);
        lastTime = game.getClockValue();
    }

    public final int getLayer() {
        return -2;
    }

    final int getRadius() {
        return Main.toFixed(7);
    }

    public final void update() {
        int now = game.getClockValue();
        int elapsed = Main.clamp(now - lastTime, 0, 500);
        lastTime = now;
        cooldown = Main.max(0, cooldown - elapsed);
        spin = Main.max(0, spin - elapsed);
        angle = Main.wrapAngle(angle, elapsed * 180 / 1000);
        if(cooldown == 0 && spin == 0 && (cpu ? wantsDash() : game.isKeyPressed(key))) {
            ActionItem.create(game, 4, position, 0);
            velocity = Main.packVector(angle, Main.toFixed(game.getDashSpeed()));
            cooldown = 1500;
        }
        long next = Main.addPacked(position, velocity);
        if(game.isOnWall(next)) {
            position = next;
            game.entityMoved(this, next);
        } else {
            velocity = Main.scalePacked(velocity, -128);
        }
        velocity = Main.scalePacked(velocity, 230);
        if(game.getMode() == 1) collide();
    }

    /** a dashing handler that hits a still one scores, and sends it spinning */
    private final void collide() {
        for(int i = game.getHandlerCount() - 1; i >= 0; --i) {
            Handler other = game.getHandler(i);
            if(!isSpinning() && canInteract(other) && !other.isSpinning() && game.distanceSq(velocity) > game.distanceSq(other.velocity)
                    && game.distanceSq(velocity) > Main.toFixed(2) * Main.toFixed(2)) {
                count++;
                other.spin = 1000;
                other.velocity = velocity;
                velocity = Main.scalePacked(velocity, -64);
                ActionItem.create(game, 1, other.position, 0);
                game.playSound(13);
            }
        }
    }

    /** whether the aim points at the goal: the nearest other handler in mode 1, the ball in mode 2 */
    private final boolean wantsDash() {
        Entity goal = game.getBall();
        if(game.getMode() == 1 || goal == null || !goal.active) {
            goal = null;
            for(int i = game.getHandlerCount() - 1; i >= 0; --i) {
                Handler other = game.getHandler(i);
                if(other != this && other.active && (goal == null
                        || game.distanceSq(Main.subPacked(other.position, position)) < game.distanceSq(Main.subPacked(goal.position, position)))) {
                    goal = other;
                }
            }
        } else if(((Cursor)goal).getHandler() == this) {
            return Main.randomInt(20) == 0;
        }
        if(goal == null) return false;
        long aim = Main.packVector(angle, 256);
        long way = Main.subPacked(goal.position, position);
        long dot = (long)Main.unpackHigh(aim) * Main.unpackHigh(way) + (long)Main.unpackLow(aim) * Main.unpackLow(way);
        // within about 25 degrees: cos^2 > 0.81
        return dot > 0 && dot * dot > 53084L * game.distanceSq(way);
    }

    /** the shadow, drawn under every entity */
    final void drawShadow() {
        game.drawShadow(this, 0);
    }

    public final void draw() {
        game.drawHandlerFace(this);
        game.drawHandlerBadge(this);
    }
}
