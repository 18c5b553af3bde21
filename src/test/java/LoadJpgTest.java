/*
 * Drives LoadJpg as an applet inside a Frame through proxy AppletStub and AppletContext objects.
 * It points the applet at an ImageServer on a local port that serves one 64x48 four-colour picture
 * to a single viewer, then checks pixels of what the applet paints. start builds and starts the
 * applet, and shoot waits for a status line starting "FPS : ", paints into an image and stops the
 * applet. at reads each pixel as the channels above 128, and the static serve, viewer and login
 * helpers are shared with ReceiveSockTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import org.junit.Test;

public class LoadJpgTest {
    /**
     * Filled from the applet's threads through the AppletContext proxy, hence a thread-safe list;
     * shoot polls it.
     */
    private final List<String> status=new CopyOnWriteArrayList<>();
    /**
     * The window of the applet last started, disposed by shoot.
     */
    private Frame frame;

    @Test
    public void setExternalFPSGivesTheDelayOfEachRate() {
        LoadJpg applet=new LoadJpg();
        // Each rate is paired with the delay in ms that fps must hold, 1000 divided by the rate
        // and cut to an int, so 15 gives 66 and 30 gives 33; 7 is expected to give 100, the same
        // as 10.
        String[] rates={"0.1", "0.2", "0.5", "1", "2", "5", "10", "15", "30", "7"};
        int[] delays={10000, 5000, 2000, 1000, 500, 200, 100, 66, 33, 100};
        for(int i=0; i<rates.length; i++) {
            applet.setExternalFPS(rates[i]);
            assertEquals(rates[i], delays[i], applet.fps);
        }
    }

    // The picture's quadrants: red on its left half, green on its top half.
    @Test
    public void showsHashedLoginMirroredUnderTheTimeStampBar() throws Exception {
        // RehashTest expects this hex id and password with key 1A2B to give admin and pass, the
        // server's login, so a frame only shows if the applet turns them back.
        BufferedImage shot=watch("1a2b", "7b4f774274", "6a4a6958", "HOR_FLIP", "true");
        // y 5 lies in the bar above the picture, which reads black.
        assertEquals("", at(shot, 300, 5));//bar
        boolean text=false;
        // Some light pixel in the bar's left part shows the time stamp was drawn.
        for(int x=10; x<200; x++) for(int y=2; y<18; y++) text|=at(shot, x, y).equals("RGB");
        assertTrue(text);
        // Green alone belongs to the picture's right half, so finding it at the left proves the
        // mirror.
        assertEquals("G", at(shot, 20, 30));//top right of the picture
        assertEquals("R", at(shot, 300, 250));//bottom left
    }

    @Test
    public void showsPlainLoginUpsideDownWithoutBar() throws Exception {
        // No HashingKey and TimeStamp false, so the picture starts at the very top.
        BufferedImage shot=watch("0", "admin", "pass", "VER_FLIP", "false");
        // Red alone at the top left means the picture's bottom rows come first.
        assertEquals("R", at(shot, 20, 5));//bottom left of the picture
        assertEquals("G", at(shot, 300, 250));//top right
    }

    // The camera logs in, sends a frame that does not decode and drops the connection, then comes back.
    @Test
    public void showsTheStreamAfterABrokenFrameAndADroppedConnectionWithDefaultKeyAndBar() throws Exception {
        // Port 0 takes a free port; the 10 s timeout keeps accept from blocking forever if the
        // applet never connects.
        ServerSocket camera=new ServerSocket(0);
        camera.setSoTimeout(10000);
        LoadJpg applet=start(Map.of("ImageTransferPort", ""+camera.getLocalPort(), "ID", "admin", "PASSWORD", "pass"));
        try(Socket s=camera.accept()) {
            DataInputStream in=new DataInputStream(s.getInputStream());
            // Answers in the server's order: 0121 for a free place, then reads the 48-byte login,
            // 0301 to accept it, then reads the 4-byte frame request.
            s.getOutputStream().write("0121".getBytes());
            in.readFully(new byte[48]);
            s.getOutputStream().write("0301".getBytes());
            in.readFully(new byte[4]);
            // A 32-byte header of 20 spaces, message id 0130 and the 8-digit length 100, then 100
            // bytes that are no JPEG; leaving the try block drops the connection.
            s.getOutputStream().write(String.format("%20s0130%08d%s", "", 100, "x".repeat(100)).getBytes());
        }
        camera.close();
        // A real server on the same port for the applet to reconnect to.
        BufferedImage shot=shoot(applet, serve(camera.getLocalPort()));
        assertEquals("", at(shot, 300, 5));//bar
        // With no flip parameter, red alone stays at the bottom left as in the picture.
        assertEquals("R", at(shot, 20, 250));//bottom left of the picture
    }

    private BufferedImage watch(String key, String id, String password, String flip, String timeStamp) throws Exception {
        ImageServer server=serve(0);
        return shoot(start(Map.of("FPS", "30", "ImageTransferPort", ""+server.server.getLocalPort(), "HashingKey", key,
                "ID", id, "PASSWORD", password, flip, "1", "TimeStamp", timeStamp)), server);
    }

    private LoadJpg start(Map<String, String> params) throws Exception {
        // Records every showStatus message in status; every other call returns null.
        AppletContext context=(AppletContext)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{AppletContext.class},
                (p, m, a) -> { if(m.getName().equals("showStatus")) status.add((String)a[0]); return null; });
        URL codebase=new URL("http://localhost/");
        // getParameter answers from params, so a parameter absent from the map reads as null.
        AppletStub stub=(AppletStub)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{AppletStub.class},
                (p, m, a) -> switch(m.getName()) {
                    case "getParameter" -> params.get(a[0]);
                    case "getCodeBase", "getDocumentBase" -> codebase;
                    case "getAppletContext" -> context;
                    case "isActive" -> true;
                    default -> null;
                });
        LoadJpg applet=new LoadJpg();
        applet.setStub(stub);
        frame=new Frame();
        frame.add(applet);
        frame.setSize(320, 300);
        frame.setVisible(true);
        // init and then start, as a browser calls them, once the applet has its stub and sits in a
        // visible frame.
        applet.init();
        applet.start();
        return applet;
    }

    private BufferedImage shoot(LoadJpg applet, ImageServer server) throws Exception {
        // Polls every 100 ms, up to 10 s in all.
        for(int t=0; t<100 && status.stream().noneMatch(s -> s.startsWith("FPS : ")); t++) Thread.sleep(100);
        BufferedImage shot=new BufferedImage(320, 260, BufferedImage.TYPE_INT_RGB);
        applet.paint(shot.getGraphics());
        applet.stop();
        frame.dispose();
        // On failure, the message lists every status line received.
        assertTrue(status.toString(), status.stream().anyMatch(s -> s.startsWith("FPS : ")));
        // The server lets one viewer in, so this login only succeeds after stop has released the
        // applet's connection.
        login(server).cleanSock();//the applet's place is free again
        server.server.close();
        return shot;
    }

    private static String at(BufferedImage shot, int x, int y) {
        int rgb=shot.getRGB(x, y);
        // One letter per channel above 128, so yellow gives "RG", black "" and white "RGB".
        return ((rgb>>16&255)>128 ? "R" : "")+((rgb>>8&255)>128 ? "G" : "")+((rgb&255)>128 ? "B" : "");
    }

    static ImageServer serve(int port) throws Exception {//one viewer at most, id admin, password pass
        BufferedImage picture=new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        // Top left is red and green, top right green, bottom left red, bottom right black.
        for(int x=0; x<64; x++) for(int y=0; y<48; y++) picture.setRGB(x, y, (x<32 ? 0xFF0000 : 0)|(y<24 ? 0xFF00 : 0));
        // ImageServer reads pictures from files, so the picture goes through a temporary PNG.
        File file=File.createTempFile("picture", ".png");
        file.deleteOnExit();
        ImageIO.write(picture, "png", file);
        ImageServer server=new ImageServer(port, 1, "admin", "pass", new String[]{file.getPath()});
        // Accepts viewers until server.server is closed.
        new Thread(server).start();
        return server;
    }

    static VariableSet viewer(ImageServer server, String id, String password) throws Exception {
        return new VariableSet(id, password, new URL("http://localhost/"), server.server.getLocalPort());
    }

    static ReceiveSock login(ImageServer server) throws Exception {//waits up to 5 s for a free place
        // 50 tries 100 ms apart; a refused try is cleaned before the next.
        for(int tries=0; tries<50; tries++) {
            ReceiveSock receive=new ReceiveSock(viewer(server, "admin", "pass"));
            if(receive.conSock() && receive.getSig()) return receive;
            receive.cleanSock();
            Thread.sleep(100);
        }
        throw new AssertionError("no free place");
    }
}
