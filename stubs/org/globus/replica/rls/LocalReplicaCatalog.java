// Stand-in for the RLS client library (neither it nor an RLS server can be had here): the catalog
// is held by this process, one for each RLS URL.
package org.globus.replica.rls;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Logical names, each mapped to one or more targets. The batch operations return the mappings
 * that failed, each with its result code; the others take effect.
 */
public class LocalReplicaCatalog {
    protected Map<String, Set<String>> names = new TreeMap<String, Set<String>>();

    /** Makes new logical names, each with its first target. */
    public List createMappings(List mappings) throws RLSException {
        List failures = new ArrayList();
        for (Object o : mappings) {
            Mapping m = (Mapping) o;
            if (names.containsKey(m.getLogical()))
                failures.add(new MappingResult(m.getLogical(), m.getTarget(), MappingResult.RC_LFN_EXISTS));
            else
                names.put(m.getLogical(), new LinkedHashSet<String>(List.of(m.getTarget())));
        }
        return failures;
    }

    /** Adds targets to existing logical names. */
    public List addMappings(List mappings) throws RLSException {
        List failures = new ArrayList();
        for (Object o : mappings) {
            Mapping m = (Mapping) o;
            Set<String> targets = names.get(m.getLogical());
            if (targets == null)
                failures.add(new MappingResult(m.getLogical(), m.getTarget(), MappingResult.RC_LFN_NOT_FOUND));
            else if (!targets.add(m.getTarget()))
                failures.add(new MappingResult(m.getLogical(), m.getTarget(), MappingResult.RC_MAPPING_EXISTS));
        }
        return failures;
    }

    /** Removes mappings; a logical name goes with its last target. */
    public List deleteMappings(List mappings) throws RLSException {
        List failures = new ArrayList();
        for (Object o : mappings) {
            Mapping m = (Mapping) o;
            Set<String> targets = names.get(m.getLogical());
            if (targets == null || !targets.remove(m.getTarget()))
                failures.add(new MappingResult(m.getLogical(), m.getTarget(), MappingResult.RC_MAPPING_NOT_FOUND));
            else if (targets.isEmpty())
                names.remove(m.getLogical());
        }
        return failures;
    }

    public Results query(SimpleCatalogQuery query) throws RLSException {
        List batch = new ArrayList();
        if (query.getType().equals(SimpleCatalogQuery.queryMappingsByLogicalName)) {
            Set<String> targets = names.get(query.getParam());
            if (targets == null)
                return new Results(MappingResult.RC_LFN_NOT_FOUND, batch);
            for (String target : targets)
                batch.add(new MappingResult(query.getParam(), target, MappingResult.RC_OK));
        } else if (query.getType().equals(SimpleCatalogQuery.queryMappingsByLogicalNamePattern)) {
            Pattern pattern = Pattern.compile(("\\Q" + query.getParam() + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
            for (Map.Entry<String, Set<String>> name : names.entrySet())
                if (pattern.matcher(name.getKey()).matches())
                    for (String target : name.getValue())
                        batch.add(new MappingResult(name.getKey(), target, MappingResult.RC_OK));
        } else {
            throw new RLSException("Unsupported query type " + query.getType());
        }
        return new Results(MappingResult.RC_OK, batch);
    }
}
