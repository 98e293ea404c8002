package java.com.chronon.apm.instrument.ip.points.db.sql;

/**
 * Marks DBCP's DelegatingPreparedStatement: the driver's statement it wraps is traced, not the
 * wrapper, so a pooled query is traced once.
 */
public interface DSDelegatingPreparedStatement {
}
