/*
 * Plays a fight on map 0 through key events on the canvas: walking in each direction and
 * diagonally, a combo chain while fire is held, the damage formula with and without criticals, a
 * level-up and an automatic potion. The four tests run in name order and share the running game.
 * The first test starts a new game and stores the hero in a static field that the later tests
 * read. Each later test first calls Play.closeDialogs so that play is on screen 100. Most checks
 * poll with Emulator.waitFor because the game's state changes while the test sleeps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    /**
     * Set by the first test, so any later test run alone fails on a null hero.
     */
    static Hero hero;

    @Test
    public void a_heroWalksAndItsComboKillsAnEnemyThatDropsLoot() throws Exception {
        Play.newGameToMap0();
        Play.closeDialogs();
        hero = EntityManager.player;
        hero.x = 120;                                 // off the entrance door, which leads back to the world map
        // Each row holds a key, the expected sign of velX and the expected sign of velZ: -3 goes
        // left, -4 right, -1 up (negative z) and -2 down.
        int[][] moves = {{-3, -1, 0}, {-4, 1, 0}, {-1, 0, -1}, {-2, 0, 1}};
        for (int[] m : moves) {
            GameDoMidlet.canvas.keyPressed(m[0]);
            // Checking the velocity signs proves that the key moved the hero the right way, not
            // only that a walk started.
            Emulator.waitFor("walking " + m[0], 2000, () -> hero.actionId == 1
                    && Integer.signum(hero.velX) == m[1] && Integer.signum(hero.velZ) == m[2]);
            // Released before the next key so that each pass tests one direction alone.
            GameDoMidlet.canvas.keyReleased(m[0]);
        }
        GameDoMidlet.canvas.keyPressed(-4);
        GameDoMidlet.canvas.keyPressed(-1);          // diagonal: right and up at once
        Emulator.waitFor("diagonal", 2000, () -> hero.velX > 0 && hero.velZ < 0);
        GameDoMidlet.canvas.keyReleased(-1);
        GameDoMidlet.canvas.keyReleased(-4);
        Emulator.waitFor("idle", 2000, () -> hero.actionId == 0);

        PlayerSprite enemy = Play.enemy();
        enemy.hp = enemy.maxHp = 100000;             // lives through the whole chain
        // The hero class's levelTable entry at column 10 is a scriptTable row, which lists the
        // combo's action ids that the loop below must see.
        int[] combo = GameData.scriptTable[DataTables.levelTable[Hero.heroClass][10]];
        java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
        GameDoMidlet.canvas.keyPressed(-5);          // fire held: the chain goes on
        long end = System.currentTimeMillis() + 15000;
        // The loop polls every 40 ms for up to 15 s. It records only ids of 8 and up, so idle (0)
        // and walking (1) never count. It ends early once the set holds as many ids as the combo
        // has.
        while (seen.size() < combo.length && System.currentTimeMillis() < end) {
            // The hero is placed again on each pass so that the chain keeps landing wherever the
            // enemy has moved.
            Play.faceEnemy(enemy);
            Thread.sleep(40);
            if (hero.actionId >= 8) {
                seen.add(hero.actionId);
            }
        }
        GameDoMidlet.canvas.keyReleased(-5);
        for (int a : combo) {
            assertTrue("combo action " + a, seen.contains(a));
        }
        assertTrue("hit", enemy.hp < 100000);

        // Taken before the kills so that the final assertion can tell whether anything was gained.
        int gold = GameScreen.gold;
        int materials = GameScreen.upgradeCounts[0] + GameScreen.upgradeCounts[1];
        PlayerSprite victim = enemy;
        // Up to three kills, stopping as soon as a DamageText exists; the later loop treats it as
        // the drop to walk onto. After each kill the next victim is any living enemy, or a newly
        // spawned actor 0 when Play.enemy finds none.
        for (int k = 0; k < 3 && Play.count(DamageText.class) == 0; k++) {   // a kill drops nothing about one time in seven
            PlayerSprite e = victim != null ? victim : EntityManager.spawnActor(0);
            // With one hit point the next hit kills; actionId 7 is the state the wait looks for,
            // and Play.enemy skips it.
            e.hp = 1;
            GameDoMidlet.canvas.keyPressed(-5);
            Emulator.waitFor("knocked down and dead", 10000, () -> { Play.faceEnemy(e); return e.actionId == 7; });
            GameDoMidlet.canvas.keyReleased(-5);
            // Gives a drop up to 3 s (30 polls of 100 ms) to appear.
            for (int t = 0; t < 30 && Play.count(DamageText.class) == 0; t++) Thread.sleep(100);
            victim = Play.enemy();
        }
        assertTrue("loot dropped", Play.count(DamageText.class) > 0);
        long until = System.currentTimeMillis() + 15000;
        // Every 100 ms the hero is moved onto each remaining drop, until all are gone or 15 s
        // pass.
        while (Play.count(DamageText.class) > 0 && System.currentTimeMillis() < until) {
            Play.closeDialogs();                      // a walk may start a room's script
            for (int i = 0; i < EntityManager.entities.size(); i++) {
                Object o = EntityManager.entities.elementAt(i);
                if (o instanceof DamageText) {
                    hero.x = ((DamageText) o).x;
                    hero.y = ((DamageText) o).y;
                }
            }
            Thread.sleep(100);
        }
        assertEquals("loot picked up", 0, Play.count(DamageText.class));
        // Any gain counts, since the loot is random: more gold, an inventory item, more than 5 of
        // stock 2 or 3, any of stock 4 or 5, or more materials.
        assertTrue(GameScreen.gold > gold || GameScreen.inventoryLow.size() + GameScreen.inventoryHigh.size() > 0
                || GameScreen.getStock(2) > 5 || GameScreen.getStock(3) > 5 || GameScreen.getStock(4) + GameScreen.getStock(5) > 0
                || GameScreen.upgradeCounts[0] + GameScreen.upgradeCounts[1] > materials);   // row 0 also drops materials 6 and 7
    }

    @Test
    public void b_damageIsAttackLessDefenceTimesTheCellAndCriticalsAddThirty() throws Exception {
        Play.closeDialogs();
        PlayerSprite enemy = Play.enemy() != null ? Play.enemy() : EntityManager.spawnActor(0);
        hero.attackPower = 200;
        enemy.armor = 50;
        enemy.hp = enemy.maxHp = 100000;
        hero.speed = -1;                              // no critical roll succeeds
        Hero.buffTimers[0] = 0;                       // and no damage buff from an earlier skill
        // Attack 200 against armor 50 gives a base of 150. The bounds add 3 to 5, scale by 100
        // plus the soul bonus as a percent, then by the hit cell's percent, with one point of
        // slack each way. For example, with no soul bonus and a cell of 100 the hit must be from
        // 152 to 156.
        int normal = hitOnce(enemy);
        // Read after the hit, since the hit sets hitCell.
        int cell = GameData.cellTable[0][enemy.hitCell][6];   // the cell that hit
        int base = 200 - 50;
        int soul = GameScreen.maxPowerByType(0);
        assertTrue("damage " + normal + " cell " + enemy.hitCell + " " + cell + " soul " + soul + " buff " + Hero.buffTimers[0], normal >= (base + 3) * (100 + soul) / 100 * cell / 100 - 1
                && normal <= (base + 5) * (100 + soul) / 100 * cell / 100 + 1);
        hero.speed = 100;                             // every roll is critical
        int critical = hitOnce(enemy);
        int cell2 = GameData.cellTable[0][enemy.hitCell][6];
        // A critical must be at least 1.3 times the lowest normal bound, less 2 for rounding. For
        // example, 153 scaled to 153 gives 198, and less 2 that is 196.
        assertTrue("critical " + critical, critical >= ((base + 3) * (100 + soul) / 100 * cell2 / 100) * 13 / 10 - 2);
        hero.hp = hero.maxHp;
        EntityManager.resolveHit(enemy, hero);       // the hero takes nothing on map 0
        assertEquals(hero.maxHp, hero.hp);
    }

    /**
     * Holds fire until the enemy's hp drops and keeps that first drop in dealt[0], inside the
     * wait's condition. faceEnemy always returns true, so it only moves the hero. The final wait
     * for idle makes the next call start from a fresh action.
     */
    static int hitOnce(PlayerSprite enemy) throws Exception {
        final int before = enemy.hp;
        final int[] dealt = new int[1];
        enemy.flashing = false;
        GameDoMidlet.canvas.keyPressed(-5);
        Emulator.waitFor("a hit", 5000, () -> Play.faceEnemy(enemy) && (dealt[0] = before - enemy.hp) > 0);
        GameDoMidlet.canvas.keyReleased(-5);
        Emulator.waitFor("idle", 5000, () -> hero.actionId == 0);
        return dealt[0];
    }

    @Test
    public void c_levelUpRaisesStatsAndShowsTheEffect() throws Exception {
        Play.closeDialogs();
        hero.level = 5;
        int attack = Hero.baseStats[8];
        // Setting experience to exactly the threshold raises the level on a coming frame. The
        // assertions then expect baseStats entry 8 to rise by 2, experience to reset and hp to be
        // refilled.
        hero.experience = hero.expForNextLevel();
        Emulator.waitFor("level 6", 3000, () -> hero.level == 6);
        Thread.sleep(300);                            // the rest of that frame's level-up runs
        assertEquals(attack + 2, Hero.baseStats[8]);
        assertEquals(0, hero.experience);
        assertEquals(hero.maxHp, hero.hp);
        Emulator.waitFor("level-up effect shown", 3000, () -> Hero.spawnDone || !Hero.hasPendingUpdate);
    }

    @Test
    public void d_lowHpUsesAPotionByItselfAndWarns() throws Exception {
        Play.closeDialogs();
        int potions = GameScreen.getStock(2) + GameScreen.getStock(3);
        assertTrue(potions > 0);
        // At a quarter of maxHp the game uses one potion of stock 2 or 3 by itself and leaves
        // request 474 pending.
        hero.hp = hero.maxHp / 4;
        Emulator.waitFor("potion used", 3000, () -> GameScreen.getStock(2) + GameScreen.getStock(3) == potions - 1);
        assertEquals(474, GameScreen.pendingRequest);
        assertTrue(hero.hp > hero.maxHp / 4);
    }
}
