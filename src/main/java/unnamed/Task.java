/*
 * Holds a task's id, title, content and state; load needs id set first and fills only content,
 * from the UTF-8 string in /task/<id>.bin.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Task{
    public short id;
    public String title,content;
    public byte state=0;

    public final void load(){
        StringBuffer sb=new StringBuffer();
        sb.append("/task/").append(this.id).append(".bin");
        DataInputStream din=new DataInputStream("".getClass().getResourceAsStream(sb.toString()));
        try{
            this.content=GameUtil.readUtf8String(din);
            din.close();
        }catch(IOException error){
            error.printStackTrace();
        }
    }
}
