/*
 * Per-session record pairing a check-in session id with a millisecond last-activity time.
 */
package psdi.app.tokenlic;

class TimeOutInfo
{ 
    long maxSessionId;
    long lastactiveTime;
}
