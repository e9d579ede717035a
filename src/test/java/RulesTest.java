/*
 * Calls game rules directly, with no key presses or game loop: loot rolls from spawnWave,
 * ScriptRunner commands acting on actors, depth sorting in EntityManager.update, and the start
 * room chosen by GameMap.enterMap. Each test begins from an empty entity list and adds only the
 * entities it needs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules under the jobs, called directly without the emulator: drops, depth order, script commands, a map's start room. */
public class RulesTest {
    @Before
    public void emptyScene() {
        // The list is static, so it is emptied before each test to keep earlier entities out of
        // the counts and the sorting.
        EntityManager.entities.removeAllElements();
    }

    @Test
    public void eachDropTierRollsOnceAgainstItsWeights() {
        int potions = 0;
        for (int kill = 0; kill < 1000; kill++) {
            // Each call rolls one kill's drop. Every entity is then read as a DamageText, those
            // with textIndex 2 to 5 are counted as potions, and the list is cleared for the next
            // kill. With the weights summed to 280 of 1000, about 280 potions are expected.
            EntityManager.spawnWave((short) 0, 100, 0, 300);
            for (int i = 0; i < EntityManager.entities.size(); i++) {
                int id = ((DamageText) EntityManager.entities.elementAt(i)).textIndex;
                potions += id >= 2 && id <= 5 ? 1 : 0;
            }
            EntityManager.entities.removeAllElements();
        }
        // row 0, tier 1: potions 2, 4, 3, 5 weigh 120 + 80 + 40 + 40 of 1000
        assertTrue("potions " + potions, potions > 200 && potions < 360);
    }

    /** Script 0 of a room: a block that drives actor 77, then a block for object 78. */
    static final byte[] SCRIPT = {
        1, 0, 0, 2, 0, 0,
        2, 0, 77, 0, 3, 0,
        0, 0, 1, 23, 0, 0, 0, 1,                 // time 0: set flags 0x100
        1, 0, 1, 24, 0, 0, 0, 2,                 // time 1: clear flags 0x200
        2, 0, 0,
        3, 0, 78, 0, 1, 0,
        0, 0, 1, 21, 50, 0, 60, 0                // time 0: the object stands at 50, 60
    };

    /**
     * Makes a frameless actor that script blocks find by its visualId, adds it to the scene and
     * returns it.
     */
    static GameActor actor(int visualId, int y) {
        GameActor actor = new GameActor((FrameSet) null);
        actor.visualId = visualId;
        actor.y = y;
        EntityManager.entities.addElement(actor);
        return actor;
    }

    @Test
    public void scriptCommandsSetAndClearFlagsAndPlaceTheirObject() {
        GameActor driven = actor(77, 0);
        GameActor object = actor(78, 0);
        // Starting with 0x200 set lets the first tick show 0x100 set while the time-1 clear has
        // not yet run (0x300). The second tick's clear then leaves 0x100.
        driven.flags = 0x200;
        ScriptRunner.load(SCRIPT);
        assertTrue(ScriptRunner.start(0));
        ScriptRunner.tick();
        assertEquals(0x300, driven.flags);
        assertEquals(50, object.x);
        assertEquals(60, object.y);
        assertFalse("its block over, the object is gone", EntityManager.entities.contains(object));
        ScriptRunner.tick();
        assertEquals(0x100, driven.flags);
    }

    @Test
    public void actorsAreDrawnInDepthOrderWhenTheSceneIsSmall() {
        ScriptRunner.load(SCRIPT);
        ScriptRunner.start(0);                 // while a script runs, actors only advance their frames
        GameActor back = actor(-1, 300);
        GameActor front = actor(-1, 200);
        // The actors were added at y 300 and then y 200; one update must put the smaller y first.
        new EntityManager().update();
        assertSame(front, EntityManager.entities.elementAt(0));
        assertSame(back, EntityManager.entities.elementAt(1));
    }

    @Test
    public void aStartRoomBesideAnEmptyCellIsEntered() {
        String[][] map = MapTable.mapLayouts[0];
        String start = map[1][0];
        // Row 1 is cut down to the start room and one empty cell. It is restored in finally
        // because mapLayouts is shared.
        map[1] = new String[] {start, ""};
        try {
            GameMap.enterMap(0);
            assertEquals(1, GameMap.cursorRow);
            assertEquals(0, GameMap.cursorCol);
            assertEquals(GameMap.indexOfLevel(5), GameMap.levelIndex);
        } finally {
            map[1] = new String[] {start};
        }
    }
}
