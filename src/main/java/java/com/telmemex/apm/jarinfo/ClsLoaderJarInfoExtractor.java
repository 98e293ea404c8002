/*
 * Feeds the jar collector from class loading. init first walks the protection domain of every
 * class already loaded, then registers a transformer that sees each class loaded afterwards. Only
 * file URLs ending in ".jar" are passed on, so directories and classes without a code source are
 * skipped. A jar is handed over once for each class it supplies.
 */
package java.com.chronon.apm.jarinfo;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;

/**
 * Hands the jar of every class loaded, before and after the agent started, to the jar collector.
 */
public class ClsLoaderJarInfoExtractor {

    private final JarInfoCollectorService jarInfoCollectorService;

    public ClsLoaderJarInfoExtractor(JarInfoCollectorService jarInfoCollectorService) {
        this.jarInfoCollectorService = jarInfoCollectorService;
    }

    public void init(Instrumentation inst) {
        for (Class<?> cls : inst.getAllLoadedClasses()) {
            // A class's protection domain or code source may be null, and addJar skips it.
            addJar(cls.getProtectionDomain());
        }
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                                    ProtectionDomain protectionDomain, byte[] classfileBuffer) {
                addJar(protectionDomain);
                // Returning null leaves the class bytes unchanged, so the transformer only
                // observes.
                return null;
            }
        });
    }

    private void addJar(ProtectionDomain protectionDomain) {
        CodeSource codeSource = protectionDomain == null ? null : protectionDomain.getCodeSource();
        URL location = codeSource == null ? null : codeSource.getLocation();
        // The protocol check keeps out non-file locations, and the suffix check keeps out class
        // directories.
        if (location != null && "file".equals(location.getProtocol()) && location.getPath().endsWith(".jar")) {
            jarInfoCollectorService.addJar(new File(location.getPath()));
        }
    }
}
