package ch.garlevan.oss.ObjectiveSync;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps the rows of a query to objects through load().
 */
public abstract class ObjectiveFetch<T> {

    /**
     * Builds the object for the current row; null skips the row.
     */
    public abstract T load(ResultSet rs) throws SQLException;

    /**
     * Runs sql as given and returns the loaded rows in order. The statement and result set are
     * closed; the connection is left open.
     */
    public List<T> queryDirect(Connection conn, String sql) throws SQLException {
        List<T> ret = new ArrayList<>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                T obj = load(rs);
                if (obj != null) {
                    ret.add(obj);
                }
            }
        }
        return ret;
    }
}
