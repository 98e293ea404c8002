/*
 * Rewrites selected library classes with an adapter type from the agent, applied through
 * InterfaceAdder. A fixed table maps the internal names of target classes to their adapter.
 * Adapters listed in fieldTransformingClasses also have their visitor wrapped in
 * FieldAccessorGeneratingClassAdapter. Both tables are filled once in the constructor and only
 * read afterwards. History tracking is off, so each load or redefinition of a target class is
 * rewritten again.
 */
package java.com.chronon.apm.instrument.adapters;

import java.com.chronon.apm.instrument.AbstractTransformer;
import java.com.chronon.apm.instrument.ip.TxnCarrier;
import java.com.chronon.apm.instrument.ip.points.cassandra.DSCQLBoundStatement;
import java.com.chronon.apm.instrument.ip.points.cassandra.DSCQLRegularStatement;
import java.com.chronon.apm.instrument.ip.points.db.sql.DSDelegatingPreparedStatement;
import java.com.chronon.apm.instrument.ip.points.servlet.DSAsyncContext;
import java.com.chronon.apm.instrument.utils.InstrumentationHelper;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InterfaceAdapterTransformer extends AbstractTransformer {

    /**
     * Keys are stored in internal, slash-separated form because the JVM passes class names to
     * transformers in that form; dotted keys would never match.
     */
    private final Map<String, Class<?>> originalClsNameToAdapter = new HashMap<>();
    /**
     * Adapters in this set get the extra field accessor step in doTransform.
     */
    private final Set<Class<?>> fieldTransformingClasses = new HashSet<>();

    public InterfaceAdapterTransformer() {
        init();
    }

    private void init() {
        // Each adapter maps to the fully qualified names of every class it is applied to; several
        // names under one adapter cover different container implementations of the same role.
        Map<Class, String[]> classToMixins = new HashMap<>();

        classToMixins.put(DSDelegatingPreparedStatement.class, new String[]{"org.apache.commons.dbcp.DelegatingPreparedStatement"});
        classToMixins.put(DSCQLBoundStatement.class, new String[]{"com.datastax.driver.core.BoundStatement" });
        classToMixins.put(DSCQLRegularStatement.class, new String[]{"com.datastax.driver.core.RegularStatement" });
        classToMixins.put(DSAsyncContext.class, new String[]{
                "org.apache.catalina.core.AsyncContextImpl",
                "org.eclipse.jetty.server.AsyncContinuation",
                "org.apache.catalina.connector.AsyncContextImpl",
                "org.apache.catalina.connector.Request$AsyncContextImpl",
                "weblogic.servlet.internal.async.AsyncContextImpl",
                "com.caucho.server.http.AsyncContextImpl",
                "com.ibm.ws.webcontainer.async.WSAsyncContextImpl",
                "org.mortbay.jetty.nio.SelectChannelConnector$RetryContinuation",
                "org.eclipse.jetty.server.HttpChannelState",
                "org.eclipse.jetty.server.AsyncContextState",
                "io.undertow.servlet.spec.AsyncContextImpl"
        });

        classToMixins.put(TxnCarrier.class, new String[]{
                "java.util.concurrent.FutureTask",
                "com.datastax.driver.core.DefaultResultSetFuture"
        });

        // Of the adapters registered here, only TxnCarrier gets the field accessor step.
        fieldTransformingClasses.add(TxnCarrier.class);

        for (Map.Entry<Class, String[]> entry : classToMixins.entrySet()) {
            addInterfaceAdapter(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Each name appears once in init, so HashMap iteration order does not affect the result. A
     * name listed under two adapters would keep whichever adapter was visited last.
     */
    private void addInterfaceAdapter(Class<?> adapterCls, String[] origs) {
        for (String className : origs) {
            String origClass = InstrumentationHelper.toInternal(className);
            originalClsNameToAdapter.put(origClass, adapterCls);
        }
    }

    @Override
    protected byte[] doTransform(ClassLoader loader, String className, byte[] classfileBuffer, ClassReader classReader) {
        // A class that is not in the table returns null at once and loads unchanged.
        Class<?> adapterCls = originalClsNameToAdapter.get(className);
        if (adapterCls != null) {
            ClassWriter classWriter = createWriter(loader, classReader);
            ClassVisitor classVisitor = createClassVisitor(classWriter, adapterCls);
            if (fieldTransformingClasses.contains(adapterCls)) {
                // The field accessor adapter wraps the InterfaceAdder visitor, so class events
                // pass through it before reaching InterfaceAdder.
                classVisitor = new FieldAccessorGeneratingClassAdapter(classVisitor, className, adapterCls);
            }
            return instrument(classReader, classWriter, classVisitor);
        }
        return null;
    }

    @Override
    protected boolean useInstrumentationHistory() {
        // These classes are never recorded in the shared history, so rewriting them here does not
        // make the history-checking IPTransformer skip them.
        return false;
    }

    private static ClassVisitor createClassVisitor(ClassWriter cw, Class<?> adapterClass) {
        return new InterfaceAdder(cw, adapterClass);
    }
}
