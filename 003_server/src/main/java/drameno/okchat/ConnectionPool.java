package drameno.okchat;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

// a pool of JDBC connections: opens the initial ones at once and at most maxConnections in all
public class ConnectionPool {

	private String url, user, password;
	private int maxConnections;
	private Vector free = new Vector();
	private Vector busy = new Vector();

	// the last two arguments are taken as the call passes them and not used
	public ConnectionPool(String driver, String url, String user, String password,
		int initialConnections, int maxConnections, String unusedName, double unusedValue)
		throws IOException
	{
		this.url = url;
		this.user = user;
		this.password = password;
		this.maxConnections = maxConnections;
		try {
			if (driver != null && driver.length() > 0)
				Class.forName(driver);
			for (int i = 0; i < initialConnections; i++)
				free.addElement(open());
		}
		catch (Exception e) {
			throw new IOException("cannot open the database connections: " + e, e);
		}
	}

	private Connection open() throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}

	public synchronized Connection getConnection() throws SQLException {
		Connection con;
		if (free.size() > 0) {
			con = (Connection)free.lastElement();
			free.removeElement(con);
		}
		else if (busy.size() < maxConnections)
			con = open();
		else
			throw new SQLException("all " + maxConnections + " connections are in use");
		busy.addElement(con);
		return con;
	}

	// a closed or broken connection leaves the pool and the check fails
	public synchronized void checkConnection(Connection con) throws SQLException {
		if (con.isClosed() || ! con.isValid(5)) {
			busy.removeElement(con);
			throw new SQLException("the database connection is broken");
		}
	}

	public synchronized void releaseConnection(Connection con) {
		if (busy.removeElement(con))
			free.addElement(con);
	}
}
