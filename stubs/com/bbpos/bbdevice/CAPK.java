// Stand-in for the BBPOS card reader SDK's CAPK (com.bbpos.bbdevice.CAPK), a certificate-authority
// public key held by the reader. The app only names the type in listener callbacks it logs.
package com.bbpos.bbdevice;

public class CAPK {
}
