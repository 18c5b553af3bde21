/*
 * Runs ReceiveSock against a local ImageServer that admits one viewer as admin with password pass.
 * One test covers a full session of frame, time stamp and admin query; the other covers each way a
 * login is refused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.URL;
import javax.imageio.ImageIO;
import org.junit.Test;

public class ReceiveSockTest {
    @Test
    public void streamsStampedFramesAndAdminIdUntilCleanSock() throws Exception {
        ImageServer server=LoadJpgTest.serve(0);
        ReceiveSock receive=LoadJpgTest.login(server);//conSock and getSig
        assertTrue(receive.loadData());
        // The server puts a 20-byte time after the JPEG's first 20 bytes and a 4-byte comment
        // marker, so it starts at img_byte[24].
        assertTrue(new String(receive.img_byte, 24, 20).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d "));
        // img_size bounds the JPEG inside img_byte, and its width must be the picture's 64.
        assertEquals(64, ImageIO.read(new ByteArrayInputStream(receive.img_byte, 0, receive.img_size)).getWidth());
        // Empty id and password, for getAdmin to fill with the server's.
        VariableSet admin=LoadJpgTest.viewer(server, "", "");
        assertTrue(receive.getAdmin(admin));
        // Each field arrives in 16 bytes padded with zeros, hence the trim.
        assertEquals("admin", admin.getId().trim());
        assertEquals("pass", admin.getPassword().trim());
        receive.cleanSock();
        LoadJpgTest.login(server).cleanSock();//the place is free again
        server.server.close();
    }

    @Test
    public void refusesWrongOrTooLongPasswordFullServerAndNoServer() throws Exception {
        ImageServer server=LoadJpgTest.serve(0);
        ReceiveSock wrong=new ReceiveSock(LoadJpgTest.viewer(server, "admin", "nope"));
        assertTrue(wrong.conSock());
        // The connection is made, but the login is refused.
        assertFalse(wrong.getSig());
        ReceiveSock first=LoadJpgTest.login(server);
        // first holds the only place, so this viewer connects but is refused.
        ReceiveSock full=new ReceiveSock(LoadJpgTest.viewer(server, "admin", "pass"));
        assertTrue(full.conSock());
        assertFalse(full.getSig());
        first.cleanSock();
        server.server.close();
        ImageServer free=LoadJpgTest.serve(0);
        // A password longer than the 16-byte login field is refused even on a free server.
        ReceiveSock long_password=new ReceiveSock(LoadJpgTest.viewer(free, "admin", "longer than sixteen"));
        assertTrue(long_password.conSock());
        assertFalse(long_password.getSig());
        free.server.close();
        // Bound and closed at once, so nothing listens on its port.
        ServerSocket none=new ServerSocket(0);
        none.close();
        assertFalse(new ReceiveSock(new VariableSet("admin", "pass", new URL("http://localhost/"), none.getLocalPort())).conSock());
    }
}
