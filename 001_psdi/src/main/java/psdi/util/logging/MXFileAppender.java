/*
 * Takes a log file path through setFile, which discards it.
 */
package psdi.util.logging;

public class MXFileAppender {
    
	public void setFile(String file) {
	}
    
}
