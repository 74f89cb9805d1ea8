/*
 * Resolves an element handle inside the current compilation and records the source character range
 * of that element's declaration. It first moves the compilation to the resolved phase, then scans
 * the compilation unit with ElementTreeFinder and reads the start and end positions of the tree it
 * matched. Callers read startOffset and endOffset after the task has run.
 */
package com.alvero.plugin.netbeans70.source;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.util.SourcePositions;

import java.io.IOException;

import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;

import org.netbeans.api.java.source.CompilationController;
import org.netbeans.api.java.source.ElementHandle;
import org.netbeans.api.java.source.JavaSource;
import org.netbeans.api.java.source.Task;

/**
 * Resolves element tree offset
 */
final class ElementPositionTask implements Task<CompilationController> {
    final ElementHandle<? extends Element> handle;
    int startOffset;
    int endOffset;

    ElementPositionTask(ElementHandle<? extends Element> handle) {
        if (handle == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        // -1 means no range was found. It stays -1 if the handle does not resolve, names a
        // package, or has no matching tree.
        startOffset = -1;
        endOffset = -1;

        this.handle = handle;
    }

    public void resolveRange(CompilationController w) {
        try {
            // The element lookups below need the resolved phase.
            w.toPhase(JavaSource.Phase.RESOLVED);
        } catch (IOException ex) {

        }
        Element el = handle.resolve(w);
        // Returns early and leaves both offsets at -1.
        if (el == null || el.getKind() == ElementKind.PACKAGE) {
            return;
        }
        ElementTreeFinder et = new ElementTreeFinder(el, w);
        CompilationUnitTree compilationUnit = w.getCompilationUnit();
        et.scan(compilationUnit, null);
        if (et.tree != null) {
            SourcePositions p = w.getTrees().getSourcePositions();
            // SourcePositions returns long values, which are narrowed to int here.
            startOffset = (int) p.getStartPosition(compilationUnit, et.tree);
            endOffset = (int) p.getEndPosition(compilationUnit, et.tree);
        }
    }

    public void run(CompilationController w) {
        resolveRange(w);
    }
}
