import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** controller of the game's state machine: menu items, actions, timeouts and
 * intro actions of each state */
final class GameController {
    /* we have 14 menu items, which are distributed over the screens via bitflags */
    private static long[] activeMasks = new long[14];
    /**
     * The selected queue position for each state, so state numbers must stay below 32.
     */
    private static int[] selectedIndex = new int[32];
    private static Main game;

    /* clock functionality */
    private static final Clock clock = new Clock();
    static final int getTime() {
        return clock.getTime();
    }
    static final int getElapsed() {
        // stateStartTime is set in updateTimeout each time a state is entered.
        return getTime() - stateStartTime;
    }

    /** the current state */
    private static int currentState = 0;
    static final int getState() {
        return currentState;
    }

    /* slot stuff */
    /** menu table entries placed in the slots, -1 when empty */
    private static int[] slots = new int[4];
    /** slot captions are stored as indices into the menu table
     * @see Main#getFixedString(int) */
    static final String getSlotText(int s) {
        // -1 means the slot is empty.
        int idx = slots[s];
        if(idx == -1) return null;
        return game.getFixedString(idx);
    }
    /** slot actions are entries into the menu table
     * @see #activateItem(int) */
    static final void activateSlot(int s) {
        int idx = slots[s];
        if(idx == -1) return;
        activateItem(idx);
    }

    /* queue stuff: when the game state initializes, additional buttons can be
     * enqueued in its order, the first being index 0 */
    private static int[] queue = new int[16];
    private static int queueSize;
    static final int getQueueSize() {
        return queueSize;
    }

    static final int getSelection() {
        return selectedIndex[currentState];
    }
    static final void setSelection(int index) {
        selectedIndex[currentState] = index;
        markDirty(false);
    }
    static final void activateSelection() {
        if(!game.isRunning()) return;
        int index = selectedIndex[currentState];
        // The selection is a position in the queue, not a menu item index.
        activateItem(queue[index]);
    }

    /** whether the last state change occurred after the last draw */
    private static boolean needsRedraw;
    /** whether the last redraw due to a state change must do a full repaint */
    private static boolean forceRedraw;
    static final void markDirty(boolean forced) {
        needsRedraw = true;
        // A forced request stays set until a draw clears it, so a later unforced mark cannot
        // cancel it.
        forceRedraw = forceRedraw || forced;
    }
    static final boolean needsDraw() {
        // Column 2 of the state row is nonzero for states that must redraw on every call.
        boolean everyFrame = Main.tableValue(0, currentState, 2) != 0;
        if(!needsRedraw && !everyFrame) return false;
        return true;
    }
    static final boolean isForceRedraw() {
        return forceRedraw;
    }

    /* timeout stuff */
    /** the game time at which the current state times out; after it, item 14
     *  is activated */
    private static int stateStartTime, timeoutAt = Integer.MAX_VALUE;

    /* background management */
    private static boolean introPlayed;
    /** whether the draw method was called once since the last state change. this is used
     * to ensure that a game stand-by state is drawn once before intro animations are played */
    private static boolean drawn;

    /* lifecycle methods */
    static final void startClock() {
        if(!game.isRunning()) return;
        clock.start();
    }
    static final void stopClock() {
        if(!game.isRunning()) return;
        clock.stop();
    }
    static final void resetClock() {
        clock.reset();
    }
    private static final void enterDefaultState() {
        changeState(5);
    }

    static final boolean handleKey(int gameAction) {
        switch(gameAction) {
        case Canvas.FIRE:
            /* FIRE runs the FIRE item of the current state */
            if(tryFireItem()) return true;
            break;
        }
        return false;
    }

    /** runs the FIRE item of the current state, if it has one */
    private static final boolean tryFireItem() {
        int idx = Main.tableValue(0, currentState, 3);
        if(idx != -1) {
            activateItem(idx);
            // Called only after the FIRE item has run.
            game.onPause();
            return true;
        }
        return false;
    }

    static final void draw(Graphics g) {
        if(!game.isRunning()) return; /* don't draw if the game is not running */
        if(!needsDraw()) return; /* only draw if necessary */

        // Cleared before drawing, so a markDirty call made during drawing triggers another draw.
        needsRedraw = false;

        /* do the base drawing */
        game.setGraphics(g);

        // State 0 has no case and draws only the base.
        switch(currentState) {
        case 1:
            game.drawState1();
            break;
        case 2:
            game.drawState2();
            break;
        case 3:
            game.drawState3();
            break;
        case 4:
            game.drawState4();
            break;
        case 5:
            game.drawIntroBg();
            break;
        case 6:
            game.drawState6();
            break;
        case 7:
            game.drawState7();
            break;
        case 8:
            game.drawState8();
            break;
        case 9:
            game.drawState9();
            break;
        case 10:
            game.drawState10();
            break;
        case 11:
            game.drawState11();
            break;
        case 12:
            game.drawState12();
            break;
        case 13:
            game.drawState13();
            break;
        case 14:
            game.drawState14();
            break;
        case 15:
            game.drawState15();
            break;
        case 16:
            game.drawState16();
            break;
        case 17:
            game.drawState17();
            break;
        case 18:
            game.drawState18();
            break;
        case 19:
            game.drawState19();
            break;
        case 20:
            game.drawState20();
            break;
        case 21:
            game.drawState21();
            break;
        case 22:
            game.drawState22();
            break;
        case 23:
            game.drawState23();
            break;
        case 24:
            game.drawState24();
            break;
        case 25:
            game.drawState25();
            break;
        case 26:
            game.drawState26();
            break;
        case 27:
            game.drawState27();
            break;
        case 28:
            game.drawState28();
            break;
        case 29:
            game.drawState29();
            break;
        case 30:
            game.drawState30();
            break;
        case 31:
            game.drawState31();
            break;
        }
        game.clearGraphics();
        forceRedraw = false;
        // Lets updateState play the intro now that the state has been shown once.
        drawn = true;
    }

    static final void updateClock() {
        clock.update();
    }

    /** handles per-frame state transitions and timeouts. must be called
     * regularly to expire timers */
    static final void updateState() {
        /* check whether we have timed out into next state */
        if(getTime() > timeoutAt) {
            // The timeout check comes first and returns, so the state's update action is skipped
            // for this call. With timeoutAt at Integer.MAX_VALUE this check never fires.
            activateItem(14);
            return;
        }
        switch(currentState) {
        case 11:
            game.updateState11();
            break;
        case 22:
            game.updateState22();
            break;
        }
        /* the per-update action of the current state */
        runAction(Main.tableValue(0, currentState, 6));
        /* run the intro action once the state has been drawn */
        int intro = Main.tableValue(0, currentState, 0);
        // The intro runs at most once per visit, and only after the state has been drawn.
        if(drawn && !introPlayed && intro != 0) {
            runAction(intro);
            introPlayed = true;
        }
    }

    private static final void updateTimeout() {
        /* save time base */
        clock.update();
        // The time base is reset on every state entry, which also resets getElapsed.
        stateStartTime = getTime();
        /* check if there's a timer condition */
        int cond = getEntryCondition(14);
        // The timeout condition comes from the current state's entry for item 14. If that
        // condition fails, the state has no timeout.
        if(cond == 0 || checkCondition(cond)) {
            /* fetch value */
            int timer = Main.tableValue(0, currentState, 1);
            if(timer > 0) {
                // For example, a start of 1000 and a timer of 500 give a timeout at 1500.
                timeoutAt = stateStartTime + timer;
            } else {
                timeoutAt = Integer.MAX_VALUE;
            }
        } else {
            timeoutAt = Integer.MAX_VALUE;
        }
    }

    private static Transition transition;
    private static int transitionLength, transitionProgress;

    private static final void enterState() {
        /* reset intro state */
        introPlayed = false;
        drawn = false;
        /* do pre-enter calls */
        switch(currentState) {
        case 11:
            game.enterState11();
            break;
        case 22:
            game.enterState22();
            break;
        }
        // Column 5 is the enter action. It runs before the transition is loaded and before items
        // are enabled, so conditions checked later see its effects.
        runAction(Main.tableValue(0, currentState, 5));
        /* load up transition */
        int flags = Main.tableValue(0, currentState, 4);
        // Column 4 selects a transition object (1) or a progress counter (2).
        if(flags == 1) {
            transition = game.createTransition();
        } else if(flags == 2) {
            transitionLength = game.getQueueLimit();
            transitionProgress = game.getOffset();
            if(transitionProgress >= transitionLength) {
                // Keeps progress below its length. For example, length 5 and progress 7 give 4.
                transitionProgress = transitionLength - 1;
            }
        }
        refreshItems();
        // Must come after refreshItems so the timer starts once the state is fully set up.
        updateTimeout();
    }

    private static final void exitState() {
        int intro = Main.tableValue(0, currentState, 0);
        /* run the intro action if it has not run yet */
        if(!introPlayed && intro != 0) {
            // An intro that never played, because the state was never drawn, still runs once on
            // exit.
            runAction(intro);
            introPlayed = true;
        }
        /* do pre-exit calls */
        switch(currentState) {
        case 11:
            game.exitState11();
            break;
        case 22:
            game.exitState22();
            break;
        }
        // Column 7 is the exit action.
        runAction(Main.tableValue(0, currentState, 7));
        transition = null;
        transitionLength = 0;
        transitionProgress = 0;
        // The queue and slots are emptied so the next state's refresh starts from nothing.
        clearSlots();
    }

    private static final void clearSlots() {
        queueSize = 0;
        for(int i = 0; i < slots.length; ++i) {
            slots[i] = -1;
        }
    }

    private static final void changeState(int destState) {
        int srcState = currentState;
        // Runs while currentState still holds the old state, because exit lookups use
        // currentState.
        exitState();
        currentState = destState;
        enterState();
        game.onPause();
        // Re-entering the same state still runs exit and enter, but requests no forced repaint.
        markDirty(srcState != destState);
    }

    /** lookup specified action and exec. */
    private static final void runAction(int a) {
        switch (a) {
        case 1:
            game.reset();
            break;
        case 2:
            game.restart();
            break;
        case 3:
            game.resetStage();
            break;
        case 4:
            game.resetEntities();
            break;
        case 5:
            game.enterDeath();
            break;
        case 6:
            game.enterBonus();
            break;
        case 7:
            game.enterIntro();
            break;
        case 8:
            game.startGame();
            break;
        case 9:
            game.startMatch();
            break;
        case 10:
            game.restartMatch();
            break;
        case 11:
            game.spawnCpuHandler();
            break;
        case 12:
            game.updateScore();
            break;
        case 13:
            game.advanceEntity();
            break;
        case 14:
            game.cycleMenu();
            break;
        case 15:
            game.cyclePlayerCount();
            break;
        case 16:
            game.openSubmenu();
            break;
        case 17:
            game.toggleMusic();
            break;
        case 18:
            game.resetPlayerCount();
            break;
        case 19:
            game.handleHotkey();
            break;
        case 20:
            game.setModeTwo();
            break;
        case 21:
            game.setModeOne();
            break;
        default:
            break;
        }
    }

    private static final int getEntryAction(int index) {
        int entry = findEntry(index);
        if(entry == -1) return 0;
        // Table 3 columns: 0 is the state, 1 the item, 2 the next result, 3 the action and 4 the
        // condition. A missing entry yields 0.
        return Main.tableValue(3, entry, 3);
    }

    private static final int getEntryNext(int index) {
        int entry = findEntry(index);
        if(entry == -1) return 0;
        return Main.tableValue(3, entry, 2);
    }

    private static final int getEntryCondition(int index) {
        int entry = findEntry(index);
        if(entry == -1) return 0;
        return Main.tableValue(3, entry, 4);
    }

    private static final boolean checkCondition(int condition) {
        switch (condition) {
        case 1:
            return game.noWinner();
        case 2:
            return game.allPlayersJoined();
        case 3:
            return game.allActive();
        case 4:
            return game.hasFewHandlers();
        case 5:
            return game.isActive();
        default:
            // Unknown codes are false. Code 0 is treated as "no condition" only by callers that
            // check for 0 first.
            return false;
        }
    }

    /**
     * The first row matching both the current state and the item wins.
     */
    private static final int findEntry(int index) {
        int entryCount = Main.tableRowCount(3);
        for(int i = 0; i < entryCount; ++i) {
            if(Main.tableValue(3, i, 0) != currentState) continue;
            if(Main.tableValue(3, i, 1) != index) continue;
            /* found entry */
            return i;
        }
        return -1;
    }

    static final void enableItem(int index) {
        // In table 1, column 0 value 2 appends the item to the queue, which holds 16 entries. Any
        // other value is an index into the four slots.
        int slot = Main.tableValue(1, index, 0);
        if(slot == 2) {
            queue[queueSize++] = index;
        } else {
            slots[slot] = index;
        }
    }

    static final void activateItem(int index) {
        if(!game.isRunning()) return;
        /* let an active transition react to the activation */
        if(transition != null) {
            transition.apply(game);
        }
        if(transitionLength > 0) {
            int lastProgress = transitionProgress;
            transitionProgress = game.moveSelection(transitionProgress, transitionLength, true);
            if(transitionProgress != lastProgress) {
                markDirty(false);
                game.onSelect(transitionProgress);
            }
        }
        /* check on what screen we are & what the entry is */
        int screen = currentState;
        int condition = getEntryCondition(index);
        // A failing condition stops here, so no action, handler or next result runs.
        if(condition != 0 && !checkCondition(condition)) return;
        /* do action activation */
        int action = getEntryAction(index);
        if(action != 0) runAction(action);
        /* check state */
        switch(screen) {
        case 11:
            game.handleState11Item(index);
            break;
        case 22:
            game.handleState22Item(index);
            break;
        }
        /* check if we're still on the same screen */
        if(screen != currentState) return;
        /* check transition, if any */
        int next = getEntryNext(index);
        processResult(next);
    }

    private static final void processSubmenu(int submenu) {
        // Submenu codes start at 32, and table 2 rows start at 0. Columns: 0 is the condition, 1
        // and 2 the next result on pass and fail, 3 and 4 the action on pass and fail. A condition
        // of 0 counts as failed here.
        submenu -= 32;
        final int cond = Main.tableValue(2, submenu, 0);
        boolean ok = checkCondition(cond);
        /* activate action */
        final int action = Main.tableValue(2, submenu, ok ? 3 : 4);
        runAction(action);
        /* enable the next state */
        int next = Main.tableValue(2, submenu, ok ? 1 : 2);
        processResult(next);
    }

    private static final void processResult(int result) {
        // Result codes: 0 and -3 do nothing, -2 activates the selection, -1 returns to root, 32
        // and up enter a submenu, and anything else is a state.
        if(result == 0) return; /* no transition or action enabled */
        if(result == -3) return;
        if(result == -2) {
            /* activate the selected queue entry */
            activateSelection();
        } else if(result == -1) {
            /* reset to state 0 */
            returnToRoot();
        } else if(result >= 32) {
            /* enter submenu */
            processSubmenu(result);
        } else {
            /* change state to the given screen */
            changeState(result);
        }
    }

    /** resets to state 0 without running exit or enter actions */
    private static final void returnToRoot() {
        // Leaves timeoutAt, the transition and the redraw flags as they were.
        currentState = 0;
        clearSlots();
        game.exit();
    }

    /** clears the slots and re-enables the items of the current state */
    static final void reloadItems() {
        clearSlots();
        refreshItems();
        game.onPause();
    }

    /** re-enable all actions and menu items enabled in the current state */
    private static final void refreshItems() {
        for(int i = 0; i < activeMasks.length; ++i) {
            if((activeMasks[i] & (1L << currentState)) != 0) {
                int cond = getEntryCondition(i);
                if(cond == 0 || checkCondition(cond)) {
                    enableItem(i);
                }
            }
        }
        /* if selection lies beyond queue, move cursor to the last queue entry */
        int sel = selectedIndex[currentState];
        // For example, a queue of 3 with selection 5 gives 2. An empty queue with a positive
        // selection gives 0, and a selection of 0 is never changed.
        if(sel > 0 && sel > queueSize - 1) {
            selectedIndex[currentState] = Main.max(queueSize - 1, 0);
        }
    }

    static void init(Main g, Config c) {
        // Must be set first, because clearSlots and the state change below call into game.
        GameController.game = g;
        clearSlots();
        /* mark which menu items are active in which states */
        activeMasks[1] |= (1L << 1);
        activeMasks[13] |= (1L << 1);
        activeMasks[0] |= (1L << 1);
        activeMasks[1] |= (1L << 6);
        activeMasks[13] |= (1L << 6);
        activeMasks[0] |= (1L << 8);
        activeMasks[6] |= (1L << 8);
        activeMasks[13] |= (1L << 8);
        activeMasks[6] |= (1L << 9);
        activeMasks[4] |= (1L << 9);
        activeMasks[13] |= (1L << 9);
        activeMasks[12] |= (1L << 11);
        activeMasks[7] |= (1L << 11);
        activeMasks[13] |= (1L << 11);
        activeMasks[6] |= (1L << 12);
        activeMasks[13] |= (1L << 12);
        activeMasks[10] |= (1L << 13);
        activeMasks[9] |= (1L << 13);
        activeMasks[13] |= (1L << 13);
        activeMasks[8] |= (1L << 15);
        activeMasks[1] |= (1L << 15);
        activeMasks[13] |= (1L << 15);
        activeMasks[6] |= (1L << 16);
        activeMasks[4] |= (1L << 16);
        activeMasks[13] |= (1L << 16);
        activeMasks[6] |= (1L << 17);
        activeMasks[4] |= (1L << 17);
        activeMasks[13] |= (1L << 17);
        activeMasks[12] |= (1L << 18);
        activeMasks[5] |= (1L << 18);
        activeMasks[13] |= (1L << 18);
        activeMasks[6] |= (1L << 19);
        activeMasks[13] |= (1L << 19);
        activeMasks[12] |= (1L << 22);
        activeMasks[7] |= (1L << 22);
        activeMasks[13] |= (1L << 22);
        activeMasks[10] |= (1L << 24);
        activeMasks[9] |= (1L << 24);
        activeMasks[13] |= (1L << 24);
        activeMasks[6] |= (1L << 25);
        activeMasks[13] |= (1L << 25);
        activeMasks[8] |= (1L << 29);
        activeMasks[1] |= (1L << 29);
        activeMasks[13] |= (1L << 29);

        /* enter first screen */
        enterDefaultState();
    }
}
