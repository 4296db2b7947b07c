/*
 * Stand-in for the ksoap2 SOAP library, which no registry these machines reach serves: only what
 * the app calls, written from its callers.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;
    /** The reply's body element, once a call has answered. */
    public Object bodyIn;
    /** The request's body element. */
    public Object bodyOut;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
