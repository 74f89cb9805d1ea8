/*
 * Stand-in for the NetBeans 6.5 Java support's RepositoryUpdater (its indexer of the source and
 * binary roots), which the 6.5 generation reaches by name for the roots scanned: here the roots the
 * open projects registered in GlobalPathRegistry (sources; boot and compile paths as binaries), which
 * the served Java infrastructure indexes.
 */
package org.netbeans.modules.java.source.usages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.netbeans.api.java.classpath.ClassPath;
import org.netbeans.api.java.classpath.GlobalPathRegistry;
import org.netbeans.spi.java.classpath.support.ClassPathSupport;
import org.openide.filesystems.FileObject;

public final class RepositoryUpdater {
    private static final RepositoryUpdater DEFAULT = new RepositoryUpdater();

    static RepositoryUpdater getDefault() {
        return DEFAULT;
    }

    ClassPath getScannedSources() {
        return ClassPathSupport.createClassPath(GlobalPathRegistry.getDefault().getSourceRoots().toArray(new FileObject[0]));
    }

    ClassPath getScannedBinaries() {
        List<FileObject> roots = new ArrayList<>();
        for (String id : new String[] {ClassPath.BOOT, ClassPath.COMPILE}) {
            for (ClassPath path : GlobalPathRegistry.getDefault().getPaths(id)) {
                roots.addAll(Arrays.asList(path.getRoots()));
            }
        }
        return ClassPathSupport.createClassPath(roots.toArray(new FileObject[0]));
    }
}
