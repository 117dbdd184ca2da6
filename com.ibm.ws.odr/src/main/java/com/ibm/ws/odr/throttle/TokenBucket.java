package com.ibm.ws.odr.throttle;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Simple token bucket class which does not know anything about a packet
 * <p>
 * This class is not synchronized.  If the method calls can be reentrant
 * then you must do the synchronization.
 */
public class TokenBucket {

    /**
     * Shared by all instances; fmtState formats with a clone, since SimpleDateFormat is not
     * thread-safe.
     */
    private static SimpleDateFormat df1 = new SimpleDateFormat("yy-MM-dd HH:mm:ss.SSS");


    private double rate;        /* token rate (tokens/ms) */
    /**
     * Milliseconds to fill an empty bucket: size 5 at 0.01 tokens/ms is 500 ms. Integer.MAX_VALUE
     * when the rate is below EPSILON.
     */
    private long interval;      /* idle interval (how long does it take to fill up the bucket) */
    private double tbSize;      /* the bucket size */
    /**
     * Fractional: tokens build up between calls, and one is taken only once a whole one exists.
     */
    private double tbState;     /* bucket state (number of tokens) */
    /**
     * Only updateTokenBucketState moves it, and only forward.
     */
    private long lastTS;        /* last time the bucket state was updated */

    private final double EPSILON = 0.000000001d;  /* small value for comparison purposes */


    /**
     * Constructor.
     *
     * @param rate0 The rate (tokens/ms)
     * @param size0 The size (in tokens)
     * @param now   The current time in ms
     */
    public TokenBucket(double rate0, double size0, long now) {
        this.interval = (rate0 <  EPSILON ? Integer.MAX_VALUE : Math.round(size0 / rate0));
        this.rate = rate0;
        this.tbSize = Math.max(size0, 1.0d);  // always want at least 1 token in the bucket size
        this.tbState = tbSize;                // start out with a full bucket
        this.lastTS = now;
    }

    /**
     * Sets the token bucket parameters
     *
     * @param rate New bucket rate
     * @param size New bucket size
     * @param now The current time in ms
     */
    public void setParams(double rate, double size, long now) {
        // Credits the time up to now at the old rate before switching, so the new rate applies
        // only from now.
        updateTokenBucketState(now);
        this.rate = rate;
        this.tbSize = Math.max(size, 1.0d);  // always want at least 1 token in the bucket size
        if(tbState > tbSize) tbState=tbSize; // empty out extra tokens
        this.interval = (rate <  EPSILON ? Integer.MAX_VALUE : Math.round(tbSize/rate));
    }

    /**
     * @return bucket rate in tokens per ms
     */
    public double getRate() {
        return rate;
    }

    /**
     * @return bucket size in tokens
     */
    public double getSize() {
        return tbSize;
    }

    /**
     * Checks whether or not there is a token in the bucket.
     * Returns TRUE if there is a token and decrements the token count,
     * otherwise we return FALSE.
     *
     * @param now The current time in ms
     *
     * @return TRUE if packet is in profile and state is updated to be 'used'
     *         otherwise FALSE if the packet is out of profile.
     */
    public boolean isInProfile(long now) {
        // Example: from empty at 0.002 tokens/ms, one request is admitted per 500 ms.
        boolean result = false;

        /* always attempt to update the token bucket state first */
        updateTokenBucketState(now);

        /* is there a token free in the bucket? */
        if(tbState >= 1.0d) {
            /* allocate token to the packet and decrement */
            tbState -= 1.0d;
            result = true; /* use token */
        }

        return result;
    }

    /**
     * Used to update the state of the token bucket as of the passed in time,
     * but does not remove a token.
     *
     * @param now The current time in ms
     *
     * @return TRUE if a token is available, otherwise FALSE
     */
    public boolean isInProfilePeek(long now) {
        boolean result = false;

        /* always attempt to update the token bucket state first */
        updateTokenBucketState(now);

        /* is there a token free in the bucket? */
        if(tbState >= 1.0d) {
            result = true; /* there is a token... if they were to ask */
        }

        return result;
    }

    /**
     * This is the internal method which updates the token bucket state
     * and is called every time this class is used to check if a packet is 
     * in or out of profile.
     *
     * @param now The current time in ms
     */
    private void updateTokenBucketState(long now) {
        // An equal or earlier time adds nothing and leaves lastTS, so a later call credits only
        // from the latest time seen.
        long difference = now - lastTS;
        if(difference <= 0) {
            return;  /* time has not advanced */
        }

        /* bucket state must be updated */
        double nbrTokens = rate * difference;
        this.tbState += nbrTokens;  // add on the tokens

        /* if we have exceeded the bucket size, then bring it back to the max */
        if(tbState > tbSize) tbState = tbSize;

        /* update last timestamp so we won't get added tokens during next call */
        lastTS = now;
    }

    /**
     * Estimate if this idle interval (token generation rate being constant) 
     * is idle conforming to that session rate.  If the source idled, we check 
     * for the amount of idle time.
     *
     * @param numberOfPackets The number of packets that were expected to be sent
     * @param now The current time in ms when we get this request
     *
     * @return TRUE if this flow idled AND the idle time exceeded the time specified.
     *         Otherwise FALSE if you still have active packets or if idle but not
     *         idle for long enough.
     */
    public boolean isIdle(int numberOfPackets, long now) {
        // Example: interval 500 ms and 3 packets count as idle after 1500 ms without a state
        // update. isIdle itself does not move lastTS. Zero packets count as idle for any now at or
        // after lastTS.
        long idleTime = (numberOfPackets * interval);
        long actualIdleTime = (now - lastTS);
        if(actualIdleTime >= idleTime) return true;
        return false;
    }

    /**
     * Returns the amount of time (time from now) that it takes to get
     * the next token in the token bucket.
     *
     * @param time The current time of the request
     *
     * @return the number of milliseconds from now (time passed in) until
     *         the next token this bucket produces can be removed.
     *         If the bucket has a token, then '0' is returned.  Note that if 
     *         accessing this value from multiple threads, then you must synchronize
     *         the access to the token bucket.
     */
    public long getTimeToNextToken(long time) {
        // Example: 0.5 tokens at 0.25 tokens/ms gives ceil(0.5 / 0.25) = 2 ms. A rate below
        // EPSILON gives Integer.MAX_VALUE.
        updateTokenBucketState(time); // must update the state of the bucket first

        /* if we already have the token, then time cannot be before now */
        if(tbState >= 1.0d) {
            return 0;   // have a token on demand
        }

        /* return the number of milliseconds to next token */
        return  (rate < EPSILON ? Integer.MAX_VALUE : (long)Math.ceil((1.0d-tbState)/rate));
    }

    /**
     * Returns the time (in ms) of when the next token should be available
     *
     * @param now The current time in ms
     *
     * @return the timestamp of when a token becomes available ('now' if one already is,
     *         Long.MAX_VALUE if it never will)
     */
    public long getTimeOfNextToken(long now) {
        updateTokenBucketState(now); // must update the state of the bucket first

        /* if we already have the token, then time cannot be before now */
        if(tbState >= 1.0d) {
            return now;
        }

        // Long.MAX_VALUE stands for never, when the rate is below EPSILON.
        long timeAdvance = rate < EPSILON ? Long.MAX_VALUE : (long)Math.ceil((1.0d-tbState)/rate); // time till next token
        // Clamps to Long.MAX_VALUE when now + timeAdvance would overflow.
        return Long.MAX_VALUE - timeAdvance > now ? now+timeAdvance : Long.MAX_VALUE;
    }

    /**
     * Format the token bucket
     */
    public String fmtState() {
        SimpleDateFormat df_local = (SimpleDateFormat) df1.clone();
        StringBuilder sb = new StringBuilder();
        sb.append("{TB rate=").append(rate);
        sb.append(", size=").append(tbSize);
        sb.append(", state=").append(tbState);
        sb.append(", lastTS=").append(lastTS).append(" (").append(df_local.format(new Date(lastTS))).append(")");
        sb.append("}");
        return sb.toString();
    }
}
