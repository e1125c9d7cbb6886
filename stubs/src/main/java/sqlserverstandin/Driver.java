/*
 * Stand-in for Microsoft SQL Server, which can't run here. This JDBC driver takes the jdbc:sqlserver: urls
 * that the real driver (mssql-jdbc) leaves alone, those not starting with jdbc:sqlserver://, and hands the
 * connection on to MariaDB Connector/J: jdbc:sqlserver:mariadb://127.0.0.1:3306/test -> jdbc:mariadb://127.0.0.1:3306/test.
 */
package sqlserverstandin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class Driver implements java.sql.Driver
{
	private static final String PREFIX = "jdbc:sqlserver:";
	private final java.sql.Driver mariadb = new org.mariadb.jdbc.Driver();

	static
	{
		try
		{
			DriverManager.registerDriver(new Driver());
		}
		catch (SQLException ex)
		{
			throw new ExceptionInInitializerError(ex);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		return acceptsURL(url) ? mariadb.connect("jdbc:" + url.substring(PREFIX.length()), info) : null;
	}

	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(PREFIX) && !url.startsWith(PREFIX + "//");
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		// This stub lists no properties, unlike mssql-jdbc, whose driver describes its connection
		// properties here.
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
