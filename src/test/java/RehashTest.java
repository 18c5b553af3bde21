/*
 * Checks that Rehash turns a hex id and password back into admin and pass with key 1A2B.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RehashTest {
    @Test
    public void turnsHexIdAndPasswordBackWithBothKeyBytes() {
        Rehash rh=new Rehash("7b4f774274", "6a4a6958", "1A2B");//0x1a and 0x2b in turn
        assertEquals("admin", rh.getId());
        assertEquals("pass", rh.getPw());
    }
}
