/*
 * Plays the stack game from the market. Character 1, with var 329 set, uses the stack machine in
 * scene 13, which opens state 11 and scene 19. Holding left, fire and right together for one frame
 * lowers each of the three stacks from 4 to 3, and the timer falls as frames pass. With the timer
 * at 1, one frame ends the game, which returns to the market at node 14 with var 338 set to 1.
 */
package zalviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StackGameTest extends GameDriver {
    @Test
    public void theStackMachineRunsTheStackGame() {
        newGame();
        switchTo(1);
        MoominAdventure.vars[329] = 1;
        enter(13, 0);
        use("Stack machine", FIRE);
        assertEquals(11, MoominAdventure.state);
        assertEquals(19, MoominAdventure.currentScene);
        readMessages();
        // keys left, fire and right take a block off their stack
        MoominAdventure.stackHeights[0] = MoominAdventure.stackHeights[1] = MoominAdventure.stackHeights[2] = 4;
        MoominAdventure.timer = 1000;
        for (int key : new int[] {LEFT, FIRE, RIGHT}) MoominAdventure.instance.keyPressed(key);
        frames(1);
        for (int key : new int[] {LEFT, FIRE, RIGHT}) MoominAdventure.instance.keyReleased(key);
        for (int c = 0; c < 3; c++) assertEquals(3, MoominAdventure.stackHeights[c]);
        assertTrue("the timer counts frames", MoominAdventure.timer < 1000);
        // the bar runs out
        MoominAdventure.timer = 1;
        frames(1);
        settle();
        assertEquals(13, MoominAdventure.currentScene);
        assertEquals(14, MoominAdventure.currentNode);
        assertEquals(1, MoominAdventure.vars[338]);
    }
}
