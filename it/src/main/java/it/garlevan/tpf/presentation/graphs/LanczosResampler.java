/*
 * Resamples an array of doubles to a chosen length with a Lanczos kernel of radius 3: set the
 * input, call resample, then read getResult. Each output value is a weighted average of the input
 * values near its center, and the kernel is widened when shrinking.
 */
package it.garlevan.tpf.presentation.graphs;

/**
 * Ricampiona una sequenza di dati con un filtro di Lanczos.
 * 
 */

public class LanczosResampler {

	double arDataIn[] = null;
	double arDataOut[] = null;

	public static final double RADIUS = 3.0;

	public void setInputArray(double pSource[]) {
	 		arDataIn = pSource;
	}

	public double[] getResult() {
		return arDataOut;
	}

	private double calcLanczos(double x) {
		if (x == 0.0) return 1.0;
		if  ((x <= -RADIUS) || (x >= RADIUS)) return 0.0;
		x *= Math.PI;   // implicato nella formula di LanczosCalculation
		return RADIUS * Math.sin(x) * Math.sin(x / RADIUS) / (x * x);
	}

	public void resample(int outputLength) {
		arDataOut = new double[outputLength];
		double fltResizeFactor = 1;
		double fltResize       = (double)arDataOut.length / (double )arDataIn.length;
		// fltFScale is the output/input ratio, capped at 1 when enlarging; 100 inputs to 25
		// outputs gives 0.25, so the radius spans 12 input samples.
		double fltFScale       = Math.min(fltResize,1.0f) / fltResizeFactor;
		double fltRadius       = RADIUS / fltFScale;
		// The weight buffer holds min(inputs, 5 + 2·radius) entries, 29 in the example above.
		double fltWeight[] = new double[Math.min(arDataIn.length, (int) (5 + fltRadius * 2))];

		if (fltRadius <= 0.5) {
			fltRadius = 0.500000000001;
			fltFScale = 1.0;
		}

		for (int ss = 0; ss < arDataOut.length; ss++) {
			// Maps output sample ss to input coordinates: with ratio 0.25, ss=0 centers at 2.0.
			double fltCenter   = ((double)ss + 0.5f) / fltResize;
			int    iFirstPos   = Math.max((int) (fltCenter - fltRadius + 0.5), 0);
			int    iLastPos    = Math.min((int) (fltCenter + fltRadius + 0.5), arDataIn.length);
			double fltWeights=0;

			int iEnd = iLastPos - iFirstPos;

			double fltValue     = iFirstPos - fltCenter + 0.5;
			arDataOut[ss] = 0;

			for (int t = 0;t < iEnd;t++) {
				fltWeight[t] = calcLanczos(fltValue * fltFScale);
				fltWeights += fltWeight[t];
				arDataOut[ss] += arDataIn[t +  iFirstPos] * fltWeight[t];
				fltValue++;
			}

			// Dividing by the sum of weights keeps the output on the input's scale.
			if (fltWeights != 0 && fltWeights !=1) arDataOut[ss] /= fltWeights;

		}
	}


}
