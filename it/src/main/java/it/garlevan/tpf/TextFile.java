package it.garlevan.tpf;

import it.garlevan.tpf.common.exceptions.TechException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supporto x i text file.
 *
 */
public class TextFile {
	static Logger logger = LoggerFactory.getLogger(TextFile.class);

	/**
	 * Utilità per leggere file testo in stringone unico. Esempio: leggere una query da textfile?
	 *
	 * @param path
	 * @return
	 * @throws TechException
	 */
	public static String loadFileAsLargeString(String path) throws TechException {
		return Str.join(loadFileAsRows(path), "\n");
	}

	public static List<String> loadFileAsRows(String path) throws TechException {
		String laRiga = "";
		List<String> lis = new ArrayList<>();
		try (FileInputStream ineStre = new FileInputStream(path);
		     BufferedReader bu = new BufferedReader(new InputStreamReader(ineStre, "UTF-8"))) {
			// readLine drops line terminators. When loadFileAsLargeString joins the lines with \n,
			// a trailing newline is lost and \r\n becomes \n.
			while ((laRiga = bu.readLine()) != null) {
				lis.add(laRiga);
			}
		} catch (Throwable t) {
			// Every failure, including Errors, is rethrown as TechException carrying only the text
			// of the original exception.
			throw new TechException(U.stringifyException(t));
		}
		return lis;
	}

	/**
	 * Ritorna il path assoluto di una risorsa del classpath
	 *
	 * @param clazz
	 * @param percorso
	 * @return
	 */
	@SuppressWarnings("squid:S3457")
	public static String getAbsolueFilePath(Class<?> clazz, String percorso) {
		// Only %20 is decoded, so other URL escapes stay in the path. A resource that does not
		// exist makes getResource return null and this line throw.
		String pathCorretto = U.subst(clazz.getResource(percorso).getFile(), "%20", " ");
		logger.info("Path {} translated to  {}", percorso, pathCorretto);
		return pathCorretto;
	}


	/**
	 * @param clazz  Classe da cui cercare percorso
	 * @param path   percorso della classe
	 * @return
	 */
	@Deprecated // spostato in getAbsolueFilePath
	@SuppressWarnings("unused")
	public static String getRelativeFilePath(Class<?> clazz, String path) {
		return getAbsolueFilePath(clazz, path);
	}
}
