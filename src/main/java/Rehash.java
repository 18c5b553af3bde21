public class Rehash {
    String rehashed_id, rehashed_pw;
    Rehash(String id, String pw, String key) {
        int mi_key = make(key, key.length());//key making
        char[] tmp = new char[id.length()/2];//id hashing
        reHashing(mi_key, id, id.length(), tmp);
        rehashed_id = new String(tmp);
        tmp = new char[pw.length()/2];
        reHashing(mi_key, pw, pw.length(), tmp);//password hashing
        rehashed_pw = new String(tmp);
    }

    public int make(String key, int length) {//hex string to int
        int key_int = 0;
        key = key.toLowerCase(); //lowercase
        for(int i=0; i < length; i++) {
            if(key.charAt(i) >= '0' && key.charAt(i) <= '9') key_int = key_int*16+key.charAt(i)-'0'; //number make
            else if(key.charAt(i) >= 'a' && key.charAt(i) <= 'f') key_int = key_int*16+key.charAt(i)-'a'+10;//alphabet make
        }
        return key_int;
    }
    public void reHashing(int mi, String hexid, int length, char[] hashed) {//re hashing start
        String sh = "";
        for(int i = 0; i < length; i = i+2) {//2 hex digits..
            sh = hexid.substring(i, i+2);
            if ((i % 4) == 0) hashed[i/2] = (char)( make(sh, 2) ^ ((mi >> 8) & 0xFF));//upper 8bit
            else hashed[i/2] = (char)( make(sh, 2) ^ (mi & 0xFF));//lower 8bit
        }
    }
    public String getId() {return rehashed_id;}
    public String getPw() {return rehashed_pw;}
}//End of Rehash
