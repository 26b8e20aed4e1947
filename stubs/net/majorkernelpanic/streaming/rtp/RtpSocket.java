// Stand-in for the streaming library's RTP socket (net.majorkernelpanic.streaming.rtp.RtpSocket).
package net.majorkernelpanic.streaming.rtp;

/**
 * The socket that sends recorded frames. Nothing is streamed here, so it is never throttled.
 */
public class RtpSocket {

    /**
     * @return false: the socket never asks senders to slow down
     */
    public static boolean isThrottled() {
        return false;
    }
}
