/*
 * Token-bucket rate limiter: credit grows by maxPermitsPerMs per elapsed millisecond up to
 * burstFactor, and each granted permit spends one unit.
 */
package com.ibm.ws.odr.throttle;

import com.ibm.wsspi.odr.SpeedLimit;

public class SpeedLimitImpl implements SpeedLimit
{
    private double maxPermitsPerMs = Double.MAX_VALUE;
    private double burstFactor = 3;
    private double count = 0;
    private long timeOfPrevPermit = 0;

    public void setMaxSpeed(double permitsPerMs)
    {
        this.maxPermitsPerMs = permitsPerMs;
    }

    public void setBurstFactor(double permits)
    {
        // Never below 3, so up to three permits can be granted back to back.
        this.burstFactor = Math.max(3,permits);
    }

    public boolean permit()
    {
    	return permit(System.currentTimeMillis());
    }

    public synchronized boolean permit( long time )
    {
        final long dTime = time - timeOfPrevPermit;
        if( dTime > 0 )
        {
            timeOfPrevPermit = time;
            // Example: at 0.01 per ms, 250 ms since the last call adds 2.5; a time not after the
            // previous one adds nothing.
            count += dTime * maxPermitsPerMs;
            if( count > burstFactor )
                count = burstFactor;
        }
        if( count >= 1.0 )
        {
            count -= 1.0;
            return true;
        }
        else
            return false;
    }

    public static void main( String args[] )
    {
        if( 2 != args.length ) 
        {
            System.out.println("Usage: SpeedLimitImpl <maxPermitsPerMs> <burstFactor>");
            System.exit(1);
        }
        final SpeedLimitImpl sld = new SpeedLimitImpl();
        sld.setMaxSpeed( Double.parseDouble( args[0] ) );
        sld.setBurstFactor( Double.parseDouble( args[1] ) );


        // Busy loop printing each permitted time; it ends only when the process is stopped.
        for(;;)
        {
            final long tval = System.currentTimeMillis();
            if( sld.permit( tval ) )
                System.out.println("permit at " + tval);
        }
    }
}
