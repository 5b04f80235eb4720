package it.garlevan.tpf.presentation.graphs;

import it.garlevan.tpf.common.containers.LTable;

/**
 * La classe di presentazione HTML di un grafico, serie di grafici, ecc..
 * 
 */
public class LGraphs {

	public String graph_title = "";
	public int    graph_width = 0;
	public int    graph_height = 0;
	/**
	 * Pixels per plotted point; subclasses divide width by it, so zero would cause a division by
	 * zero.
	 */
	public int    graph_pixelDensity = 3;
	public String graph_X_axis = "X";
	public String graph_Y_axis = "Y";
	
	
	
	public void setGraphTitle(String stTitle) {
		graph_title = stTitle;
	}
	
	public void setResolution(int x, int y, int pixel) {
		graph_height = y;
		graph_width = x;
		graph_pixelDensity = pixel;
	}
	
	public void setAxisNames(String stAssexec,String stAssemasteriore) {
		graph_X_axis = stAssexec;
		graph_Y_axis = stAssemasteriore;
	}
	
	/**
	 * Disegna una torta, la progressione lungo l'asse X
	 */
	public String drawPie(LTable ltDati) {
		return null;
	}
	
	public String drawMultiLineGraph(LTable ltDati,
			String stEtichetta1,int classeOutput1,
			String stEtichetta2,int classeOutput2,
			String stEtichetta3,int classeOutput3,
			String stEtichetta4,int classeOutput4) {
		return null;
	}
	
	
	/**
	 * Trova il primo valore della sequenza '1,2,4,5,7.5' (per potenze di 10) non inferiore a max
	 * 
	 * @param max valore massimo dei dati
	 * @return massimo "arrotondato" per l'asse
	 */
	public int getSaneMax(int max) {
		double steps[] = { 1.0, 2.0, 4.0, 5.0, 7.5 };
		// Decimal exponent of max, e.g. 340 gives 2. For max at most 0, log yields -Infinity or
		// NaN and the cast gives an extreme or zero exponent.
		int generator = (int) Math.floor(Math.log(max)/Math.log(10));

		// Tries powers from one below the exponent up to three above, in increasing order, so the
		// first hit is the smallest step not below max; for 340: 100, 200, 400, so it returns 400.
		for (int pow=generator-1;pow<generator+4;pow++)
			for (int q=0;q<steps.length;q++) {
                int attempt = (int)(steps[q] * Math.pow(10,pow));
                if (attempt >= max) return attempt;

            }

		// Reached only when no step within the searched range reaches max.
		return Integer.MAX_VALUE;
	}

}
