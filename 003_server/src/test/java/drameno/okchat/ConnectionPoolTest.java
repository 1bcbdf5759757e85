/*
 * Checks, against an in-memory H2 database, that a pool capped at two connections refuses a third,
 * hands a released connection out again, and replaces one that fails its check.
 */
package drameno.okchat;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.SQLException;
import org.junit.jupiter.api.Test;

class ConnectionPoolTest {

	@Test
	void releasedConnectionIsReusedAndMaximumHolds() throws Exception {
		ConnectionPool pool = new ConnectionPool("org.h2.Driver", "jdbc:h2:mem:pool", "sa", "", 1, 2, "", .01);
		Connection first = pool.getConnection();
		Connection second = pool.getConnection();
		// Both allowed connections are out, so a third request throws.
		assertThrows(SQLException.class, pool::getConnection);

		pool.releaseConnection(first);
		assertSame(first, pool.getConnection());

		// a broken connection fails the check and leaves the pool, which opens a new one
		second.close();
		assertThrows(SQLException.class, () -> pool.checkConnection(second));
		// The closed connection already failed its check, so releasing it does not put it back for
		// reuse.
		pool.releaseConnection(second);
		Connection third = pool.getConnection();
		// No exception here shows that the pool opened a fresh, working connection.
		pool.checkConnection(third);
	}
}
