import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sound and Hints are kept in the record store across a restart of the MIDlet. */
public class RestartTest {

    /**
     * The timeout leaves room for the three waits, 65 seconds in all.
     */
    @Test(timeout = 120000)
    public void soundAndHintsAreKeptAcrossARestart() throws Exception {
        GameHarness.start();
        MenuTest.await("main menu", GameHarness::atMainMenu, 30000);
        // Kept so that the check after the restart can prove a new MHJR was built, not the old one
        // reused.
        MHJR first = MHJR.commonObj;
        MenuTest.select(5);
        MenuTest.select(67);
        assertEquals("sound off", 1, SaveData.soundOff);
        assertEquals("hints off", 1, SaveData.hintsOff);

        // The new MHJR's `new SaveData()` resets both to on; only its loadProgress can bring back "off".
        MenuTest.select(9);
        MenuTest.await("MIDlet destroyed", GameHarness::ended, 5000);
        GameHarness.restart();
        MenuTest.await("main menu again", GameHarness::atMainMenu, 30000);
        assertTrue("a new MIDlet", MHJR.commonObj != first);
        assertEquals("sound still off", 1, SaveData.soundOff);
        assertEquals("hints still off", 1, SaveData.hintsOff);
    }
}
