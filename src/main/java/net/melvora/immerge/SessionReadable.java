/*
 * Reader contract: readSession loads a Session, and parseMessagesFrom fills its messages on
 * demand.
 */
package net.melvora.immerge;

import java.io.IOException;
import java.util.List;

public interface SessionReadable {
	
	public List<Message> parseMessagesFrom(Session sess);
	public Session getSession();
	
	public boolean readSession() throws IOException;
	
	public int getPriority();
}
