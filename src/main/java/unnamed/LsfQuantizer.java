/*
 * Vector-quantises ten line spectral values per frame. Inputs in the cosine domain are turned into
 * angles, quantised with two candidate predictors, and the better candidate is kept and turned
 * back to cosines. Each candidate uses a 128-entry first stage and two 32-entry weighted searches
 * over the low and high five values, and pastLsf is the state the LsfTools calls share across
 * frames.
 */
package unnamed;

public final class LsfQuantizer {

    /**
     * Four rows of ten values, each starting as a copy of initialLsf, passed to LsfTools.computeTarget and
     * LsfTools.reconstruct on every call.
     */
    public float pastLsf[][];
    /**
     * Ten values in ascending steps of 0.285599.
     */
    public float initialLsf[];

    public LsfQuantizer() {
        pastLsf = new float[ 4 ][ 10 ];
        this.initialLsf = new float[10];
        this.initialLsf[0] = (float)0.285599f;
        this.initialLsf[1] = (float)0.571199f;
        this.initialLsf[2] = (float)0.856798f;
        this.initialLsf[3] = (float)1.142397f;
        this.initialLsf[4] = (float)1.427997f;
        this.initialLsf[5] = (float)1.713596f;
        this.initialLsf[6] = (float)1.999195f;
        this.initialLsf[7] = (float)2.284795f;
        this.initialLsf[8] = (float)2.570394f;
        this.initialLsf[9] = (float)2.855993f;
        for( int i = 0; i < 4; i++ ) {
            System.arraycopy(this.initialLsf, 0, pastLsf[i], 0, 10);
        }
    }

    public final void quantizeLsf(float qlpc[], float out[] /*out*/, int index[] /*out*/) {
        float lspNew[] = new float[10];
        float lspQ[] = new float[10];

        for( int i = 0; i < 10; i++ ) {
            // Math.acos needs inputs in [-1, 1]; anything outside gives NaN.
            lspNew[i] = (float)Math.acos(qlpc[i]);
        }

        quantizeSplit(lspNew, lspQ, index);

        for( int i = 0; i < 10; i++ ) {
            lspQ[i] = (float)Math.cos(lspQ[i]);
            out[i] = (float)lspQ[i];
        }
    }

    private void quantizeSplit(float L_f[], float rq[] /*out*/, int index[] /*out*/) {
        float wegt[] = new float[10];

        computeSmoothnessWeights(L_f, wegt);

        quantizeFrame(L_f, wegt, rq, CodecTables.lspCodebook1, CodecTables.lspCodebook2,
            CodecTables.lspPredictorCoefficients, pastLsf, CodecTables.lspErrorWeights,
            CodecTables.lspTargetScales, index);
    }

    private static void quantizeFrame(
        float gIn[], float wegt[], float qLsp[] /*out*/,
        float icb1[][], float dico2[][], float dico21[][][],
        float pastLsf[][],
        float z2[][], float z20[][],
        int index[] /*out*/
    ) {
        IntRef i2b1 = new IntRef();
        IntRef pe_s2b1m = new IntRef();
        IntRef s1b1m = new IntRef();

        int llk[] = new int[2];
        int i2b2[] = new int[2];
        int i2b20[] = new int[2];
        float rms[] = new float[2];

        float lspT[] = new float[10];
        float dlspMtx[] = new float[10];

        for( int i = 0; i < 2; i++ ) {
            // Candidate i forms its target lspT with its own predictor table dico21[i] and scale
            // z20[i].
            LsfTools.computeTarget(gIn, lspT, dico21[i], pastLsf, z20[i]);

            searchStage1(lspT, icb1, s1b1m);
            llk[i] = s1b1m.value;

            // The low search leaves its result in i2b1, which must be copied to i2b2 before the
            // high search reuses the same holder.
            searchLowHalf(lspT, icb1[ s1b1m.value ], wegt, dico2, i2b1);
            i2b2[i] = i2b1.value;
            for( int j = 0; j < 5; j++ ) {
                dlspMtx[j] = icb1[ s1b1m.value ][j] + dico2[ i2b1.value ][j];
            }
            LsfTools.adjustLowHalf(dlspMtx);

            searchHighHalf(lspT, icb1[ s1b1m.value ], wegt, dico2, i2b1);
            i2b20[i] = i2b1.value;
            for( int j = 5; j < 10; j++ ) {
                dlspMtx[j] = icb1[ s1b1m.value ][j] + dico2[ i2b1.value ][j];
            }
            LsfTools.adjustHighHalf(dlspMtx);
            LsfTools.enforceSpacing(dlspMtx, (float)0.0006f);

            // The FloatRef carries the error out of weightedError; rms[i] starts at 0 and is fully
            // replaced.
            FloatRef rms_InOut = new FloatRef(rms[i]);
            weightedError(wegt, dlspMtx, rms_InOut, lspT, z2[i]);
            rms[i] = rms_InOut.value;
        }

        pickMinIndex(rms, pe_s2b1m);

        // index[0] holds the predictor in bit 7 above the 7-bit first-stage row, so predictor 1
        // and row 5 give 133; index[1] packs the low and high 5-bit rows, so 3 and 7 give 103.
        index[0] = (pe_s2b1m.value << 7) | llk[pe_s2b1m.value];
        index[1] = (i2b2[pe_s2b1m.value] << 5) | i2b20[pe_s2b1m.value];

        // Only the winning predictor's indices and tables reach reconstruct, which writes qLsp.
        LsfTools.reconstruct(
            icb1, dico2, llk[pe_s2b1m.value], i2b2[pe_s2b1m.value], i2b20[pe_s2b1m.value],
            dico21[pe_s2b1m.value], pastLsf, qLsp, z2[ pe_s2b1m.value ]
        );
    }

    /**
     * Plain squared distance over all ten values; the strict less-than keeps the earliest of equal
     * rows.
     */
    private static void searchStage1(float ddlsf[], float icb1[][], IntRef s1b1m) {
        s1b1m.value = 0;
        float rms_min = (float) 1.0E38f;
        for( int i = 0; i < (float) 128.0f ; i++ ) {
            float rms = 0.0f;
            for( int j = 0; j < 10; j++ ) {
                float lTemp = ddlsf[j] - icb1[i][j];
                rms += lTemp * lTemp;
            }
            if( rms < rms_min ) {
                rms_min = rms;
                s1b1m.value = i;
            }
        }
    }

    /**
     * Searches the residual left by the first-stage row over values 0..4 only, weighting each
     * squared error.
     */
    private static void searchLowHalf(float ddlsf[], float dico1[], float weight[], float dico2[][], IntRef i2b1) {
        float dlsf[] = new float[10];
        for( int j = 0; j < 5; j++) {
            dlsf[j] = ddlsf[j] - dico1[j];
        }

        i2b1.value = 0;
        float rms_min = (float) 1.0E38f;
        for( int i = 0; i < 32; i++ ) {
            float rms = 0.0f;
            for( int j = 0; j < 5; j++ ) {
                float lTemp = dlsf[j] - dico2[i][j];
                rms += weight[j] * lTemp * lTemp;
            }
            if( rms < rms_min ) {
                rms_min = rms;
                i2b1.value = i;
            }
        }
    }

    /**
     * Works like searchLowHalf for values 5..9; the lower half of dlsf stays zero and is never
     * read.
     */
    private static void searchHighHalf(float ddlsf[], float dico1[], float weight[], float dico2[][], IntRef i2b1) {
        float dlsf[] = new float[10];
        for( int j = 5; j < 10; j++) {
            dlsf[j] = ddlsf[j] - dico1[j];
        }

        i2b1.value = 0;
        float rms_min = (float) 1.0E38f;
        for( int i = 0; i < 32; i++ ) {
            float rms = 0.0f;
            for( int j = 5; j < 10; j++ ) {
                float lTemp = dlsf[j] - dico2[i][j];
                rms += weight[j] * lTemp * lTemp;
            }
            if( rms < rms_min ) {
                rms_min = rms;
                i2b1.value = i;
            }
        }
    }

    /**
     * Each difference is scaled by dxq before squaring, so a scale of 2 quadruples that term.
     */
    private static void weightedError(float weight[], float x[], FloatRef error, float xq[], float dxq[]) {
        error.value = 0.0f;
        for( int i = 0; i < 10; i++ ) {
            float f = x[i] - xq[i];
            f *= dxq[i];
            error.value += weight[i] * f * f;
        }
    }

    /**
     * Ties pick candidate 0.
     */
    private static void pickMinIndex(float inputValues[], IntRef index) {
        index.value = 0;
        if( inputValues[1] < inputValues[0] ) {
            index.value = 1;
        }
    }

    /**
     * Weights grow as values two apart crowd together: a gap of 1 or more gives 1, otherwise 1 +
     * 10·(gap - 1)², so a gap of 0.6 gives 2.6. The ends use fixed bounds in place of the missing
     * neighbour.
     */
    private static void computeSmoothnessWeights(float psLSF[], float weight[]) {
        float delta = psLSF[1] - (float) 0.12566371f - (float) 1.0f;
        if( delta > 0.0f ) {
            weight[0] = 1.0f;
        } else {
            weight[0] = delta * delta * 10.0f + 1.0f;
        }

        for( int i = 1; i < 10 - 1; i++ ) {
            delta = psLSF[i + 1] - psLSF[i - 1] - 1.0f;

            if( delta > 0.0f ) {
                weight[i] = 1.0f;
            } else {
                weight[i] = delta * delta * 10.0f + 1.0f;
            }
        }

        delta = (float) 2.8902655f - psLSF[10 - 2] - 1.0f;
        if( delta > 0.0f ) {
            weight[10 - 1] = 1.0f;
        } else {
            weight[10 - 1] = delta * delta * 10.0f + 1.0f;
        }

        // The two middle weights get 20% more emphasis.
        weight[4] *= (float)1.2f;
        weight[5] *= (float)1.2f;
    }
}
