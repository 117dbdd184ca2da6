package com.ibm.ws.odr.ac;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.wsspi.odr.AdmissionControl;
import com.ibm.wsspi.odr.XdServiceContext;

/**
 * Admission control that admits a percentage of the work. Requests are
 * either accepted or rejected depending upon the importance of the
 * request and the admission percentage.
 */
public class AC1 implements AdmissionControl {

    private static final TraceComponent tc = TrUtil.register(AC1.class);

    /**
     * Precomputed log10(0.5), used when computing the fractions.
     */
    private static final double LOG05 = Math.log10(0.5);

    private final int percentage;

    private final String name;

    private final boolean enabled;

    /**
     * Supports speedy checking of whether a request is admitted.
     * Fractions are calculated once per importance level. The index
     * is the importance level. The value is the fraction of the
     * requests of that importance that are admitted.
     */
    private final double[] fractions = new double[101];

    /**
     * Constructor.
     *
     * @param percentage
     *            the percentage of the workload that the server should
     *            process.
     * @param Q
     *            the q value
     * @param R
     *            the r value
     */
    public AC1(int percentage, int Q, int R) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "AC1 - p=" + percentage + ", Q=" + Q + ", R=" + R);

        if (percentage < 0 || percentage > 100) {
            throw new IllegalArgumentException("admission percentage must be in range [0,100]; percentage is " + percentage);
        }

        this.percentage = percentage;
        // At 100 the exponent below is 0 and pow(x, 0) is 1, so every fraction is 1 and the
        // control reports itself as disabled.
        enabled = percentage != 100;

        // The name can be computed immediately because it depends only
        // on the admission percentage.
        if (percentage == 0) {
            name = "ADMIT NOTHING";
        } else if (percentage == 100) {
            name = "ADMIT EVERYTHING";
        } else {
            name = "ADMIT PERCENTAGE " + percentage;
        }

        // We compute fractions of each importance that have to go to this server.
        if (percentage == 0) {
            // No work goes to this server. Early exit avoids the log of zero.
            for (int i = 0; i < fractions.length; i++) {
                fractions[i] = 0;
            }
        } else {
            double q = toDouble(Q);
            for (int i = 0; i < fractions.length; i++) {
                // The exponent is log base 0.5 of percentage/100, so 50 gives 1, 25 gives 2 and
                // 100 gives 0. With Q=50, R=100 and percentage 50, importance 0 gets 100/50 = 2
                // (admit all) and importance 75 gets 25/50 = 0.5. A negative R - i with a
                // non-whole exponent yields NaN, which fails every comparison in shouldAdmit and
                // so rejects.
                fractions[i] =
                               Math.pow(toDouble(R - i) / q,
                                        Math.log10(toDouble(percentage) / 100.0) / LOG05);
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "fraction " + i + ": " + fractions[i]);
            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "AC1");
    }

    /**
     * {@inheritDoc}
     *
     * @see com.ibm.wsspi.odr.AdmissionControl#isEnabled()
     */
    @Override
    public boolean isEnabled() {

        return enabled;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.ibm.wsspi.odr.AdmissionControl#shouldAdmit(com.ibm.wsspi.odr.XdServiceContext)
     */
    @Override
    public boolean shouldAdmit(XdServiceContext ctx) {

        // Fast check: a fraction of 1 or more admits everything without
        // looking at the random value.
        double fraction = fractions[ctx.getImportance()];
        // The lookup above needs an importance from 0 to 100; any other value throws
        // ArrayIndexOutOfBoundsException.
        if (fraction >= 1)
            return true;

        // Well we have to look now.
        double rand = ctx.getAdmissionControlRandomValue();
        // A fraction of 0 still admits a random value of exactly 0.
        boolean admit = rand <= fraction;
        if (tc.isDebugEnabled())
            Tr.debug(tc, "shouldAdmit: rand=" + rand
                         + ", importance=" + ctx.getImportance()
                         + ", fraction=" + fraction
                         + ", admit=" + admit
                         + ", ctx=" + ctx);
        return admit;
    }

    /**
     * Widening keeps (R - i) / Q a floating-point division; int division would truncate 25/50 to
     * 0.
     */
    private static double toDouble(int i) {
        return i;
    }

    /**
     * Results with percentage first.
     *
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Object o) {
        // Comparing with anything but an AC1 throws ClassCastException.
        AC1 in = (AC1) o;

        // Higher percentages sort first: a larger percentage in the argument returns 1.
        if (in.percentage > percentage)
            return 1;
        if (in.percentage < percentage)
            return -1;
        return 0;
    }

    @Override
    public String toString() {
        return name;
    }

    /** Nothing to read from the ODC. */
    @Override
    public void loadFromODC() {
    }
}
