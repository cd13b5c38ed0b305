/*
 * Searches a two-part gain codebook for the pair of gains that minimises a quadratic error given
 * as five coefficients, scaling the second gain by a prediction made from the past gains it keeps.
 * The unconstrained optimum picks a starting row in each table, a 4 by 8 window from there is
 * searched exhaustively, and the winning rows are mapped to one packed index. The history is
 * updated only after the chosen gain is known.
 */
package unnamed;

public final class CodebookSearch {

    /**
     * Four past values fed to LspMath.predictGain and refreshed by LspMath.updateHistory on each
     * call; all start at -14.
     */
    private float codebookGain2[];

    public CodebookSearch() {
        codebookGain2 = new float[ 4 ];
        codebookGain2[ 0 ] = (float) -14.0f;
        codebookGain2[ 1 ] = (float) -14.0f;
        codebookGain2[ 2 ] = (float) -14.0f;
        codebookGain2[ 3 ] = (float) -14.0f;
    }

    final int searchCodebook(
        float codeVector[], float coefficients[], FloatRef pitchGain,
        FloatRef codeGain, int subFrames
    ) {
        int im1 = 0;
        int im2 = 0;
        IntRef pz_a = new IntRef( 0 );
        IntRef pf_a = new IntRef( 0 );
        FloatRef fgp = new FloatRef( 0.0f );

        float contract[] = new float[2];

        LspMath.predictGain( codebookGain2, codeVector, fgp );
        // Setting both partial derivatives of c0·x² + c1·x + c2·y² + c3·y + c4·xy to zero gives
        // the free optimum (contract[0], contract[1]), with determinant 4·c0·c2 - c4².
        float wh = (float) -1.0f / ( (float) 4.0f * coefficients[ 0 ] * coefficients[ 2 ] - coefficients[ 4 ] * coefficients[ 4 ] );

        contract[ 0 ] = ( (float) 2.0f * coefficients[ 2 ] * coefficients[ 1 ] - coefficients[ 3 ] * coefficients[ 4 ] ) * wh;
        contract[ 1 ] = ( (float) 2.0f * coefficients[ 0 ] * coefficients[ 3 ] - coefficients[ 1 ] * coefficients[ 4 ] ) * wh;

        // With subFrames 1 the first gain is capped at 0.94 before the grid is located, and
        // candidates whose summed pitch gain is 0.9999 or more, or NaN, are skipped.
        if( (subFrames == 1) && (contract[ 0 ] > (float) 0.94f) ) {
            contract[ 0 ] = (float) 0.94f;
        }

        findGridIndices( contract, pz_a, pf_a, fgp.value );
        // If every candidate is skipped, im1 and im2 stay 0 and row 0 of each table is used.
        float min = (float) 1.0E38f;

        if( subFrames == 1 ) {
            for( int i = 0; i < (float) 4.0f; i++ ) {
                for( int j = 0; j < (float) 8.0f; j++ ) {
                    float x = CodecTables.gainCodebook1[ pz_a.value + i ][ 0 ] + CodecTables.gainCodebook2[ pf_a.value + j ][ 0 ];
                    if( !( x < (float) 0.9999f ) ) {
                        continue;
                    }
                    float y = fgp.value * ( CodecTables.gainCodebook1[ pz_a.value + i ][ 1 ] + CodecTables.gainCodebook2[ pf_a.value + j ][ 1 ] );
                    float diff = x * x * coefficients[ 0 ] + x * coefficients[ 1 ] + y * y * coefficients[ 2 ] + y * coefficients[ 3 ] + x * y * coefficients[ 4 ];
                    if( diff < min ) {
                        min = diff;
                        im1 = pz_a.value + i;
                        im2 = pf_a.value + j;
                    }
                }
            }
        } else {
            for( int i = 0; i < (float) 4.0f; i++ ) {
                for( int j = 0; j < (float) 8.0f; j++ ) {
                    float x = CodecTables.gainCodebook1[ pz_a.value + i ][ 0 ] + CodecTables.gainCodebook2[ pf_a.value + j ][ 0 ];
                    float y = fgp.value * ( CodecTables.gainCodebook1[ pz_a.value + i ][ 1 ] + CodecTables.gainCodebook2[ pf_a.value + j ][ 1 ] );
                    float diff = x * x * coefficients[ 0 ] + x * coefficients[ 1 ] + y * y * coefficients[ 2 ] + y * coefficients[ 3 ] + x * y * coefficients[ 4 ];
                    if( diff < min ) {
                        min = diff;
                        im1 = pz_a.value + i;
                        im2 = pf_a.value + j;
                    }
                }
            }
        }

        pitchGain.value = CodecTables.gainCodebook1[ im1 ][ 0 ] + CodecTables.gainCodebook2[ im2 ][ 0 ];
        float z = CodecTables.gainCodebook1[ im1 ][ 1 ] + CodecTables.gainCodebook2[ im2 ][ 1 ];
        // Only the second gain is scaled by the prediction; the history receives the unscaled sum
        // z.
        codeGain.value = z * fgp.value;

        LspMath.updateHistory( codebookGain2, z );
        int im3 = CodecTables.gainIndexMap1[ im1 ];
        int im4 = CodecTables.gainIndexMap2[ im2 ];

        // The mapped indices pack with im4 in the low four bits, so im3 2 and im4 5 give 37,
        // provided im4 stays below 16.
        int index = (im3 << 4) + im4;

        return index;
    }

    /**
     * Projects the free optimum onto each table's axis and walks the thresholds, scaled by the
     * prediction, to find a start row. pz_a ends in 0..4 and pf_a in 0..8, so the window reaches
     * rows 7 and 15.
     */
    private static void findGridIndices(
        /*in*/ float xCoord[], /*out*/ IntRef pz_a, /*out*/ IntRef pf_a,
        /*in*/ float codeworg
    ) {
        float w0 = ( CodecTables.gainCoefficients[ 0 ][ 0 ] * xCoord[ 0 ] + CodecTables.gainCoefficients[ 1 ][ 1 ] ) * codeworg;
        w0 = xCoord[ 1 ] - w0;
        w0 *= (float) -0.032623f;

        float w1 = CodecTables.gainCoefficients[ 1 ][ 0 ]
            * ( -CodecTables.gainCoefficients[ 0 ][ 1 ] + CodecTables.gainCoefficients[ 0 ][ 0 ] * xCoord[ 0 ] ) * codeworg;
        w1 -= CodecTables.gainCoefficients[ 0 ][ 0 ] * xCoord[ 1 ];
        w1 *= (float) -0.032623f;

        if( codeworg > (float) 0.0f ) {
            pz_a.value = 0;
            while( (w1 > CodecTables.gainThresholds1[ pz_a.value ] * codeworg) && (++pz_a.value < (float) 4.0f) ) {
            }

            pf_a.value = 0;
            while( (w0 > CodecTables.gainThresholds2[ pf_a.value ] * codeworg) && (++pf_a.value < (float) 8.0f) ) {
            }
        } else {
            pz_a.value = 0;
            while( (w1 < CodecTables.gainThresholds1[ pz_a.value ] * codeworg) && (++pz_a.value < (float) 4.0f) ) {
            }

            pf_a.value = 0;
            while( (w0 < CodecTables.gainThresholds2[ pf_a.value ] * codeworg) && (++pf_a.value < (float) 8.0f) ) {
            }
        }
    }
}
