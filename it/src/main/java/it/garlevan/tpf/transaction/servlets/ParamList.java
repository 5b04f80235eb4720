package it.garlevan.tpf.transaction.servlets;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Raccoglitore di parametri, ciascuno con i valori impostati e la loro sorgente.
 */
public class ParamList {
	// //////////////////////////////////////////////////////////// 
	// VARIABILI 
	// //////////////////////////////////////////////////////////// 
	private HashMap /*<nome_parametro, ArrayList<ValTuple>>*/ hmV = new HashMap();	
	// //////////////////////////////////////////////////////////// 
	// PUBLIC
	// //////////////////////////////////////////////////////////// 
	
	/** Torna la sorgente del valore corrente */
	public String getSource(String stParm) {
		return getT(stParm).source;
	}
	
	/** Torna il valore corrente */
	public String getS(String stParm) {
		return getT(stParm).value;
	}
	
	/** Torna il valore corrente oppure il valore di default */
	public String getS(String stParm, String stDefault) {
		String out = getS(stParm);
		if (out.length()>0)
			return out;
		else
			return stDefault;
	}
	
	/** Torna il valore corrente oppure il valore di default */
	public boolean getB(String stParm, boolean bDefault) {
		String stTag = getS(stParm);
		if (stTag.length()>0) {
			if (stTag.equalsIgnoreCase("true")
					|| stTag.equalsIgnoreCase("1")
					|| stTag.equalsIgnoreCase("yes")	
					|| stTag.equalsIgnoreCase("on")						
					) {
					return true;
				}
				return false;			
		} else
			return bDefault;
	}
	
	/** Torna il valore corrente */
	public int getI(String stParm) {
		return U.cint(getS(stParm));
	}
	
	/** Torna il valore corrente, o il default se non ancora settato */
	public int getI(String stParm, int nDefault) {
		String stValue = getS(stParm);
		if (stValue.length()>0) {
			return U.cint(getS(stParm));
		} else {
			return nDefault;
		}
	}
	
	/** Torna l'ultimo valore corrente, completo di sorgente */
	public ValTuple getT(String stParm) {
		ArrayList al = getAll(stParm);	
		if (al.size() > 0) {
			return (ValTuple)al.get(0);
		} else {
			return new ValTuple();
		}
	}
	
	/** Torna l'intera lista dei possibili valori da cui scegliere */
	public ArrayList getAll(String stParm) {
		ArrayList al;
		if (hmV.containsKey(stParm)) {
			al = (ArrayList)hmV.get(stParm);
		} else {
			al = new ArrayList();
		}
		return al;
	}
	
	/** Torna solo l'elenco dei valori immessi per il parametro, dal piu' recente */
	public String[] getAllValues(String stParm) {
		ArrayList al = getAll(stParm);
		String[] out = new String[al.size()];
		for (int i=0; i<al.size(); i++) {
			out[i] = ((ValTuple)al.get(i)).value;
		}
		return out;
	}
	
	/** Setta il valore dell'inizializzatore */
	public void setServletParm(String stParm, String stValore) {
		setParm(stParm, stValore, "SERVLET-INIT");
	}
	
	/** Setta il valore */
	public void setParm(String stParm, String stValore, String stSource) {
		if (stParm.length()>0 && stValore.length()>0) {
			ValTuple tp = new ValTuple();
			tp.source	= stSource;
			tp.value	= stValore;
			if (!hmV.containsKey(stParm)) {
				hmV.put(stParm, new ArrayList());
			}
			ArrayList al = (ArrayList)hmV.get(stParm);
			al.add(0, tp);
		}
	}
	
	/** Carica i parametri da un file di properties */
	public void loadFromFile(String stFile) {
		if (stFile==null)
			return;
		
		if (stFile.length()==0)
			return;
		LProperties prop = new LProperties();	
		try {
			prop.load(new File(stFile));
			Iterator iter = prop.keySet().iterator();
			while (iter.hasNext()) {
				String stKey   = (String)iter.next();
				setParm(stKey, prop.getS(stKey), stFile);
			}
		} catch (Throwable th) {
			
		}
		
	}	
	
	/**
	 * Riversa su consolle la lista completa dei parametri configurati.
	 * @return {@code String} Un dump in formato testo con le informazioni
	 */
	public String dump() {
		StringBuilder sb = new StringBuilder();
		Iterator iter = hmV.keySet().iterator();
		while (iter.hasNext()) {
			String stParm = (String)iter.next();
			sb.append("Parm ").append(stParm).append(":\n");
			ArrayList al = getAll(stParm);
			for (int i=0; i<al.size(); i++) {
				ValTuple tp = (ValTuple)al.get(i);
				sb.append(" ").append(tp.value).append("\n");
			}
		}
		sb.append("\n");
		return sb.toString();
	}
	
	// //////////////////////////////////////////////////////////// 
	// TIPI DI SUPPORTO 
	// //////////////////////////////////////////////////////////// 
	public static class ValTuple {
		String source		= "";
		String value		= "";
	}
}
