import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;

public class ReceiveSock{
    private Socket mySocket;
    private String host;
    private String id;
    private String password;
    private char[] hashing_key;
    private int port;
    private boolean onDebug=true;
    private DataOutputStream outstream;
    private DataInputStream instream;

    public byte[] msg_byte;
    public byte[] img_byte;
    public int img_size;//image size
    private final int BUFFER_SIZE=150000;

    private final int SERVER_FULL    =120;  // img xmit svr not available for service
    private final int SERVER_NOT_FULL=121;  // img xmit svr avail for service
    private final int IMG_XFER_USER_AUTH=300;                // requesting server authorization
                                                               //Server Responses:
    private final int IMG_XFER_USER_AUTH_SUCCESS=301;        // img xfer server provided auth
    private final int IMG_XFER_USER_AUTH_FAIL=302;           // user authorization denied
    private final int REQUEST_ADMIN_ID_PASSWD=400;           // request admin login and passwd
    private final int IMG_XFER_USER_AUTH_PKT_LEN=48;  //auth packet size
                                                                // Admin Responses:
        private final int ADMIN_ID_PASSWD    = 401;             // user auth com/no com/xmit
    private final int INVALID_MSG_ID=9000;                  // invalid message id
                                                                // Client Requests:
        private final int IMG_REQUEST        =110;              // image xfer req from cli to svr
                                                                // Server Responses:
            private final int IMAGE_OK           =130;           // request for image accepted
    private final int APPLET_EXIT=200;  /*applet exit or socket error*/


    public boolean conSock(){//connect sock
        try {
            mySocket=new Socket(host, port);  //server connection(data)
            mySocket.setSoTimeout(60*1000); //set timeout 60 second
            mySocket.setTcpNoDelay(true);
            outstream=new DataOutputStream(new BufferedOutputStream(mySocket.getOutputStream()));//socket to data stream
            instream=new DataInputStream(mySocket.getInputStream());

            return true;
        }catch(SocketException e){ //error
            perror("socket error");
	    mySocket = null;
	     outstream = null;
	    instream = null;
            return false;
        }catch(IOException e){
	  perror("io error");
	  mySocket = null;
	     outstream = null;
	    instream = null;
	  return false;
	  }
      }//End of conSock
    public synchronized boolean getSig() {//sock

        msg_byte=new byte[IMG_XFER_USER_AUTH_PKT_LEN];//auth packet buffer
        byte[] buff1=new byte[5]; //msg buffer

        int get_msg_id;/*get message*/

        try{// reading inputstream until admin server is full..
            instream.readFully(buff1, 0, 4); //packet header
            get_msg_id=Integer.parseInt(new String(buff1,0,4));
        } catch (IOException e) {perror("get error"); return false;}
          catch (ArrayIndexOutOfBoundsException aioobe) { perror(" aioobe error"); return false; }
          catch (NumberFormatException nfe) { perror("nfe error in request admin auth"); return false; }
        if(get_msg_id == SERVER_FULL ) { perror("SERVER_FULL"); return false;}

        try{// sending authenticaion message
            perror("send auth");
            System.out.println("id => "+id); //pr id
            byte[] header="0300".getBytes(); //buff ->string msg
            for(int l=0; l<4; l++) msg_byte[l]=header[l];
            byte[] id_bytes=id.getBytes();
            int l;
            for(l=0; l<id.length(); l++) msg_byte[l+16]=id_bytes[l];//id at offset 16
            msg_byte[l+16]=0;
            byte[] pw_bytes=password.getBytes();
            for(int k=0; k<password.length(); k++) msg_byte[k+32]=pw_bytes[k];//password at offset 32
            outstream.write(msg_byte,0,IMG_XFER_USER_AUTH_PKT_LEN); outstream.flush();
            msg_byte=null;//gc
        } catch (IOException e) { perror("send auth error io"); return false; }
          catch (ArrayIndexOutOfBoundsException aioobe) { perror(" aioobe error in send auth"); return false; }

        try{// get answer from server to authentication
            perror(" get answer in admin auth");
            instream.readFully(buff1, 0, 4);//header
            get_msg_id=Integer.parseInt(new String(buff1,0,4));
        } catch (IOException e) { perror(" get answer error in admin auth"); return false; }
          catch (ArrayIndexOutOfBoundsException aioobe) { perror(" aioobe error in admin auth"); return false; }
          catch (NumberFormatException nfe) { perror("nfe error in request admin auth"); }
        if(get_msg_id == IMG_XFER_USER_AUTH_SUCCESS) { perror("user auth success!!"); return true;} //user auth success
        else if(get_msg_id == IMG_XFER_USER_AUTH_FAIL) { perror("user auth fail"); return false;} //user auth fail
        else if(get_msg_id == INVALID_MSG_ID) { perror("invalid msg"); return false;} //invalid msg
        else  { perror("unexpected error!!"); return false;} //unexpected error

    }//End of getSig()
    public synchronized boolean getAdmin(VariableSet var_set) {//requesting id 
        byte[] buff2;//string msg
        int get_msg_id;//msg -> int
        msg_byte=new byte[100];
        perror("get Admin id");
        try{
            buff2="0400".getBytes();//string msg save
            outstream.write(buff2,0,4); outstream.flush();
        } catch(IOException ioe) { perror("request error"); return false; }

        try{
            instream.readFully(msg_byte, 0, 48);//msg size ->48 bytes
            get_msg_id=Integer.parseInt(new String(msg_byte,0,4));
        } catch (IOException e) { perror("get admin error in read"); return false; }
          catch (ArrayIndexOutOfBoundsException aioobe) { perror(" aioobe error in get admin"); return false; }
          catch (NumberFormatException nfe) { perror("nfe error in get admin"); return false; }
        if(get_msg_id == INVALID_MSG_ID) { perror("get admin id_passwd invalid msg"); return false;}
        else if(get_msg_id != ADMIN_ID_PASSWD )  { perror("get admin id_passwd");return false;}

        var_set.setID(new String(msg_byte,16,16));
        var_set.setPassword(new String(msg_byte,32,16));
        return true;
    }//End of getAdmim()
    public synchronized boolean loadData() {//load data func
        byte[] msg_type;
        int get_msg_id;

        perror("Load Data!!");
        try{
            msg_type="0110".getBytes();//requesting image for load
            outstream.write(msg_type,0,4);
            outstream.flush();
        } catch(IOException ioe) { perror("request image error"); return false; }

        try{
            instream.readFully(img_byte, 0, 32);//image header
            get_msg_id=Integer.parseInt(new String(img_byte,20,4));//accepted msg
            if(get_msg_id == SERVER_FULL ) { perror("server full"); return false;}

            img_size=Integer.parseInt(new String(img_byte,24,8));
            if(img_size<=0||img_size > BUFFER_SIZE) { perror("img_size = "+img_size); return false;}
            instream.readFully(img_byte, 0, img_size);//img data
            return true;
        } catch (IOException e) { perror("io exception  in check image data"); return false; }
          catch (ArrayIndexOutOfBoundsException aioobe) { perror(" aioobe error in loadData"); return false; }
          catch (NumberFormatException nfe) { perror("nfe error in loadData"); return false; }
    }//End of loadData()

    public void cleanSock(){//sock stream clean
        perror("cleansock ");
        try {
            outstream.write(APPLET_EXIT);//low byte of the int
            outstream.flush();
        }catch(IOException e){ perror(" clean sock :: io exception in write"); }

        try {
            if (instream!=null)  instream.close();//socket stream close
            if(outstream!=null) outstream.close();
            if (mySocket==null ) return;
            mySocket.close();//socket disconnection
        }catch(IOException e){ perror(" clean sock :: io exception"); }
    }//End of cleanSock

    public ReceiveSock(VariableSet var_set) {//constructor
        host=var_set.getHostName();
        port=var_set.getPortNum();
        id=var_set.getId();
        password=var_set.getPassword();
        img_byte=new byte[BUFFER_SIZE];
    }//End of constructor
    private void perror(String error_msg) {//debugging
      if(onDebug)
            System.out.println(error_msg+" "+(new Date()).toString());
    }//end of perror
}//End of class
