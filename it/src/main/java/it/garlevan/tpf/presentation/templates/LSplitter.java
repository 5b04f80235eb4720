package it.garlevan.tpf.presentation.templates;

/**
* Questo &egrave; un oggetto dedicato a separare i campi di una stringa.<br/>
* &Egrave; una classe di utilit&agrave;, che non sfrutta i quickazzutto della libreria, utile
* per lavorare a basso livello, in maniera performante.<br/>
* <br/>
* Da usare come segue:
* <pre>
*   LSplitter spl = new LSplitter();
*   spl.split( myString, ';' );
*   while( spl.getNext() )
*   {
*      System.out.println( spl.retrieve() );
*   }
* </pre>
* Come si vede, &egrave; un oggetto dedicato ad un ciclo iterativo di separazione di una stringa.
* Il metodo "split" prepara i dati, separando la stringa con un certo carattere.<br/>
* Il metodo "getNext" &egrave; un iteratore sulla stringa: ritorna true finch&egrave; esistono
* altri campi
* Il metodo "retrieve" ritorna un campo alla volta.<br/>
* Spesso &egrave; meglio separare i campi in strutture dati di tipo container (eventualmente
* di altro genere (int[], boolean[], ...)), poi sfruttare il contenuto del container da parte dell'applicazione.<br/>
* @todo Scrivere un iteratore
*/
public class LSplitter
{
	String st = "";
	int i=0;
	int startPtr = 0;
	int strStart = 0, strLen = 0;
	int cbLength = 0;
	char SEP = '|';
	
	/** Prepara i dati, separali */
	public final void split( String s, char separ )
	{
		st = s;
		SEP = separ;
		reset();
	}
	
	/** Riporta all'inizio la stringa */
	private final void reset()
	{
		startPtr = 0;
		strStart = 0;
		strLen = 0;
		cbLength = st.length();
	}
	
	/**
	* Avanza di un campo alla volta.
	* Ritorna false se non ci sono pi&ugrave; campi da analizzare.
	*/
	public final boolean getNext()
	{
		// Se non avanza mai, &egrave; giusto che ritorni false
		i = startPtr;
		while( i < cbLength )
		{
			if( st.charAt(i) == SEP )
			{
				strStart = startPtr;
				strLen = i-startPtr;
				startPtr = i+1;
				return true;
			}
			i++;
		}
		if( startPtr > cbLength || cbLength == 0 ) return false;
		strStart = startPtr;
		strLen = cbLength-startPtr;
		startPtr = cbLength+1;
		return true;
	}
	
	/**
	* Ritorna la stringa corrente.
	* Da utilizzare già nell'inizio del while, &egrave; un po' come se fosse
	* un ResultSet appena ottenuto via query, si richiede la manipolazione di un campo
	* che corrisponde alla parte di testo tra un separatore ed un altro.<br/>
	* Il while del campo &egrave; quindi di norma fatto così::
	* <pre>
	*   while( spl.getNext() )
	*   {
	*      // ... parlo con la stringa corrente
	*   }
	* </pre>
	*/
	public final String retrieve()
	{
	    if( strLen == 0 ) return "";
		char c[] = new char[strLen];
		for( i=0; i<strLen; i++ )
			c[i] = st.charAt(strStart + i);
		return new String(c);
	}

	/** Ritorna la stringa corrente in lower case */
	public final String retrieveLowerCase()
	{
		if( strLen == 0 ) return "";
		char c[] = new char[ strLen ];
		char uc;
		i = 0;
		while( i < strLen )
		{
			uc = st.charAt( strStart + i );
			if( uc >= 'A' && uc <= 'Z' )
				uc += 'a'-'A';
			else
				if( uc > 127 )
					uc = Character.toLowerCase(uc);
			
			c[i] = uc;
			++i;
		}
		return new String( c );
	}


	/** Ritorna la stringa corrente come int; i caratteri non numerici vengono ignorati */
	public final int retrieveInt()
	{
		if( strLen == 0 ) return 0;
		int r = 0;
		for( i=0; i<strLen; i++ )
		{
			switch( st.charAt( strStart+i ) )
			{
				case '0': r = r*10 + 0; break;
				case '1': r = r*10 + 1; break;
				case '2': r = r*10 + 2; break;
				case '3': r = r*10 + 3; break;
				case '4': r = r*10 + 4; break;
				case '5': r = r*10 + 5; break;
				case '6': r = r*10 + 6; break;
				case '7': r = r*10 + 7; break;
				case '8': r = r*10 + 8; break;
				case '9': r = r*10 + 9; break;
			}
		}
		return r;
	}
}
