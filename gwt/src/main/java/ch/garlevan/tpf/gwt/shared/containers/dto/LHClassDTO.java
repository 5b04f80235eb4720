/*
 * Carries a user class record made of an id, a name, a description and keys. Its string getters
 * turn null into empty and trim. validate checks the name, then the description, through those
 * getters and returns the first failing message key, or an empty string when both are present.
 */
package ch.garlevan.tpf.gwt.shared.containers.dto;

import ch.garlevan.tpf.gwt.shared.containers.DTO;

import com.google.gwt.user.client.rpc.IsSerializable;

public class LHClassDTO implements DTO, IsSerializable {

    private Integer id_classe = null;
    private String nome_classe = "";
    private String des_classe = "";
    private String chiavi = "";

    public Integer getId_classe() {
        return id_classe;
    }

    public void setId_classe(Integer id_classe) {
        this.id_classe = id_classe;
    }

    public String getNome_classe() {
        return bon(nome_classe);
    }

    public void setNome_classe(String nome_classe) {
        this.nome_classe = nome_classe;
    }

    public String getDes_classe() {
        return bon(des_classe);
    }

    public void setDes_classe(String des_classe) {
        this.des_classe = des_classe;
    }

    public String getChiavi() {
        return bon(chiavi);
    }

    public void setChiavi(String chiavi) {
        this.chiavi = chiavi;
    }

    /**
     * Because the getters trim, a name made only of spaces counts as missing.
     */
    public String validate() {
        if ( getNome_classe().length()==0 )
            return "tpf_classes_err_name";
        if ( getDes_classe().length()==0 )
            return "tpf_classes_err_desc";
        return "";
    }

    /**
     * Setters store raw values and trimming happens on each read, so stored fields may keep
     * surrounding spaces.
     */
    private String bon(String s) {
        if (s==null) return "";
        return s.trim();
    }

    private Integer bon(Integer i) {
        if (i == null) return 0;
        return i;
    }

}
