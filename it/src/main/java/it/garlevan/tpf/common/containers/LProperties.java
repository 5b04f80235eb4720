package it.garlevan.tpf.common.containers;

import it.garlevan.tpf.Str;
import it.garlevan.tpf.common.exceptions.TechException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LProperties implements Serializable {

	final static Logger logger = LoggerFactory.getLogger(LProperties.class);

	Map<String, String> props = null;
	String stFile = "configuration.properties";



	/* ****************************************************************************
	 *
	 *              CONSTRUCT / SETUP
	 *
	 * Quite some different ways to create this collection: just pick up the one
	 * which best suits your needs ;-)
	 *
	 * **************************************************************************** */


	public LProperties() {
		props = new HashMap<>();
	}


	/**
	 * Loads a file in WEB-INF (configuration.properties unless another filename was set)
	 *
	 * @param os - le ServletContext of the webapp
	 */
	public void load( ServletContext os ) throws TechException {
		// The path is WEB-INF plus stFile, so setFilename must be called before this to read
		// another file.
		String st = os.getRealPath("/WEB-INF/"+stFile);
		load(new File(st));
	}

	public static LProperties build( ServletContext sc ) throws TechException {
		LProperties ld = new LProperties();
		ld.load(sc);
		return ld;
	}

	public static LProperties setup( String ...untils ) {
		LProperties p = new LProperties();
		for(String x:untils) {
			// Each entry must be "key=value"; with no "=" indexOf gives -1 and substring throws.
			// Splitting on the first "=" keeps further "=" in the value, e.g. "a=b=c" maps a to
			// "b=c".
			int i = x.indexOf("=");
			p.putS( x.substring(0,i) , x.substring(i+1) );
		}
		return p;
	}

	public static LProperties setup( Map<String,String> source ) {
		LProperties p = new LProperties();
		p.loadFromMap(source);
		return p;
	}

	public void setFilename(String st) {
		stFile = st;
	}



	/* ****************************************************************************
	 *
	 *              LOAD AND COPY FROM ANOTHER MAP
	 *
	 * **************************************************************************** */


	public void load( File f ) throws TechException {
		Properties props = new Properties();
		try ( FileInputStream fis = new FileInputStream(f); ) {
			props.load(fis);
		} catch ( IOException ioex ) {
			logger.error("Failed loading property file {}",f,ioex);
			throw new TechException("Cannot load property file: "+f+" - "+ioex.getMessage());
		}
		// Entries are copied through putS, so values come out trimmed and interned, the same as
		// every other way of filling this map.
		for ( Enumeration e = props.keys() ; e.hasMoreElements() ;) {
			String key = (String)e.nextElement();
			if ( key != null ) putS( key , (String)props.get(key) );
		}
	}

	/**
	 * Copy another map, entry by entry, into the map used here.
	 *
	 * @param source - the other Map<String,String>
	 */
	public void loadFromMap( Map<String,String> source ) {
		for ( String s:source.keySet() ) putS( s , source.get(s) );
	}



	/* ****************************************************************************
	 *
	 *              EXPORT
	 *
	 * **************************************************************************** */

	public Map<String,String> toMap() {
		// A copy is returned, so changing the result leaves this object untouched.
		return new HashMap<>(props);
	}




	/* ****************************************************************************
	 *
	 *              GET STRINGS INTEGERS AND BOOLEANS
	 *
	 * **************************************************************************** */


	/**
	 * Given a key, returns the property String.
	 *
	 * @param st - the key
	 * @param def - the default value to return in case no actual record is found
	 *
	 * @return the value or the default
	 */

	public String getS( String st, String def ) {
		String rv = def;
		// A key mapped to null counts as missing and yields def as well.
		if ( props.containsKey(st) ) {
			String temp = props.get(st);
			if ( temp != null ) return temp;
		}
		return def;
	}

	/**
	 * Same as above, but provide the SAFEST default: empty String ""
	 *
	 * @param st - the key
	 *
	 * @return the value or the default (= "")
	 */
	public String getS( final String st ) {
		return getS(st,"");
	}


	/**
	 * Reads a String property as boolean - supports - yes y true t 1 in any case mixed.
	 *
	 * @param st - the key
	 *
	 * @return true or false
	 */
	public boolean getB( String st, final boolean defval ) {
		// Matching ignores case; any other text, including an empty value, reads as false even
		// when defval is true.
		String temp = getS(st,defval?"true":"false").toLowerCase();
		return temp.equalsIgnoreCase("true") ||
				temp.equalsIgnoreCase("yes") ||
				temp.equalsIgnoreCase("y") ||
				temp.equalsIgnoreCase("t") ||
				temp.equalsIgnoreCase("1");
	}





	/* ****************************************************************************
	 *
	 *              MAP ACCESSORS - GET, CONTAINS KEY, KEYSET, PUTS
	 *
	 * **************************************************************************** */


	public Set<String> keySet() { return props.keySet(); }

	public boolean hasKey( String s ) {
		return props.containsKey(s);
	}

	public void putS( String k , String a ) {
		// A null value is stored as "" so getS never hands back null for a stored key; a null key
		// is dropped without error.
		String temp = "";
		if ( k != null ) {
			k = k.intern();
			if ( a != null ) temp = a.trim().intern();
			props.put( k , temp );
		}
	}





	/* ****************************************************************************
	 *
	 *              DUPLICATE - copy this object exactly
	 *
	 * **************************************************************************** */


	/**
	 * Returns a clone of the map in a new LProperties object
	 *
	 * @return the copy
	 */
	public LProperties duplicate() {
		LProperties rp = new LProperties();
		rp.setFilename(stFile);
		// Values are shared Strings, so copying the references is enough for an independent map.
		rp.props.putAll(this.props);
		return rp;
	}











	/**
	 * Group 1 is the first dot-separated segment, lazily matched, and a further segment must
	 * follow; "b.c.d" gives "b".
	 */
	private static Pattern iSqlProperty = Pattern.compile("^(.+?)\\..+");
	/**
	 * Check in the property files for all keys having "<namespace>.[something].x" , return a Set<String>
	 *
	 * @param sv - the namespace.something. (terminal dot is optional)
	 *
	 * @return A Set with the "something" values
	 */
	public Set<String> allKnownPresetsFor( String sv ) {
		// The trailing dot is required so "ns" does not also match keys under "nsx.".
		sv = Str.ensureEndsWith(sv,".");
		Set<String> sa = new HashSet<>();
		// The prefix filter is still needed: the pattern alone would accept keys from any
		// namespace.
		for ( String sk:props.keySet() ) {
			if ( sk.startsWith(sv) ) {
				Matcher ma = iSqlProperty.matcher(sk.substring(sv.length()));
				if (ma.matches()) {
					sa.add(ma.group(1));
				}
			}
		}
		return sa;
	}




}
