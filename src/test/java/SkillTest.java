/*
 * Starts a new game on map 0 and, for each of the four skill slots, refills MP, waits for the hero
 * to be idle, presses the slot's key and checks the cost, cooldown and buff. A second press of
 * slot 0 while it cools down must spend nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkillTest {
    @Test
    public void theFourSkillSlotsSpendMpStartCooldownsAndGiveTheirBuffs() throws Exception {
        Play.newGameToMap0();
        Play.closeDialogs();
        Hero hero = EntityManager.player;
        int[] buffs = {0, 2, 4, 5};                  // damage, speed, regeneration, gold
        for (int slot = 0; slot < 4; slot++) {
            GameScreen.resetEquipSlot(slot);          // the slots map 0's scripts hand out
            // The skill id indexes both itemCosts and skillCooldowns, so the expected MP is maxMp
            // minus that skill's cost.
            int skill = GameScreen.highTierIndex(GameScreen.equippedSlotsB[slot]);
            Hero.mp = Hero.maxMp;
            // Waiting for actionId 0 lets the previous skill's action end before the next press.
            Emulator.waitFor("idle", 3000, () -> hero.actionId == 0);
            Emulator.press(Play.KEYS[slot]);
            assertEquals(Hero.maxMp - GameData.itemCosts[skill], Hero.mp);
            assertTrue("cooldown " + slot, Hero.skillCooldowns[skill] > 0);
            assertTrue("buff " + slot, Hero.buffTimers[buffs[slot]] > 0);
        }
        final int mp = Hero.mp;
        Emulator.waitFor("idle", 3000, () -> hero.actionId == 0);
        Emulator.press(Play.KEYS[0]);                 // cooling down: nothing spent
        // Request 478 is raised for the cooling skill, and MP stays at the value read before the
        // press.
        assertEquals(478, GameScreen.pendingRequest);
        assertEquals(mp, Hero.mp);
        GameDoMidlet.canvas.keyPressed(-4);
        Emulator.waitFor("fast walk", 3000, () -> hero.velX == 2560);   // the speed buff
        GameDoMidlet.canvas.keyReleased(-4);
    }
}
