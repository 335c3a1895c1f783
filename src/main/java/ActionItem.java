/* an action entity, parameterized by a row of table 5 selected by its type */
class ActionItem extends Entity {
    private final int type;
    /** the time at creation */
    private final int startTime;
    /**
     * the value given at creation
     * @see #getValue()
     */
    private final int value;
    Handler handler;

    private ActionItem(Main g, int type, int value) {
        super(g);
        active = true;
        this.type = type;
        this.value = value;
        // The time at creation is the reference point for the time passed.
        startTime = getTime();
    }
    /** instead of creating instances, clients must use this factory method */
    static final ActionItem create(Main g, int type, long position, int value) {
        ActionItem item = new ActionItem(g, type, value);
        item.setPosition(position);
        g.addEntity(item);
        return item;
    }

    final int getValue() {
        return value;
    }

    private final int getParam(int param) {
        return Main.tableValue(5, type, param);
    }
    /**
     * the lifetime: three times the first parameter of this item's type
     */
    final int getLifetime() {
        // For example, a first parameter of 10 gives a lifetime of 30.
        return 3 * getParam(0);
    }

    /**
     * the time passed since creation, at most the lifetime
     */
    final int getAge() {
        // For example, a lifetime of 30 after 12 gives 12.
        return Main.min(getLifetime(), getTime() - startTime);
    }

    /** how much of the lifetime is left after the time passed since
     * creation, never below 0 */
    final int getRemaining() {
        // For example, a lifetime of 30 after 40 gives 0.
        return Main.max(0, getLifetime() - (getTime() - startTime));
    }

    public void update() {
        // The item expires once the time passed covers its lifetime.
        if(getRemaining() <= 0) {
            expire();
        }
    }

    public final int getLayer() {
        return 0;
    }
    public final boolean isIntangible() {
        return false;
    }

    public boolean canInteract(Entity other) {
        return false;
    }

    protected final int getSpeed() {
        return getParam(1);
    }

    /** has the game draw the item according to its type */
    public final void draw() {
        // Types above 4 draw nothing.
        switch(type) {
        case 0:
            game.drawActionA(this);
            break;
        case 1:
            game.drawActionB(this);
            break;
        case 2:
            game.drawActionNumbers(this);
            break;
        case 3:
            game.drawActionIcon(this);
            break;
        case 4:
            game.drawActionMarker(this);
            break;
        default:
            break;
        }
    }
}
