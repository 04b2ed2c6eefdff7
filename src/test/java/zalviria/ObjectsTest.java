package zalviria;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ObjectsTest extends GameDriver {
    @Test
    public void objectsShowMessagesGiveItemsAndLeadThroughDoors() {
        newGame();
        use("Bench", FIRE);
        assertEquals("The bench", MoominAdventure.messageTitle);
        readMessages();
        use("Basket", FIRE);
        assertEquals(6, MoominAdventure.vars[12]);
        assertEquals(3, MoominAdventure.vars[306]);
        assertEquals("the basket is gone", 0, MoominAdventure.vars[32]);
        // the gap in the hedge shows once the rope is used on the hedge; only character 3 fits
        MoominAdventure.vars[24] = 3;
        switchTo(3);
        use("Gap in the hedge", FIRE);
        assertEquals(5, MoominAdventure.currentScene);
        assertEquals(5, MoominAdventure.currentNode);
        assertEquals(5, MoominAdventure.characterScenes[3]);
        // as a door loads a scene, the character is drawn at its node from the first frame
        MoominAdventure.currentNode = 0;
        MoominAdventure.scene.load(5);
        assertEquals(ScreenLayout.xCoords[0], MoominAdventure.characters[3].x);
        assertEquals(ScreenLayout.yCoords[0], MoominAdventure.characters[3].y);
    }
}
