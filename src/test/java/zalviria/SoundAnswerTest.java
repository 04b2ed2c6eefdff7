/*
 * Answers No to the sound question (state 12, scene 24) by moving down to its second item and
 * pressing fire. The title, state 1 and scene 20, follows with var 1 at 0.
 */
package zalviria;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundAnswerTest extends GameDriver {
    @Test
    public void answeringNoTurnsSoundOffAndShowsTheTitle() {
        start();
        waitFor("the sound question", () -> MoominAdventure.state == 12);
        pressAll(DOWN, FIRE);
        waitFor("the title", () -> MoominAdventure.state == 1);
        assertEquals(20, MoominAdventure.currentScene);
        assertEquals(0, MoominAdventure.vars[1]);
        // the options' on and off labels follow
        assertEquals(0, MoominAdventure.vars[200]);
        assertEquals(1, MoominAdventure.vars[201]);
    }
}
