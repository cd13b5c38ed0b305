/*
 * Picks a gain and a factor for each of two bands per call. The two inputs become log ratios, are
 * smoothed with the previous call's values, and drive a two-state switch that persists between
 * calls. In the transition state the factor comes from the smallest gap in urdL or urdH.
 */
package unnamed;

public final class HysteresisGainControl {

    /**
     * 1 is the steady state and 0 the transition state; both bands share it within a call, so band
     * 0's decision carries into band 1's test.
     */
    private int gainState;
    private float firstStagePast[];

    public HysteresisGainControl() {
        gainState = 1;
        firstStagePast = new float[ 2 ];
    }

    final void updateGains( float outGains[], float outGoertzelFactor[], float urdL[], float urdH[], float urd[] ) {
        float stage2[] = new float[4];

        // log10((1+u)/(1-u)) is finite only for u strictly between -1 and 1; the results go in
        // slots 2 and 3.
        for( int i = 0; i < 2; i++ ) {
            stage2[i + 2] = (float) Math.log10(((float) 1.0f + urd[i]) / ((float) 1.0f - urd[i]));
        }

        // Slots 0 and 1 average the new value with the previous call's, which is read before it is
        // overwritten; on the first call the past is zero.
        for( int i = 0; i < 2; i++ ) {
            stage2[i] = ( stage2[i + 2] + firstStagePast[i] ) * (float) 0.5f;
            firstStagePast[i] = stage2[i + 2];
        }

        // Band 0 tests the averaged pair and band 1 the current unaveraged pair.
        for( int i = 0; i < 2; i++ ) {
            float logPredI = stage2[2 * i];
            float logPredIError = stage2[2 * i + 1];

            if( gainState != 0 ) {
                // détection de transition par hystérésis
                if( (logPredI < (float) -1.74f) && (logPredIError > (float) 0.65f) ) {
                    gainState = 0;
                }
            } else {
                // détection de retour via seuil d'hystérésis
                if( (logPredI > (float) -1.52f) || (logPredIError < (float) 0.43f) ){
                    gainState = 1;
                }
            }

            if( gainState == 0 ) {
                outGains[i] = (float) 0.98f; //k0 sous transition = 0.98

                float[] urdRef;
                if( i == 0 ) {
                    urdRef = urdL;
                } else {
                    urdRef = urdH;
                }

                // Smallest of the nine adjacent gaps among ten entries; a gap of 0.08 gives 1 -
                // 0.48 = 0.52, while a gap of 0.02 gives 0.88, clamped to 0.7.
                float minPc = urdRef[1] - urdRef[0];
                for( int k = 1; k < 9; k++ ) {
                    float pc = urdRef[ k + 1 ] - urdRef[ k ];
                    if( pc < minPc ) {
                        minPc = pc;
                    }
                }
                outGoertzelFactor[i] = -((float) 6.0f) * minPc + (float) 1.0f;

                if( outGoertzelFactor[i] > (float)0.7f ) {
                    outGoertzelFactor[i] = 0.7f;
                }
                if( outGoertzelFactor[i] < (float)0.4f ) {
                    outGoertzelFactor[i] = 0.4f;
                }
            } else {
                outGains[i] = (float) 0.94f; //k0 en régime permanent = 0.94
                outGoertzelFactor[i] = 0.6f;
            }
        }
    }
}
