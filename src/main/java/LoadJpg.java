/*
 * Shows a live sequence of images pulled from a server on the page's host, requesting one image
 * per frame. init reads page parameters, and start launches a worker thread that runs run. run
 * logs in through ReceiveSock, after Rehash has transformed the id and password if a HashingKey is
 * given, and then loops fetching image bytes. drawOffImage decodes each frame into the shared
 * off-screen image offImage, with optional mirroring and a timestamp band, and paint copies that
 * buffer to the screen. Failed connections drop the socket so the loop reconnects, and stop clears
 * threadOn to end the loop.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.util.Date;

public class LoadJpg extends Applet implements Runnable{
    private boolean onDebug=true;
    private Image offImage;
    private Image drawImage;
    private MediaTracker media_t;
    private int count;
    //global variable
    private int iWidth=320; //size
    private int iHeight=240;//size
    public int fps=10; //delay between frames in ms
    private double expan=1.0;//image size expand
    private int ver_flip;
    private int hor_flip;
    private int p_visible=1;
    private String p_timestamp;
    private String time_stamp="true";//time stamp on or off
    /**
     * Row where the picture starts: 20 leaves room above it for the timestamp band, and 0 is used
     * when TimeStamp is "false".
     */
    private int time_opt=20;//height of timestamp
    private String hashing_key="0";//hashing key
    private String id;//id
    private String password;//password
    private int port;
    private Thread appThread;
    private ReceiveSock receive;
    /**
     * Set by drawOffImage; run only paces and repaints when the last decode completed.
     */
    private boolean isImage=false;
    private boolean threadOn;

    public void destroy(){ perror("Applet :: destroy"); System.gc();}
    /**
     * Clears threadOn, closes the socket so a blocked read fails, and interrupts the worker to cut
     * short a sleep, so run sees the flag and leaves its loop.
     */
    public void stop(){ perror("Applet :: stop "); threadOn=false; if(receive!=null) {receive.cleanSock(); receive=null;} perror("applet interrupt!!"); appThread.interrupt(); appThread=null; super.stop();}
    public void start(){ perror("start applet!!");threadOn=true; if(appThread==null){appThread=new Thread(this);appThread.start();} else if(appThread.isAlive())appThread.notify();}
    public void init() {
        perror("init applet !! ");
        isImage=false;
        try{
            if(getParameter("FPS")!=null)
                 setExternalFPS(getParameter("FPS"));
            if(getParameter("VER_FLIP")!=null) ver_flip=Integer.parseInt(getParameter("VER_FLIP"));
            if(getParameter("HOR_FLIP")!=null) hor_flip=Integer.parseInt(getParameter("HOR_FLIP"));
            if(getParameter("ImageTransferPort")!=null) port=Integer.parseInt(getParameter("ImageTransferPort"));
            if(getParameter("HashingKey")!=null) hashing_key=getParameter("HashingKey");
            if(getParameter("ID")!=null) id=getParameter("ID");
            if(getParameter("PASSWORD")!=null) password=getParameter("PASSWORD");
            if(getParameter("WIDTH")!=null) iWidth=Integer.parseInt(getParameter("WIDTH"));
            if(getParameter("HEIGHT")!=null) iHeight=Integer.parseInt(getParameter("HEIGHT"));
            if(getParameter("TimeStamp")!=null) time_stamp=getParameter("TimeStamp");

        } catch(NullPointerException npe){ perror("nullpointerException"); perror("init fail!!"); }

        // Adds 20 rows to the buffer height for the timestamp band, e.g. 240 becomes 260, and the
        // picture is scaled into rows time_opt to iHeight.
        iHeight+=20;
        offImage=createImage(iWidth,iHeight);
        setBackground(Color.white);
        media_t=new MediaTracker(this);
        // Any TimeStamp value other than exactly "false" keeps the band.
        if(time_stamp.compareTo("false")==0) time_opt=0;
        else time_opt=20;
    }//End of init()

    public void run(){
        perror("run applet !!");
        int i=0;
        int spendsize=0;
        int time=0;
        int time2=0;
        long tm=System.currentTimeMillis();
        String rehashed_id, rehashed_password;
        // A HashingKey of "0" sends the id and password as given; any other key makes Rehash
        // convert them first.
        if(hashing_key.compareTo("0")==0) {//no hashing
            rehashed_id=id;
            rehashed_password=password;
        } else {
            Rehash rh = new Rehash(id, password, hashing_key);//re hashing
            rehashed_id=rh.getId(); rehashed_password=rh.getPw();
        }
        VariableSet var_set=new VariableSet(rehashed_id, rehashed_password, getCodeBase(), port);//set sock
        while(threadOn) {
            if(receive == null) {
                receive=new ReceiveSock(var_set);//make sock class
                count=0;
                // A failed connect retries at once on the next pass; a failed handshake also
                // closes the open socket before retrying.
                if(!receive.conSock()) {receive=null; continue;}
                if(!receive.getSig()) {if(receive!=null) receive.cleanSock(); receive=null; continue;}
            }//End of if(receive==null)

            if(receive.loadData()) {
                drawImage=Toolkit.getDefaultToolkit().createImage(receive.img_byte);//set image
                // After loadData the buffer holds the image payload, so the 20 characters at
                // offset 24 are taken as the timestamp text, which drawOffImage trims.
                p_timestamp=new String(receive.img_byte, 24, 20);
                drawOffImage();
                count++;
                // Only a frame that decoded fully is counted, paced and repainted; a failed decode
                // clears isImage and the next frame is requested right away.
                if(isImage) {
                    time2=(int)System.currentTimeMillis(); //calculate time
                    if(time==0) time=time2;
                    if(time2>=(time+1000)){
                        StringBuffer tmpstr=new StringBuffer("FPS : ");
                        // Integer division keeps one decimal: 12 frames over 1000 ms gives
                        // 12*10000/1000 = 120, shown as 12.0.
                        tmpstr.append(i*10000/(time2-time)/10.0);
                        if(onDebug)  // throughput showing
                            tmpstr.append("     ").append(spendsize * 10/1024/10.0).append("Kb/sec");
                        showStatus(tmpstr.toString());
                        time=time2;
                        tmpstr=null;
                        i=0;spendsize=0;//calculate 1 sec
                    }//end of if
                    i++;
		    spendsize+=receive.img_size;
                  
                    repaint();
          
                    // tm is a running deadline advanced by fps each frame, so decode time does not
                    // add to the pacing; when the loop is behind, the sleep is 0. With fps 100,
                    // frames are requested about every 100 ms.
                    try  { tm+=fps; Thread.sleep( Math.max( 0, tm-System.currentTimeMillis() ) ); }
                    catch (InterruptedException e) { perror("Applet is error : sleep in run"); }
                } else isImage=false;//End of if(isImage)
            } else {
                isImage=false;
                // After at least two frames on this connection, a failed load waits 60 seconds
                // before reconnecting; an earlier failure reconnects at once.
                if(count > 1) {
                    try { Thread.sleep(60000); }//wait
                    catch(InterruptedException e) { perror("Applet is error : sleep in connect error");}
                }//End of if(count>1)
                if(receive!=null) {receive.cleanSock(); receive=null;}//connect restart
            }//End of if(loadData())
        }//End of while
    }//End of run();

    /**
     * Decodes drawImage synchronously with the MediaTracker under ID 1, then paints it into
     * offImage and sets isImage to tell run whether the decode completed. drawImage is flushed and
     * dropped at the end in both cases, so each call needs a fresh image from run.
     */
    public void drawOffImage() {//image drawing...
        media_t.addImage(drawImage, 1);
        int wImage,hImage;
        try {
            media_t.waitForID(1);
        } catch (InterruptedException e) { perror("media tracker wait For ID error"); }
        if(media_t.statusID(1,false)==MediaTracker.COMPLETE){
            media_t.removeImage(drawImage);
            wImage=drawImage.getWidth(this);
            hImage=drawImage.getHeight(this);
            Graphics g = offImage.getGraphics();
            
            // The black band is filled across the full width and 20 rows high before the text is
            // drawn, which erases the previous timestamp.
            if(time_stamp.compareTo("false") != 0 && p_visible==1 && count >= 0) {
                g.setColor(Color.black);
                g.fillRect(0,0,iWidth,20);
                g.setColor(Color.white);
                p_timestamp=p_timestamp.trim();
                g.drawString(p_timestamp,10,15);
            }
            // Swapping the source corners mirrors the picture: reversed x flips it horizontally,
            // reversed y vertically, and both turn it 180 degrees, while the destination always
            // spans time_opt to iHeight.
            if (hor_flip==1&&ver_flip==1) g.drawImage(drawImage,0,time_opt,iWidth,iHeight,wImage,hImage,0,0,this);//scale
            else if(hor_flip==1) g.drawImage(drawImage,0,time_opt,iWidth,iHeight,wImage,0,0,hImage,this);//scale
            else if(ver_flip==1) g.drawImage(drawImage,0,time_opt,iWidth,iHeight,0,hImage,wImage,0,this);//scale
            else g.drawImage(drawImage,0,time_opt,iWidth,iHeight,0,0,wImage,hImage,this);//scale
            g.dispose();
            isImage=true;//drawing complete
        } else {//not complete
            media_t.removeImage(drawImage);
            if (media_t.statusID(1, false) == MediaTracker.ABORTED|| media_t.statusID(1, false) == MediaTracker.ERRORED)
                                        perror("mediatracker error");//Not Complete
            isImage=false;
        }
        drawImage.flush();
        drawImage=null;
    }//End of drawOffImage()
    /**
     * Paints without the default background clear, so each frame replaces the last directly.
     */
    public void update(Graphics g){paint(g);}
    public void paint(Graphics g){//Calling offImage;
         if(offImage!=null){
            g.drawImage(offImage,0,0,this);
            offImage.flush();
        }
    }

    /**
     * Maps a frames-per-second string to a delay in ms of about 1000 divided by the rate, e.g.
     * "15" gives 66; any value not listed, such as "3", falls back to 100 ms.
     */
    public void setExternalFPS(String fps_set){//setting fps
      try{
  	if(fps_set.compareTo("0.1")==0) { fps=10000;}
    	else if(fps_set.compareTo("0.2")==0) fps=5000;
    	else if(fps_set.compareTo("0.5")==0) fps=2000;
    	else if(fps_set.compareTo("1")==0) fps=1000;
    	else if(fps_set.compareTo("2")==0) fps=500;
    	else if(fps_set.compareTo("5")==0) fps=200;
    	else if(fps_set.compareTo("10")==0) fps=100;
    	else if(fps_set.compareTo("15")==0) fps=66;
    	else if(fps_set.compareTo("30")==0) fps=33;
    	else fps=100;
      } catch (NumberFormatException e) {perror("invalid fps");}
    }//End of SetExternal fps();

    /**
     * Prints when onDebug is set, stamping each message with the current date and time.
     */
    private void perror(String debug_msg) {
      if(onDebug)
            System.out.println(debug_msg+" "+(new Date()).toString());
    }//end of perror

}//End of class
