/*
 * Record of a user class (id, name, description, key string) with the SysCols audit columns,
 * copied to and from LHClassDTO. BaseHibernateUtil registers it with Hibernate, and LHUser holds
 * one as its classe.
 */
package ch.garlevan.tpf.gwt.srvHib.containers;

import ch.garlevan.tpf.gwt.shared.containers.dto.LHClassDTO;

public class LHClass extends SysCols {

    private int id_classe = 0 ;
    private String nome_classe = "";
    private String des_classe = "";
    private String chiavi = "";

    public int getId_classe() {
        return id_classe;
    }

    public void setId_classe(int id_classe) {
        this.id_classe = id_classe;
    }

    public String getNome_classe() {
        return nome_classe;
    }

    public void setNome_classe(String nome_classe) {
        this.nome_classe = nome_classe;
    }

    public String getDes_classe() {
        return des_classe;
    }

    public void setDes_classe(String des_classe) {
        this.des_classe = des_classe;
    }

    public String getChiavi() {
        return chiavi;
    }

    public void setChiavi(String chiavi) {
        this.chiavi = chiavi;
    }

    /**
     * Copies the four own fields only; the audit columns are not carried.
     */
    public LHClassDTO asDTO() {
        LHClassDTO dto = new LHClassDTO();
        dto.setId_classe(id_classe);
        dto.setNome_classe(nome_classe);
        dto.setDes_classe(des_classe);
        dto.setChiavi(chiavi);
        return dto;
    }

    /**
     * id_classe is not set from the DTO, so applying a DTO to a loaded entity keeps its identity;
     * asDTO and fromDTO are therefore not symmetric.
     */
    public void fromDTO(LHClassDTO dto) {
        setNome_classe(dto.getNome_classe());
        setDes_classe(dto.getDes_classe());
        setChiavi(dto.getChiavi());
    }


}
