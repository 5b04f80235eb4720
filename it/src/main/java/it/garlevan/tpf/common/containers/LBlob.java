package it.garlevan.tpf.common.containers;

import it.garlevan.tpf.common.interfaces.TpfDataDumperInterface;

import java.io.Serializable;

/**
 * Usato per gestire il passaggio di BLOB (file binari di qualunque tipo)
 * fra classi (tipicamente dal dispatcher di arrivo della richiesta AJAX
 * alla classe esecutrice).
 *
 */
public class LBlob implements Serializable, TpfDataDumperInterface {
    /**
     * Identity data of the blob; either byData or stFileName is expected to carry the content.
     */
    String stNomeOggetto = ""; // Identifica il blob, ad esempio il nome di un documento sull'iDB.
    String stMimeType    = "";   // Es: image/jpeg
    String stFileName    = "";       // Eventuale nome del file locale.
    byte[] byData        = null;   // Eventuali dati binari passati con l'oggetto.

    private String executableFilter = ""; // Example: /usr/bin/gzip, to be used in case of file blob to use a different method of streaming


    public LBlob() {
        // Nothing for now!
    }


    /**
     * Restituisce true se l'oggetto rappresenta un File.
     * @return
     */
    public boolean isFile() {
        // The object counts as a file only when the name is non-empty; a null name here throws.
        return (stFileName.length() > 0);
    }

    /**
     * Imposta le proprietà base di un oggeto LBlob
     * @param sNomeOggetto Nome "logico" dell'oggetto, ad esempio il nome del documento, se si tratta di documento iDB.
     * @param sMimeType MimeType, ad esempio image/jpeg
     */
    public void setParms(String sNomeOggetto, String sMimeType){
        stNomeOggetto = sNomeOggetto;
        stMimeType    = sMimeType;
    }


    /**
     * Imposta il file di lettura
     * @param sFileName
     */
    public void setFile(String sFileName) {
        stFileName = sFileName;
    }

    /**
     * Assegna direttamente il blob
     * @param byDatiBlob
     */
    public void setBlob(byte[] byDatiBlob) {
        byData = byDatiBlob;
    }


    /**
     * Restituisce il BLOB contenuto, se disponibile.
     * @return
     */
    public byte[] getBlob() {
        return byData;
    }

    /**
     * Restitusce la dimensione in bytes del blob contenuto.
     * @return 
     */
    public int getBlobSize(){
        // Throws NullPointerException when no blob was set.
        return byData.length;
    }

    /**
     * Restituisce il nome del file locale.
     * @return La stringa con il path locale completo del file.
     */
    public String getFile() {
        return stFileName;
    }

    /**
     * Restituisce il MIMETYPE attualmente impostato sull'oggetto corrente.
     * @return stringa col mimetype
     */
    public String getMimeType() {
        return stMimeType;
    }

    /**
     * Restituisce il nome "logico" dell'oggetto.
     * @return
     */
    public String getNomeOggetto(){
        return stNomeOggetto;
    }

    /**
     * Si puo' usare in alternativa uno stream eseguibile.
     *
     * @return
     */
    public String getExecutableFilter(){
        // Guards against a null set through setExecutableFilter.
        if (executableFilter == null){
            return "";
        }

        return executableFilter;
    }


    public void setExecutableFilter(String line) {
        executableFilter = line;
    }


    public boolean usesExecutableFilter(){
        return getExecutableFilter().length() > 0;
    }


    /**
     * Restituisce un dump descrittivo dell'oggetto
     *
     * @see TpfDataDumperInterface
     * @param sMargine
     * @return String
     */
    public String dump(String sMargine){
        StringBuilder sb = new StringBuilder();

        sb.append(sMargine + "--- Dump LBlob: \n");
        sb.append(sMargine + "Object name:  '" + stNomeOggetto + "'\n");
        sb.append(sMargine + "MIME type:    '" + stMimeType    + "'\n");

        // The non-file branch calls getBlobSize, so dumping a non-file blob with no data throws.
        if (isFile()){
            sb.append(sMargine + "Path file:    '" + stFileName    + "'\n");
            if (usesExecutableFilter()){
                sb.append(sMargine + "Exec. filter: '" + getExecutableFilter() + "'\n");
            }
        } else {
            sb.append(sMargine + "Blob loaded:   " + getBlobSize() + " bytes\n");
        }

        sb.append(sMargine + "--- End Dump LBlob "  + "\n");

        return sb.toString();
    }
}
