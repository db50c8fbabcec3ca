/*
 * Checked exception the proxy constructor throws for an unusable target URL.
 */
package hu.kz.domremote2.utils;

public class RTSPException extends Exception {
	public RTSPException(){};
	
	public RTSPException(String msg){
		super(msg);
	}
}
