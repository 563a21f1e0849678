/*
 * Reads ICQ Lite XML history files one message at a time and groups one reader per file by
 * contact. readMessage pulls tag-delimited chunks with readToNext and tracks whether an event is
 * open, so text, direction and time tags count only inside an event. It stops at the end of the
 * first event that had text. mapSessReaders expects one subfolder per contact under the given
 * directory and registers a reader for every .xml file inside it.
 */
package net.melvora.immerge;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ICQLiteReader extends MsgToSessReader {
  /**
   * Result of the last readMessage call, returned by getMessage.
   */
  private Message message;

  public ICQLiteReader(File f,String userID,String ownerID) {
    super(f,IMmerge.M_ICQ,userID,ownerID,"utf-8");
    priority = 1;
  }

  public List<Message> parseMessagesFrom(Session s) {
    return null;
  }

  public boolean readMessage() throws IOException {
    MyReader reader = getMyReader();
    boolean eventOpen = false;
    boolean hasMsg = false;
    boolean msgIsSend = false;
    String msgPlainText = "";
    String original = "";
    
    String s = reader.readToNext(">");
    
    Date msgDate = IMmerge.DATE_UNKNOWN;
    while(s != null) {
      original += s;
      if (!eventOpen) {
        String trimmed = s.trim();
        if(trimmed.equals("<event>")) {
          eventOpen = true;
        } else if(trimmed.length() > 0) {
        }
      } else if(s.trim().equals("<text>")) {
        s = reader.readToNext("</text>");
        original += s;
        // Drops the seven-character closing tag "</text>" that readToNext leaves on the end.
        msgPlainText = decode(s.substring(0,s.length()-7));
        //remove a single trailing line break
        if(msgPlainText.endsWith("\r\n")) {
          msgPlainText = msgPlainText.substring(0,msgPlainText.length()-2);
        } else if(msgPlainText.endsWith("\n") || msgPlainText.endsWith("\r")) {
          msgPlainText = msgPlainText.substring(0,msgPlainText.length()-1);
        }
        hasMsg = true;
      } else if(s.trim().equals("<incoming>")) {
        s = reader.readToNext("</incoming>");
        original += s;
        // Any value not starting with "Yes" counts as sent by the owner.
        if(s.startsWith("Yes")) { msgIsSend = false; }
        else                    { msgIsSend = true; }
      } else if(s.trim().equals("<time>")) {
        s = reader.readToNext("</time>");
        original += s;
        // The value is in seconds: "5</time>" becomes 5 and then 5000 ms. A non-numeric value
        // throws NumberFormatException.
        msgDate = new Date(Long.parseLong(s.substring(0,s.length()-7))*1000);
      } else if(s.trim().equals("</event>")) {
        eventOpen = false;
        // original collects the raw text of every event read in this call, including events
        // without text. The date and direction of such an event are not passed on to the next.
        if(hasMsg) break;
        msgDate = IMmerge.DATE_UNKNOWN;
        msgIsSend = false;
      }

      s = reader.readToNext(">");
    }
    // The reader is closed only when input runs out, so the next call can resume after a returned
    // event.
    if(s == null) { reader.close(); } 
    if(hasMsg) {
      message = new Message(Message.T_MESSAGE,msgDate,msgPlainText,msgIsSend);
      message.setOriginal(original,FORMAT);
      return true;
    } else {
      // No event with text was found, so only the raw text and the last date are kept, and the
      // call returns false.
      message = new Message(original,FORMAT,msgDate);
    }
    
    return false;
  }
  
  public Message getMessage() { return message; }
   
  public static String decode(String s) {
    // "&amp;" is decoded last and encoded first, so decode(encode(x)) returns x.
    return s.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"").replaceAll("&amp;", "&");
  }

  public static String encode(String s) {
    return s.replaceAll("&", "&amp;").replaceAll("\"", "&quot;").replaceAll(">", "&gt;").replaceAll("<", "&lt;");
  }

  public static void mapSessReaders(Hashtable<String,Vector<SessionReadable>> userSR,File dir,int medium,ICQLiteInFolder folder) {
    if(!dir.isDirectory() || medium != IMmerge.M_ICQ) return;
    File[] subDirs = dir.listFiles();
    for(int i=0; i < subDirs.length; i++) {
      File subDir = subDirs[i];
      if(!subDir.isDirectory()) continue;
      String userCase = subDir.getName();
      // Map keys are lowercased, so folders differing only in case share one list, while each
      // reader keeps the original-case name.
      String user     = userCase.toLowerCase();
      File[] files = subDir.listFiles();
      for(int j=0; j < files.length; j++) {
        File file = files[j];
        String filename = file.getName();
        if(!file.isFile() || !filename.endsWith(".xml")) continue;
        ICQLiteReader log = new ICQLiteReader(file, userCase, ""+folder.ownerUIN);
        if(userSR.containsKey(user)) {
          userSR.get(user).add(log);
        } else {
          Vector<SessionReadable> logs = new Vector<SessionReadable>();
          logs.add(log);
          userSR.put(user, logs);
        }
      }
    }
  }

  public static void mapMsgReaders(Hashtable<String,Vector<MessageReadable>> 
                                       userMR,File dir,
                                   int medium) {
    return;
  }

  protected LogReader clone() {
    // Builds a new reader over the same file with fresh parse state.
    return new ICQLiteReader(getFile(),getUserID(),getOwnerID());
  }
  
  public static final int FORMAT = IMmerge.getLogFormatId("ICQLite");
}
