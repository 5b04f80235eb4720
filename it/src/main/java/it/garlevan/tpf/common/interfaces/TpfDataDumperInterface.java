package it.garlevan.tpf.common.interfaces;

/**
 * Allo scopo di avere delle stampe si chiede al dato stesso di stampare esplodendo la struttura se necessario.
 *
 */
public interface TpfDataDumperInterface {

    /**
     * Implementations prefix each output line with stPrefisso.
     */
    public String dump(String stPrefisso);
}
