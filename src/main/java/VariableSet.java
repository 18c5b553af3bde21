/*
 * Holds the login id, password, host and image port that ReceiveSock copies when it is built.
 */
import java.net.URL;

//setting field
public class VariableSet {
    private String id;//id
    private String password;//password
    private String host;
    private int img_port=8080;//port number

    /**
     * The host is only the host part of the given URL; img_port is always overwritten here, so the
     * 8080 default is never seen after construction.
     */
    public VariableSet(String id, String password, URL url, int img_port) {//constructor
        host=url.getHost();//get host
        this.id=id;
        this.password=password;
        this.img_port=img_port;
    }

    public String getId() {return id;}
    public String getPassword() {return password;}
    public int getPortNum() {return img_port;}
    public String getHostName() {return host;}
    public void setID(String id) {this.id=id;}
    public void setPassword(String password) {this.password=password;}
    public void setHost(String host) {this.host=host;}
    public void setPort(int img_port) {this.img_port=img_port;}
}
