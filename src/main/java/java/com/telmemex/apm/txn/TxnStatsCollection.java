/*
 * Accumulates statistics per transaction name. Each processed transaction adds its duration and
 * any error to its own entry, merges its segment stats into a map keyed by its name, and merges
 * its async stats the same way with an Async prefix on each scope. Up to 20 distinct exceptions
 * are kept, keyed by transaction name plus exception class. createIdMap later swaps every name the
 * mapping service can resolve for its id string, moving matched scoped entries into the id maps.
 * writeJSONString then emits all five maps, so calling createIdMap first decides which keys appear
 * as ids.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.connection.IdMappingService;
import java.com.chronon.apm.errors.ExceptionData;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableMap;
import java.com.chronon.apm.libs.com.google.common.collect.Maps;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.com.chronon.apm.libs.org.json.simple.JSONValue;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * NOT THREAD SAFE -- ONLY USED SYNCHRONOUSLY. Mutating multiple maps and the collection.
 */
public class TxnStatsCollection implements JSONStreamAware {

    /**
     * Keyed by transaction name, or after createIdMap by the id's decimal string for names the
     * mapping service resolves; unresolved names stay.
     */
    private final Map<String, ErrorCountedStats> statsMap = Maps.newHashMap();
    /**
     * Transaction name to segment scope to merged Stats; entries whose parented id resolves are
     * moved into scopedStatsIdMap, and a parent emptied that way is dropped.
     */
    private final Map<String, Map<String, Stats>> scopedStatsNamedMap = Maps.newHashMap();
    private final Map<String, Stats> scopedStatsIdMap = Maps.newHashMap();
    private final Map<String, Map<String, Stats>> asyncStatsNamedMap = Maps.newHashMap();
    /**
     * Keyed by parented id; scopes in asyncStatsNamedMap carry the Async prefix added in
     * addChildStats.
     */
    private final Map<String, Stats> asyncStatsIdMap = Maps.newHashMap();

    // we need to restrict the number of errors to a small number like 20.
    private static final int EXCEPTION_LIST_MAX = 20;
    /**
     * Keeps insertion order and is what createIdMap rewrites and getExceptionList returns;
     * exceptionMap indexes the same objects so repeats raise count instead of adding entries.
     */
    private final List<ExceptionData> exceptionList = new ArrayList<ExceptionData>(EXCEPTION_LIST_MAX);
    private final HashMap<String, ExceptionData> exceptionMap = new HashMap<>();

    private final Set<String> excludedExceptions;
    private final String appName;

    public TxnStatsCollection(String appName, Set<String> excludedExceptions) {
        this.appName = appName;
        this.excludedExceptions = excludedExceptions;
    }

    private boolean validException(ExceptionData exceptionData) {
        // An excluded class counts as no error at all: it is neither listed nor added to the error
        // count.
        return exceptionData != null && !excludedExceptions.contains(exceptionData.exceptionCls);
    }

    private void addException(ExceptionData exceptionData) {
        String id = exceptionData.txName + exceptionData.exceptionCls;
        ExceptionData data = exceptionMap.get(id);
        // Once 20 distinct exceptions are held, a new id is neither stored nor counted, but
        // repeats of ones already stored still increment.
        if (data == null && exceptionList.size() < EXCEPTION_LIST_MAX) {
            // if we don't already have this exception and don't have too many, add it
            exceptionMap.put(id, exceptionData);
            exceptionList.add(exceptionData);
            data = exceptionData;
        }
        if (data != null) {
            // The first stored object for an id carries the count for all its duplicates, e.g.
            // three identical errors leave one entry whose count rose by 3.
            data.count++;
        }
    }

    /*
     * This function is called from the consumer thread in TxnStatsProcessService.
     */
    void processTxn(Transaction transaction) {
        String txnName = transaction.getName();
        long totalDuration = transaction.getTotalDuration();
        // Nameless transactions are dropped before any map is touched.
        if (txnName == null) return;

        ErrorCountedStats txnStats = statsMap.get(txnName);
        if (txnStats == null) {
            txnStats = new ErrorCountedStats();
            statsMap.put(txnName, txnStats);
        }

        // record the error, if any, and the total duration of this transaction
        ExceptionData exceptionData = transaction.getExceptionData();
        boolean hasError = validException(exceptionData);
        if (hasError) {
            addException(exceptionData);
            txnStats.addError();
        }
        // The duration is added whether or not an error was recorded, so a name's error count
        // never exceeds its call count.
        txnStats.add(totalDuration);

        // add all the various durations for this transaction
        Map<String, Stats> childStats = transaction.getChildStats();
        if (!childStats.isEmpty()) {
            // Collapsing before the merge means an oversized transaction contributes one
            // Custom/all entry rather than each of its Custom scopes.
            collapseCustomSegments(childStats);
            addChildStats(scopedStatsNamedMap, txnName, childStats, false);
        }

        Map<String, Stats> asyncStats = transaction.getAsyncStats();
        if (asyncStats != null && !asyncStats.isEmpty()) {
            addChildStats(asyncStatsNamedMap, txnName, asyncStats, true);
        }
    }

    /**
     * A fresh Stats is created per new scope and merged into, so the transaction's own Stats
     * objects are never stored here.
     */
    private static void addChildStats(Map<String, Map<String, Stats>> parentedNamedMap, String txnName,
                                      Map<String, Stats> childStats, boolean isAsync) {

        // add all the various durations for this transaction
        Map<String, Stats> scopedStats = parentedNamedMap.get(txnName);
        if (scopedStats == null) {
            scopedStats = new HashMap<String, Stats>();
            parentedNamedMap.put(txnName, scopedStats);
        }
        for (Map.Entry<String, Stats> entry : childStats.entrySet()) {
            String scope = entry.getKey();
            if (isAsync) {
                // avoid a double slash if the scope already starts with one
                if (scope.startsWith("/")) {
                    // Both "/db" and "db" become "Async/db".
                    scope = "Async" + scope;
                } else {
                    scope = "Async/" + scope;
                }
            }
            Stats stats = scopedStats.get(scope);
            if (stats == null) {
                stats = new Stats();
                scopedStats.put(scope, stats);
            }
            stats.merge(entry.getValue());
        }
    }

    /**
     * Prints the JSON form to standard out and swallows any failure.
     */
    private void dbgPrint() {
        try {
            StringWriter stringWriter = new StringWriter();
            writeJSONString(stringWriter);
            System.out.println(stringWriter.toString());
        } catch (Exception ignore) {
        }
    }

    private static final int MAX_CHILD_SEGMENTS = 15;

    /**
     * Runs only above 15 segments: every "Custom/" key is merged into one "Custom/all". E.g. 18
     * segments with 5 custom leave 13 others plus Custom/all, 14 in all; with no custom keys the
     * map stays at 18.
     */
    private static void collapseCustomSegments(Map<String, Stats> childStats) {
        if (childStats.size() <= MAX_CHILD_SEGMENTS) {
            return;
        }

        // Entries are gathered first because removing from childStats while iterating its entrySet
        // can throw ConcurrentModificationException.
        List<Map.Entry<String, Stats>> customEntries = new ArrayList<>();
        for (Map.Entry<String, Stats> entry : childStats.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("Custom/")) {
                customEntries.add(entry);
            }
        }
        if (customEntries.isEmpty()) {
            return;
        }

        Stats stats = new Stats();
        for (Map.Entry<String, Stats> entry : customEntries) {
            childStats.remove(entry.getKey());
            stats.merge(entry.getValue());
        }
        childStats.put("Custom/all", stats);
    }

    public void createIdMap(IdMappingService mappingService) {
        replaceWithId(mappingService, statsMap);
        putIdIntoMap(mappingService, scopedStatsNamedMap, scopedStatsIdMap, false);
        putIdIntoMap(mappingService, asyncStatsNamedMap, asyncStatsIdMap, true);
        for (ExceptionData exceptionData : exceptionList) {
            // Uses the same getId lookup as the statsMap keys, so a mapped exception's txName
            // matches its transaction's id key.
            Long txId = mappingService.getId(appName, exceptionData.txName);
            if (txId != null) {
                exceptionData.txName = txId.toString();
            }
        }
    }

    private void putIdIntoMap(IdMappingService mappingService, Map<String, Map<String, Stats>> parentedNamedMap,
                              Map<String, Stats> parentedIdMap, boolean isAsync) {
        // Matches are removed after the loop because removing during iteration of these maps can
        // throw ConcurrentModificationException.
        List<String[]> matchedParentedKeys = new ArrayList<>();
        for (Map.Entry<String, Map<String, Stats>> entry : parentedNamedMap.entrySet()) { //parent-name, nameToDuration map
            String parent = entry.getKey();
            for (Map.Entry<String, Stats> nameToStats : entry.getValue().entrySet()) {
                String name = nameToStats.getKey();
                // The parent passed here is still the transaction name, since replaceWithId only
                // rewrites statsMap.
                Long idForScoped = mappingService.getParentedId(appName, name, parent, isAsync);
                if (idForScoped != null) {
                    matchedParentedKeys.add(new String[]{name, parent});
                    parentedIdMap.put(idForScoped.toString(), nameToStats.getValue());
                }
            }
        }
        for (String[] matchedParentedKey : matchedParentedKeys) {
            String name = matchedParentedKey[0];
            String parent = matchedParentedKey[1];
            Map<String, Stats> nameToStatsMap = parentedNamedMap.get(parent);
            if (nameToStatsMap != null) {
                nameToStatsMap.remove(name);
                if (nameToStatsMap.isEmpty()) {
                    parentedNamedMap.remove(parent);
                }
            }
        }
    }

    public List<ExceptionData> getExceptionList() {
        return exceptionList;
    }

    /**
     * E.g. {"/login": s} with getId returning 42 becomes {"42": s}. All matched names are removed
     * before any id is inserted, so an id whose text equals another matched name is not deleted by
     * that name's removal.
     */
    private <T> void replaceWithId(IdMappingService mappingService, Map<String, T> map) {
        Map<String, T> idMap = Maps.newHashMap();
        HashSet<String> matchedKeys = new HashSet<>();
        for (Map.Entry<String, T> entry : map.entrySet()) {
            String key = entry.getKey();
            Long id = mappingService.getId(appName, key);
            if (id != null) {
                idMap.put(id.toString(), entry.getValue());
                matchedKeys.add(key);
            }
        }
        for (String key : matchedKeys) {
            map.remove(key);
        }
        for (Map.Entry<String, T> entry : idMap.entrySet()) {
            map.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        // Shape: noParent holds statsMap, and parent and async each hold named and id maps;
        // exceptions are not written here and are reached through getExceptionList.
        JSONValue.writeJSONString(ImmutableMap.of("noParent", statsMap,
                "parent", ImmutableMap.of("named", scopedStatsNamedMap, "id", scopedStatsIdMap),
                "async", ImmutableMap.of("named", asyncStatsNamedMap, "id", asyncStatsIdMap)), out);
    }
}
