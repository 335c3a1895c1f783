/* an action entity, parameterized by a row of table 5 selected by its type */
class ActionItem extends Entity {
    private final int type;
    /** the time at creation */
    private final int extent;
    /**
     * the index given at creation
     * @see #getIndex()
     */
    private final int index;
    Handler handler;

    private ActionItem(Main g, int type, int index) {
        super(g);
        active = true;
        this.type = type;
        this.index = index;
        // The time at creation is the reference point for the time passed.
        extent = getTime();
    }
    /** instead of creating instances, clients must use this factory method */
    static final ActionItem create(Main g, int type, long time, int index) {
        ActionItem item = new ActionItem(g, type, index);
        item.setPosition(time);
        g.addEntity(item);
        return item;
    }

    final int getIndex() {
        return index;
    }

    private final int getParam(int param) {
        return Main.tableValue(5, type, param);
    }
    /**
     * three times the first parameter of this item's type
     */
    final int getParamBase() {
        // For example, a first parameter of 10 gives a base of 30.
        return 3 * getParam(0);
    }

    /**
     * the limit computed from the parameter base and the distance moved since creation
     */
    final int getLimit() {
        // For example, a base of 30 after moving 12 gives 12. Moving backwards gives a negative
        // value.
        return Main.min(getParamBase(), getTime() - extent);
    }

    /** how much of the parameter base is left after the distance moved since
     * creation, never below 0 */
    final int getRemaining() {
        // For example, a base of 30 after moving 40 gives 0.
        return Main.max(0, getParamBase() - (getTime() - extent));
    }

    public void update() {
        // The item expires once the distance it has moved covers its base.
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

    public final void draw() {
        dispatchEvent();
    }

    /** notifies the game according to the item's type */
    final void dispatchEvent() {
        // Types above 4 notify nothing.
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
