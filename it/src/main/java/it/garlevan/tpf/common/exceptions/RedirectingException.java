package it.garlevan.tpf.common.exceptions;

public class RedirectingException extends UserException {



    private String stUri = null;

    /**
     * The URL is passed up as a non-localized user message and also kept for getUrl.
     */
    public RedirectingException(String stUrl) {
        super(stUrl);
        stUri = stUrl;
    }


    @Override
    public String toString() {
        return "RedirectingException:" + stUri;
    }

    /**
     * La URL sarebbe l'URL di redirect necessario all'interazione con il browser
     *
     * @return URL di redirect
     */
    public String getUrl() {
        return stUri;
    }


}
