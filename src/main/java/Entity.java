/** a game object in Main's entity list, at a packed fixed-point position */
class Entity {
    final Main game;
    /** whether the entity is in the game's list */
    boolean active;
    long position;
    private Entity next, previous;

    Entity(Main game) {
        this.game = game;
    }

    static final void link(Entity a, Entity b) {
        if(a != null) a.next = b;
        if(b != null) b.previous = a;
    }

    final Entity getNext() {
        return next;
    }

    final Entity getPrevious() {
        return previous;
    }

    final int getX() {
        return Main.unpackHigh(position);
    }

    final int getY() {
        return Main.unpackLow(position);
    }

    final long getPosition() {
        return position;
    }

    final void setPosition(long position) {
        this.position = position;
    }

    /** the game time scaled by the speed: it grows while the entity lives */
    final int getTime() {
        return (int)((long)game.getClockValue() * getSpeed() / 100);
    }

    protected int getSpeed() {
        return 100;
    }

    /** lower layers are drawn first */
    public int getLayer() {
        return 0;
    }

    /** whether the entity leaves its place free for others */
    public boolean isIntangible() {
        return false;
    }

    public boolean canInteract(Entity other) {
        return other != this && other.active
                && Main.packedWithin(position, other.position, getRadius() + other.getRadius());
    }

    int getRadius() {
        return Main.toFixed(5);
    }

    public void update() {
    }

    public void draw() {
    }

    void respawn() {
    }

    final void remove() {
        game.removeEntity(this);
    }

    final void expire() {
        if(active) remove();
    }

    void onAdded() {
        active = true;
    }

    void onRemoved() {
        active = false;
    }
}
