/*
 * Walks a compilation unit and keeps the class, method or variable declaration whose element
 * equals a given element. Each visit checks the current path before it goes into the children, so
 * nested declarations are searched too. After scan, tree holds the last match found, or null if
 * nothing matched.
 */
package com.alvero.plugin.netbeans70.source;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreePath;
import com.sun.source.util.TreePathScanner;

import javax.lang.model.element.Element;

import org.netbeans.api.java.source.CompilationInfo;

/**
 * Finds the tree of an element
 */
class ElementTreeFinder extends TreePathScanner<Void, Void> {
    private final Element element;
    private final CompilationInfo info;
    /**
     * This is the result that callers read after scan.
     */
    Tree tree;

    public ElementTreeFinder(Element element, CompilationInfo info) {
        this.element = element;
        this.info = info;
    }

    @Override
    public Void visitClass(ClassTree node, Void p) {
        return matchClass(node, p);
    }

    @Override
    public Void visitMethod(MethodTree node, Void p) {
        return matchMethod(node, p);
    }

    @Override
    public Void visitVariable(VariableTree node, Void p) {
        return matchVariable(node, p);
    }

    public Void matchVariable(VariableTree node, Void p) {
        recordIfMatch();
        // The superclass call comes after recording, so members nested inside this declaration are
        // still visited.
        super.visitVariable(node, p);
        return null;
    }

    public Void matchMethod(MethodTree node, Void p) {
        recordIfMatch();
        super.visitMethod(node, p);
        return null;
    }

    public Void matchClass(ClassTree node, Void p) {
        recordIfMatch();
        super.visitClass(node, p);
        return null;
    }

    public void recordIfMatch() {
        TreePath current = getCurrentPath();
        Element e = info.getTrees().getElement(current);
        // A later match replaces an earlier one in tree.
        if (element.equals(e)) {
            tree = current.getLeaf();
        }
    }

}
