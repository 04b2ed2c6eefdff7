/*
 * Reaches the board game through the village's dice table and plays one real player turn. It then
 * puts the player one square before the end of the last level and checks that finishing shows body
 * 286, returns to scene 10 at node 25 and sets vars[315] to 3.
 */
package zalviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class BoardGameTest extends GameDriver {
    @Test
    public void theDiceTableStartsTheBoardGameThatGivesThePrizeCup() {
        newGame();
        switchTo(1);
        openMap();
        use("Village", FIRE);
        use("Dice table", FIRE);
        assertEquals(9, MoominAdventure.state);
        assertEquals(18, MoominAdventure.currentScene);
        readMessages();
        press(FIRE);
        assertEquals("the die stops", 1, MoominAdventure.phase);
        // The die face is dice / 3 + 1, so a dice value of 4 gives face 2 and the player lands on
        // square 2.
        int face = MoominAdventure.dice / 3 + 1;
        press(FIRE);
        assertEquals(face, MoominAdventure.playerPos);
        // Lives start at 3 and the landing square adds its terrain value minus one: terrain 0
        // costs a life, terrain 1 changes nothing and terrain 2 gives one.
        assertEquals(3 + ScreenLayout.terrain[face] - 1, MoominAdventure.playerLives);
        assertFalse("the fox's turn", MoominAdventure.playerTurn);
        // the last level, one square before the end
        MoominAdventure.level = 3;
        MoominAdventure.playerPos = 48;
        MoominAdventure.playerTurn = true;
        MoominAdventure.phase = 0;
        pressAll(FIRE, FIRE);
        settle();
        assertEquals(286, MoominAdventure.messageBodies[MoominAdventure.messageIndex]);
        assertEquals(10, MoominAdventure.currentScene);
        assertEquals(25, MoominAdventure.currentNode);
        assertEquals(3, MoominAdventure.vars[315]);
    }
}
