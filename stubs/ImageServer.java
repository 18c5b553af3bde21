/*
 * Stand-in for the camera's image transfer server: the device behind LoadJpg is not
 * rebuilt here. It speaks the protocol that ReceiveSock speaks (message ids as 4 ASCII
 * digits) and serves the given pictures in turn as JPEG frames, each stamped when it is
 * sent with the current time at byte 24 of the frame, as the camera does.
 * Run: java stubs/ImageServer.java PORT MAX_VIEWERS ID PASSWORD PICTURE...
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import javax.imageio.ImageIO;

public class ImageServer implements Runnable {
    final ServerSocket server;
    private final int max_viewers;
    private final String id;
    private final String password;
    private final byte[][] frames;//pictures as JPEG, not stamped yet
    private int viewers;

    public ImageServer(int port, int max_viewers, String id, String password, String[] pictures) throws IOException {
        this.max_viewers=max_viewers;
        this.id=id;
        this.password=password;
        frames=new byte[pictures.length][];
        for(int i=0; i<pictures.length; i++) {
            BufferedImage picture=ImageIO.read(new File(pictures[i]));
            if(picture==null) throw new IOException("not a picture: "+pictures[i]);
            BufferedImage rgb=new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.getGraphics().drawImage(picture, 0, 0, null);
            ByteArrayOutputStream jpeg=new ByteArrayOutputStream();
            ImageIO.write(rgb, "jpg", jpeg);//starts with SOI and JFIF APP0: 20 bytes
            frames[i]=jpeg.toByteArray();
        }
        server=new ServerSocket(port);
    }

    public void run() {//one thread a viewer, until the server socket is closed
        while(!server.isClosed()) {
            try {
                Socket viewer=server.accept();
                new Thread(() -> serve(viewer)).start();
            } catch(IOException e) {}
        }
    }

    private synchronized boolean enter() { if(viewers>=max_viewers) return false; viewers++; return true; }
    private synchronized void leave() { viewers--; }

    private void serve(Socket viewer) {
        boolean placed=enter();
        try(Socket s=viewer) {
            DataInputStream in=new DataInputStream(s.getInputStream());
            OutputStream out=s.getOutputStream();
            if(!placed) { out.write("0120".getBytes()); return; }//SERVER_FULL
            out.write("0121".getBytes());
            byte[] login=new byte[48];
            in.readFully(login);
            boolean ok=text(login, 0, 4).equals("0300") && text(login, 16, 16).equals(id) && text(login, 32, 16).equals(password);
            out.write((ok ? "0301" : "0302").getBytes());
            if(!ok) return;
            byte[] request=new byte[4];
            for(int n=0; ; n++) {
                in.readFully(request);
                String msg_id=text(request, 0, 4);
                if(msg_id.equals("0110")) out.write(frame(frames[n % frames.length]));//IMG_REQUEST
                else if(msg_id.equals("0400")) {//REQUEST_ADMIN_ID_PASSWD
                    byte[] answer=new byte[48];
                    put(answer, 0, "0401"); put(answer, 16, id); put(answer, 32, password);
                    out.write(answer);
                } else return;//APPLET_EXIT or anything else
            }
        } catch(IOException e) {//the viewer left
        } finally { if(placed) leave(); }
    }

    private static byte[] frame(byte[] jpeg) {//32-byte header, then the JPEG with a COM segment holding the time
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        out.writeBytes(String.format("%20s0130%08d", "", jpeg.length+24).getBytes());
        out.write(jpeg, 0, 20);
        out.writeBytes(new byte[]{(byte)0xFF, (byte)0xFE, 0, 22});
        out.writeBytes(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date()).getBytes());
        out.write(jpeg, 20, jpeg.length-20);
        return out.toByteArray();
    }

    private static String text(byte[] b, int offset, int length) {//up to the first NUL
        int end=offset;
        while(end<offset+length && b[end]!=0) end++;
        return new String(b, offset, end-offset);
    }

    private static void put(byte[] b, int offset, String s) {
        byte[] bytes=s.getBytes();
        System.arraycopy(bytes, 0, b, offset, Math.min(bytes.length, 16));
    }

    public static void main(String[] args) throws IOException {
        if(args.length<5) {
            System.err.println("usage: java stubs/ImageServer.java PORT MAX_VIEWERS ID PASSWORD PICTURE...");
            System.exit(2);
        }
        new ImageServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], args[3], Arrays.copyOfRange(args, 4, args.length)).run();
    }
}
