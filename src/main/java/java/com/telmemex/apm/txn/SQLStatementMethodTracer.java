package java.com.chronon.apm.txn;

import java.com.chronon.apm.db.sql.parse.ParsedSQL;
import java.com.chronon.apm.instrument.utils.InstrumentationHelper;

public class SQLStatementMethodTracer extends MetricMethodTracer implements ISQLMethodTracer {

    private final String sql;

    public SQLStatementMethodTracer(Transaction transaction, String classMethodSig, String sql) {
        // The metric name stays null until onFinish derives it from the parsed SQL.
        super(transaction, classMethodSig, null);
        this.sql = sql;
    }

    @Override
    protected void onFinish(Object returnValue) {
        Object metaData = null;
        // Metadata is read only when the call returned a ResultSet (java.sql is not visible to the
        // boot loader, so it is reached by reflection). If reading it fails, parsing goes ahead
        // without metadata.
        if (returnValue != null && !(returnValue instanceof Boolean) && !(returnValue instanceof Number)) {
            try {
                metaData = InstrumentationHelper.invoke(returnValue, "getMetaData");
            } catch (ReflectiveOperationException ignore) {
            }
        }
        // Parsed once per execution, at finish, through the transaction's cached parsing manager.
        ParsedSQL parsedSQL = transaction.getSqlParsingManager().parse(sql, metaData);
        setMetricName(parsedSQL.metricName());
    }

    @Override
    public String getSql() {
        return sql;
    }
}
