/*
 * Builds its list of points once per instance in the constructor, all through add, which fixes
 * argCount at -1, no name and priority 0, so only the BEGIN and NO_TXN begin calls appear. getAll
 * hands the list to matching, and getClassNames reduces it to distinct class names.
 */
package java.com.chronon.apm.instrument.ip;

import java.com.chronon.apm.instrument.TracerFactoryTable;
import java.com.chronon.apm.instrument.ip.InstrumentationPoint.BeginCall;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The fixed instrumentation points. Each applies to the named class and to the classes that
 * extend or implement it.
 */
public class IPCollection {

    private static final String[] STATEMENT_DESCS = {
            "execute(Ljava/lang/String;)Z", "execute(Ljava/lang/String;I)Z", "execute(Ljava/lang/String;[I)Z",
            "execute(Ljava/lang/String;[Ljava/lang/String;)Z", "executeQuery(Ljava/lang/String;)Ljava/sql/ResultSet;",
            "executeUpdate(Ljava/lang/String;)I", "executeUpdate(Ljava/lang/String;I)I", "executeUpdate(Ljava/lang/String;[I)I",
            "executeUpdate(Ljava/lang/String;[Ljava/lang/String;)I"};

    /**
     * Holds the points in the order of the add calls; getAll returns this list itself, not a copy.
     */
    private final List<InstrumentationPoint> points = new ArrayList<>();

    public IPCollection() {
        add("javax/servlet/http/HttpServlet", "service",
                "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V",
                TracerFactoryTable.SERVLET_SERVICE, BeginCall.BEGIN);
        // A null descriptor matches every method of that name, as for startAsync here and for
        // prepareStatement, the constructors, onSet, onException and toResponse below.
        add("javax/servlet/ServletRequest", "startAsync", null, TracerFactoryTable.SERVLET_START_ASYNC, BeginCall.BEGIN);

        // All nine Statement methods share the SQL_STATEMENT factory.
        for (String method : STATEMENT_DESCS) {
            int descStart = method.indexOf('(');
            add("java/sql/Statement", method.substring(0, descStart), method.substring(descStart),
                    TracerFactoryTable.SQL_STATEMENT, BeginCall.BEGIN);
        }
        // The three parameterless PreparedStatement execute methods use their own factory,
        // SQL_PREPARED_STATEMENT.
        add("java/sql/PreparedStatement", "execute", "()Z", TracerFactoryTable.SQL_PREPARED_STATEMENT, BeginCall.BEGIN);
        add("java/sql/PreparedStatement", "executeQuery", "()Ljava/sql/ResultSet;", TracerFactoryTable.SQL_PREPARED_STATEMENT, BeginCall.BEGIN);
        add("java/sql/PreparedStatement", "executeUpdate", "()I", TracerFactoryTable.SQL_PREPARED_STATEMENT, BeginCall.BEGIN);
        add("java/sql/Connection", "prepareStatement", null, TracerFactoryTable.PREPARE_STATEMENT, BeginCall.BEGIN);

        // With a null descriptor, <init> covers every constructor; the FutureTask and
        // DefaultResultSetFuture constructors both use CARRIER_CONSTRUCTOR with a NO_TXN begin
        // call.
        add("java/util/concurrent/FutureTask", "<init>", null, TracerFactoryTable.CARRIER_CONSTRUCTOR, BeginCall.NO_TXN);
        add("java/util/concurrent/FutureTask", "run", "()V", TracerFactoryTable.FUTURE_TASK_RUN, BeginCall.NO_TXN);
        add("com/datastax/driver/core/DefaultResultSetFuture", "<init>", null, TracerFactoryTable.CARRIER_CONSTRUCTOR, BeginCall.NO_TXN);
        // Driver 3.x sets the result (AbstractFuture's set / setException) from these methods.
        add("com/datastax/driver/core/DefaultResultSetFuture", "onSet", null, TracerFactoryTable.RESULT_SET_FUTURE_SET, BeginCall.NO_TXN);
        add("com/datastax/driver/core/DefaultResultSetFuture", "onException", null, TracerFactoryTable.RESULT_SET_FUTURE_SET, BeginCall.NO_TXN);
        // Only the overload that takes a single Statement and returns ResultSetFuture is traced.
        add("com/datastax/driver/core/SessionManager", "executeAsync",
                "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSetFuture;",
                TracerFactoryTable.CASSANDRA_EXECUTE, BeginCall.BEGIN);

        add("java/net/HttpURLConnection", "getInputStream", "()Ljava/io/InputStream;",
                TracerFactoryTable.HTTP_URL_CONNECTION, BeginCall.BEGIN);
        add("javax/ws/rs/ext/ExceptionMapper", "toResponse", null, TracerFactoryTable.EXCEPTION_MAPPER, BeginCall.BEGIN);
    }

    private void add(String className, String methodName, String methodDesc, int pointCutId, BeginCall beginCall) {
        points.add(new InstrumentationPoint(className, methodName, methodDesc, pointCutId, beginCall));
    }

    public Collection<InstrumentationPoint> getAll() {
        return points;
    }

    /**
     * The internal names of the classes the points name.
     */
    public Set<String> getClassNames() {
        // The set drops repeats: Statement alone appears nine times, and the whole list yields ten
        // names in internal form with slashes, which RetransformService compares with loaded class
        // names after converting those to internal form.
        Set<String> names = new HashSet<>();
        for (InstrumentationPoint point : points) {
            names.add(point.classPoint.className);
        }
        return names;
    }
}
