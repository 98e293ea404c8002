package java.com.chronon.apm.instrument;

import java.com.chronon.apm.instrument.adapters.InterfaceAdapterTransformer;
import java.com.chronon.apm.instrument.ip.IPCollection;
import java.lang.instrument.Instrumentation;
import java.util.Map;
import java.util.Set;

public class InstrumentationService {

    /**
     * java.base is first made to read the agent's boot module, so its rewritten classes (FutureTask,
     * HttpURLConnection) can call the agent and implement TxnCarrier.
     */
    public void init(Instrumentation inst) {
        inst.redefineModule(Object.class.getModule(), Set.of(InstrumentationService.class.getModule()),
                Map.of(), Map.of(), Set.of(), Map.of());
        inst.addTransformer(new InterfaceAdapterTransformer(), true);
        inst.addTransformer(new IPTransformer(new IPCollection()), true);
    }
}
