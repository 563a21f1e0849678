package net.melvora.immerge;

import java.io.IOException;

/**
 * Pull contract: readMessage advances and reports success, getMessage returns that message.
 */
public interface MessageReadable {
	public boolean readMessage() throws IOException;

	public Message getMessage();
}
