/*
 * An exception whose message joins an optional text, the parser's position description and the
 * cause, each part omitted when null. printStackTrace prints that message and then the cause's
 * trace while holding System.err's lock.
 */
package unnamed;

import org.kxml2.io.KXmlParser;

public final class NestedException extends Exception {

    public Throwable cause;

    public NestedException(String message, KXmlParser position, Throwable e) {
        super((message == null ? "" : message + " ")+ (position == null ? "" : "(position:" + position.getPositionDescription() + ") ")+ (e == null ? "" : "caused by: " + e));
        cause = e;
    }

    public final void printStackTrace() {
        if (cause == null) {
        
        	super.printStackTrace();
        
        } else {
        	synchronized(System.err) {
	            System.err.println(super.getMessage() + "; nested exception is:"); 
	            cause.printStackTrace();
        	}
        }
    }
}
