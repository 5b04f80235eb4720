/*
 * Checks that ObjectiveFetch.queryDirect gathers what load returns for each row, leaves out rows
 * loaded as null, and keeps the caller's connection open for another query. It needs a MariaDB
 * server reachable through the JDBC URL.
 */
package ch.garlevan.oss.ObjectiveSync;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

public class ObjectiveFetchTest {

    @Test
    public void rowsLoadedAsNullAreSkippedAndConnectionStaysOpen() throws SQLException {
        ObjectiveFetch<Integer> odd = new ObjectiveFetch<Integer>() {
            @Override
            public Integer load(ResultSet rs) throws SQLException {
                int n = rs.getInt("n");
                // Even values load as null, so the rows 1 to 5 give [1, 3, 5], and a lone 2 gives
                // an empty list.
                return (n % 2 == 0) ? null : n;
            }
        };
        try (Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/?user=root")) {
            assertEquals(Arrays.asList(1, 3, 5),
                    odd.queryDirect(conn, "SELECT 1 AS n UNION ALL SELECT 2 UNION ALL SELECT 3"
                            + " UNION ALL SELECT 4 UNION ALL SELECT 5"));
            // The same connection then runs the second query.
            assertFalse(conn.isClosed());
            assertTrue(odd.queryDirect(conn, "SELECT 2 AS n").isEmpty());
        }
    }
}
