/*
 * Keeps four recent peak values, newest in slot 0, and maps sample positions to slots by dividing
 * by 40.
 */
package unnamed;

public final class PeakHistory {

    public float fgHigh[];

    public PeakHistory() {
        fgHigh = new float[ 4 ];
    }

    /**
     * Returns 1 when any slot covering positions nmin-50 to nmin+8 exceeds 60000; grid 100 gives
     * slots 1 to 2. nmin must stay below 152 or iq passes slot 3.
     */
    final int checkOverload(int grid, int paramObsolete) {

        int nmin = grid;
        if( paramObsolete > 0 ) {
            nmin += 1;
        }

        int p = nmin - 40 - 10;
        int q = nmin + 10 - 2;
        if( p < 0 ) {
            p = 0;
        }
        int ip = (int) ( (float) p * (float) 0.025f );
        int iq = (int) ( (float) q * (float) 0.025f );

        float amax = (float) -1.0f;
        for( int i = iq; i >= ip; i-- ) {
            if( fgHigh[ i ] > amax ) {
                amax = fgHigh[ i ];
            }
        }
        if( amax > (float) 60000.0f ) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Records the largest 1 + g·value over the slots behind grid. For grid below 40 it takes the
     * larger of one and two applications to slot 0. It then shifts the history.
     */
    final void pushGain(float g, int grid) {
        int ip = grid - 40;
        float drnew = (float) -1.0f;

        if( ip < 0 ) {
            float q = (float) 1.0f + g * fgHigh[ 0 ];
            if( q > (float) -1.0f ) {
                drnew = q;
            }
            q = (float) 1.0f + g * q;
            if( q > drnew ) {
                drnew = q;
            }
        } else {
            ip = (int) ( (float) ip * (float) 0.025f );
            int iq = (int) ( (float) ( grid - 1 ) * (float) 0.025f );
            for( int i = ip; i <= iq; i++ ) {
                float q = (float) 1.0f + g * fgHigh[ i ];
                if( q > drnew ) {
                    drnew = q;
                }
            }
        }

        for( int i = 3; i > 0; i-- ) {
            fgHigh[ i ] = fgHigh[ i - 1 ];
        }
        fgHigh[ 0 ] = drnew;
    }
}
