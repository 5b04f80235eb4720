package ch.garlevan.tpf.dbcreator.dbtest;

/** 
 * This class stores information about a field in a 
 * database as read by the DESCRIBE table call 
 */
class DatabaseFieldInfo {


    /**
     * Owning table. The other fields keep the DESCRIBE columns as text.
     */
    public String table ;

    public String field ;
    public String type ;
    public String tnull ;
    public String key ;
    public String defaults ;
    public String extra ;

}
