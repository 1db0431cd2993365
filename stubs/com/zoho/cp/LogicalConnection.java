// Stand-in for the connection pool's logical connection: a Connection that also gives the physical (PostgreSQL) one.
package com.zoho.cp;

import java.sql.Connection;

public interface LogicalConnection extends Connection {
    Connection getPhysicalConnection();
}
