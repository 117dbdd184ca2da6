package com.ibm.wsspi.odr;

/**
 * Permits work at no more than a maximum speed, with bursts.
 */
public interface SpeedLimit {

    /**
     * Speed in permits per millisecond; burst factor in permits.
     */
    void setMaxSpeed(double permitsPerMs);

    void setBurstFactor(double permits);

    boolean permit();

    boolean permit(long time);
}
