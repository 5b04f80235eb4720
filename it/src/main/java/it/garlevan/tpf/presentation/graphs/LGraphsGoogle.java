package it.garlevan.tpf.presentation.graphs;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LTable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * RENDERING di un grafico: HTML o URL
 * 
 */

public class LGraphsGoogle extends LGraphs {
	
	
	@Override
	public String drawPie(LTable ltDati) {
		return mkImg(drawPie_url(ltDati));
	}
	
	@Override
	public String drawMultiLineGraph(LTable ltDati,
			String stEtichetta1,int colonna1,
			String stEtichetta2,int colonna2,
			String stEtichetta3,int colonna3,
			String stEtichetta4,int colonna4) {
		return mkImg(drawMultiLineGraph_url(ltDati,
				stEtichetta1,colonna1,
				stEtichetta2,colonna2,
				stEtichetta3,colonna3,
				stEtichetta4,colonna4));
	}
	
	
	private String mkImg(String stURL) {
		// The image is built on the public Google Chart endpoint; label text in the parameter string
		// is URL-encoded where it is built.
		return "<img src='\n"+
				"http://chart.apis.google.com/chart?"+stURL+"\n"+
				"' width='"+graph_width+"' height='"+graph_height+"'"+
				" alt='"+graph_title+"' />"; 
	}
	
	/**
	 * Builder state for render(); each chart clears the fields it does not use.
	 */
	String stGraphType = "";
	String stTimeSeries1 = "";
	String stLabels = "";
	String stLegend = "";
	String stMinMax = "";
	String stGrid = "";

	
	private String drawPie_url(LTable ltDati) {
		stGraphType = "p3";
		// The pie takes values from column 1 and labels from column 0.
		String stSerie = simpleEncodeSerie(ltDati,1);
		String stLabels = verticalEncode(ltDati,0);
		
		this.stTimeSeries1 = stSerie;
		this.stLabels = stLabels;
		this.stLegend = "";
		this.stMinMax = "";
		this.stGrid = "";
		
		return render();
	}

	public String drawMultiLineGraph_url(LTable ltDati,
							String stEtichetta1,int colonna1,
							String stEtichetta2,int colonna2,
							String stEtichetta3,int colonna3,
							String stEtichetta4,int colonna4) {
		stGraphType = "lc";
		stLabels = "";
		
		// --- origina una tabella succedanea, normalizzata

		LTable ltNormale = new LTable();
		ArrayList listaEtich = new ArrayList();

		// A negative column index skips that series; legend labels stay aligned because they are
		// added only alongside a copied column.
		if(colonna1>-1) {
			copiaENormalizzaColonna(ltNormale,ltDati,colonna1);
			listaEtich.add(stEtichetta1);
		}
		if(colonna2>-1) {
			copiaENormalizzaColonna(ltNormale,ltDati,colonna2);
			listaEtich.add(stEtichetta2);
		}
		if(colonna3>-1) {
			copiaENormalizzaColonna(ltNormale,ltDati,colonna3);
			listaEtich.add(stEtichetta3);
		}
		if(colonna4>-1) {
			copiaENormalizzaColonna(ltNormale,ltDati,colonna4);
			listaEtich.add(stEtichetta4);
		}
		
        // -1 excludes no column: every column of the normalized table holds numbers.
        stTimeSeries1 = simpleEncodeMultiSerie(ltNormale,-1);


		
	    stLegend = U.join(listaEtich,"|");
		
		return render();
	}
	
	private String render() {
		StringBuilder sb = new StringBuilder();
		
		sb.append(optionalParm("cht",stGraphType));
		// The chart size comes from the same fields as the img width and height.
		sb.append(optionalParm("&chs",graph_width+"x"+graph_height));
		sb.append(optionalParm("&chd",stTimeSeries1));
		sb.append(optionalParm("&chl",stLabels));
		sb.append(optionalParm("&chdl",stLegend));
		sb.append(optionalParm("&chxl",stMinMax));
		sb.append("&chco=ff0000,00ff00,0000ff");
		sb.append(optionalParm("&chg",stGrid));
		
		return sb.toString();
	}

	
	private String optionalParm(String stCaption,String st) {
		// Empty or null values drop the whole parameter, including its separator.
		if (st == null) return "";
		if (st.length() == 0) return "";
		else
			return stCaption + "=" + st;
	}

	
	private String verticalEncode(LTable ltDati,int iColonna) {
		StringBuilder sb = new StringBuilder();

		for (int t=0;t<ltDati.numRows();t++) {
			if (t>0) sb.append('|');
			sb.append(urlEncode(String.valueOf(ltDati.getS(t,iColonna))));
		}
		return sb.toString();
	}

	private String urlEncode(String st) {
		try {
			return URLEncoder.encode(st, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Ritorna una stringa con il testo costruito con una regola per la colonna richiesta della
	 * tabella dati. E' utile se si vuole mostrare delle % di progresso
	 *
	 * @param ltDati
	 * @param iColonna
	 * @param bRenderPercent	se vero rende la percentuale nel grafico
	 */
	private String textEncodeSerie(LTable ltDati,int iColonna,boolean bRenderPercent) {
		int i = 0;
		int iTot = 0;
		if (bRenderPercent) for (i=0;i<ltDati.numRows();i++) iTot += ltDati.getI(i,iColonna);

		StringBuilder sb = new StringBuilder();

		sb.append("t:");
		for (i=0;i<ltDati.numRows();i++) {
			if (i>0) sb.append(',');
			int iData = ltDati.getI(i,iColonna);
			// Percent uses integer division, e.g. 1 of 3 gives 33; with a zero total the raw
			// values are printed.
			if (iTot>0) iData = (iData * 100) / iTot;
			sb.append(iData);
		}

		return sb.toString();
	}

	
	/**
	 * Codifica una serie usando il "simple encoding" di Google Chart, in proporzione al totale della colonna
	 * 
	 * @param ltDati dati
	 * @param iColonna colonna da codificare
	 * @return serie codificata
	 */
	private String simpleEncodeSerie(LTable ltDati,int iColonna) {
		final String stCodice = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		
		// --- somma complessiva della colonna
		int i = 0;
		int iTot = 0;
		for (i=0;i<ltDati.numRows();i++) iTot += ltDati.getI(i,iColonna);

		StringBuilder sb = new StringBuilder();
		
		sb.append("s:");
		for (i=0;i<ltDati.numRows();i++) {
			int iData = ltDati.getI(i,iColonna);
			// Each value is scaled to 0..61 in proportion to the column total, e.g. 5 of 10 gives
			// index 30, 'e'. With a zero total nothing is appended.
			if (iTot>0) sb.append(stCodice.charAt((iData*(stCodice.length()-1)) / iTot));
		}
		
		return sb.toString();
	}


	static final String GSE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";


	/**
	 * Codifica tutte le colonne usando il "simple encoding" di Google Chart, scalate su un unico massimo.
	 *
	 * @param ltDati dati
	 * @param iEscluso colonna da escludere dal render (in cui c'e' il nome della legenda, dato che i dati testuali sono esclusi)
	 * @return serie codificate, separate da virgola
	 */
	private String simpleEncodeMultiSerie(LTable ltDati,int iEscluso) {
		
		int iGrandezzaMax = 0;		// logical Max
		// Starting sentinel for the minimum; the result is not used afterwards.
		int iGrandezzaMin = 999999999;
		int iTot = 0;

		// --- somma complessiva della colonna
		int i = 0;
		int j = 0;
		for (i=0;i<ltDati.numRows();i++)
			for (j=0;j<ltDati.nCols();j++) {
				if (j==iEscluso) continue;
				int iData = ltDati.getI(i,j);
				iTot += iData;
				if (iData>iGrandezzaMax) iGrandezzaMax = iData;
				if (iData<iGrandezzaMin) iGrandezzaMin = iData;
			}

		// The scale top is rounded up to a readable value, so the largest point maps below 61
		// unless it matches exactly.
		iGrandezzaMax = getSaneMax(iGrandezzaMax);
		
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("s:");
		for (j=0;j<ltDati.nCols();j++) {
			if (j==iEscluso) continue;		// salta le etichette testuali (stringhe)
			for (i=0;i<ltDati.numRows();i++) {
				int iData = ltDati.getI(i,j);
				// Index is value*61/max; values above the rounded max or below zero would fall
				// outside the 62-character table.
				if (iTot>0) sb.append(GSE.charAt((iData*(GSE.length()-1)) / iGrandezzaMax));
			}

			// --- separa le diverse serie con una virgola
			sb.append(",");
		}

		// --- etichette dell'asse y da 0 al massimo
		stMinMax = "0:|0|"+iGrandezzaMax+"&chxt=y";
		stGrid = "20,50";
		
		return sb.toString();
	}
	

	
	private void copiaENormalizzaColonna(LTable ltDest,LTable ltDati,int colonna) {
		// Point budget, e.g. width 300 and density 3 give 100 points; longer columns are shrunk to
		// that, shorter ones keep their length.
		final int MAX_PUNTI = graph_width / graph_pixelDensity;
		
		// Each copied column goes into the next free column of the destination.
		int iX = ltDest.nCols();
		
		double dati[] = new double[ltDati.numRows()];
		double data_ret[] = null;
		
		for (int t=0;t<ltDati.numRows();t++) {
			dati[t] = ltDati.getI(t,colonna);
		}
		
		LanczosResampler ls = new LanczosResampler();
		ls.setInputArray(dati);
		ls.resample(Math.min(MAX_PUNTI,dati.length));

		
		data_ret = ls.getResult();
		
		for (int t=0;t<data_ret.length;t++) {
			// Resampled values are truncated to int.
			ltDest.putI(t,iX,(int)data_ret[t]);
		}
	}

}
