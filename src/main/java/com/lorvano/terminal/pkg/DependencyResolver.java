/*
 * Works out which packages must be installed for a target, using the PackageManager's findPackage
 * and isInstalled. resolve walks each package's depends list depth-first and merges the results
 * into a Resolution, placing each dependency ahead of its dependant in toInstall. topologicalOrder
 * separately reorders a given list with Kahn's algorithm, using only edges between the listed
 * packages. Both strip version constraints in the same way before matching names.
 */
package com.lorvano.terminal.pkg;

import com.lorvano.terminal.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// handles dependency resolution with topological sorting
public final class DependencyResolver {

    private final PackageManager pm;

    public DependencyResolver(PackageManager pm) {
        this.pm = pm;
    }

    // resolve dependencies; cycles are reported in the result
    public Resolution resolve(String target) {
        // Holds the packages on the current descent path, not every package seen so far.
        Set<String> visiting = new HashSet<>();
        return resolve(target, visiting);
    }

    private Resolution resolve(String target, Set<String> visiting) {
        Resolution res = new Resolution();
        res.root = target;

        // A name already on the path is recorded as a cycle and not expanded again, which stops
        // endless recursion.
        if (visiting.contains(target)) {
            res.cycles.add(target);
            return res;
        }
        visiting.add(target);

        PackageInfo info = pm.findPackage(target);
        if (info == null) {
            res.missing.add(target);
            return res;
        }

        // An installed package ends the descent, so its own dependencies are not checked.
        if (pm.isInstalled(target)) {
            res.alreadyInstalled.add(target);
            return res;
        }

        // check dependencies
        if (info.depends != null) {
            for (String dep : info.depends) {
                // strip version constraints
                String depName = stripVersion(dep);
                // Each dependency gets its own copy of the path, so a shared dependency is not
                // mistaken for a cycle. It is resolved once per path, though: if A depends on B
                // and C, and both depend on D, toInstall becomes [D, B, D, C, A].
                Resolution depRes = resolve(depName, new HashSet<>(visiting));
                res.toInstall.addAll(depRes.toInstall);
                res.missing.addAll(depRes.missing);
                res.alreadyInstalled.addAll(depRes.alreadyInstalled);
                res.cycles.addAll(depRes.cycles);
            }
        }

        // add self after deps (topological order)
        if (!res.alreadyInstalled.contains(target)) {
            // The target is added even when dependencies were missing or cyclic; callers check
            // ok() to tell.
            res.toInstall.add(target);
        }

        return res;
    }

    /**
     * Cuts at the first '<', '>', '=' or '(' and trims the rest; a string with none of these is
     * returned unchanged and untrimmed.
     */
    private String stripVersion(String dep) {
        // "pkg (>= 1.0)" -> "pkg"
        // "pkg>=1.0" -> "pkg"
        int sp = -1;
        for (int i = 0; i < dep.length(); i++) {
            char c = dep.charAt(i);
            if (c == '<' || c == '>' || c == '=' || c == '(') {
                sp = i;
                break;
            }
        }
        return sp >= 0 ? dep.substring(0, sp).trim() : dep;
    }

    // kahn's algorithm for topological sort
    public List<String> topologicalOrder(List<String> packages) {
        Map<String, Integer> inDegree = new HashMap<>();
        Map<String, List<String>> graph = new HashMap<>();

        for (String pkg : packages) {
            inDegree.put(pkg, 0);
            graph.put(pkg, new ArrayList<>());
        }

        // build graph
        for (String pkg : packages) {
            PackageInfo info = pm.findPackage(pkg);
            if (info != null && info.depends != null) {
                for (String dep : info.depends) {
                    String depName = stripVersion(dep);
                    // Dependencies outside the list add no edge. An edge runs from the dependency
                    // to the dependant, raising the dependant's in-degree.
                    if (packages.contains(depName)) {
                        graph.get(depName).add(pkg);
                        inDegree.put(pkg, inDegree.get(pkg) + 1);
                    }
                }
            }
        }

        // queue of nodes with no incoming edges
        List<String> result = new ArrayList<>();
        // A LinkedHashSet used as a FIFO queue. The starting nodes follow HashMap iteration order,
        // so independent packages may not keep their input order.
        LinkedHashSet<String> queue = new LinkedHashSet<>();

        for (Map.Entry<String, Integer> entry : inDegree.entrySet()) {
            if (entry.getValue() == 0) {
                queue.add(entry.getKey());
            }
        }

        while (!queue.isEmpty()) {
            String node = queue.iterator().next();
            queue.remove(node);
            result.add(node);

            for (String neighbor : graph.get(node)) {
                int nd = inDegree.get(neighbor) - 1;
                inDegree.put(neighbor, nd);
                if (nd == 0) {
                    queue.add(neighbor);
                }
            }
        }

        // For example, if A needs B and B needs A, neither reaches zero, the result stays empty,
        // and the input is returned as is. Duplicate names in the input also make the sizes differ
        // and trigger this fallback.
        if (result.size() != packages.size()) {
            Logger.w("DepResolver", "cycle detected, falling back");
            // fallback: just return original order
            result.clear();
            result.addAll(packages);
        }

        return result;
    }

    /**
     * toInstall can be filled even when ok() is false, because missing and cyclic names do not
     * stop collection.
     */
    public static class Resolution {
        public String root;
        public List<String> toInstall = new ArrayList<>();
        public List<String> alreadyInstalled = new ArrayList<>();
        public List<String> missing = new ArrayList<>();
        public List<String> cycles = new ArrayList<>();

        public boolean ok() {
            return missing.isEmpty() && cycles.isEmpty();
        }
    }
}
