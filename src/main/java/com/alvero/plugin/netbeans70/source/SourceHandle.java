package com.alvero.plugin.netbeans70.source;

import javax.lang.model.element.TypeElement;

import org.netbeans.api.java.source.ElementHandle;
import org.netbeans.api.java.source.JavaSource;

/**
 * Stores a link to a {@link TypeElement} from a {@link JavaSource}.
 */
final class SourceHandle {

    /**
     * Link to the source.
     */
    final JavaSource source;

    /**
     * Link to a {@link TypeElement}.
     */
    final ElementHandle<TypeElement> typeHandle;

    /**
     * Both arguments are required; a null for either throws IllegalArgumentException, so the
     * fields are never null after construction.
     */
    public SourceHandle(JavaSource source, ElementHandle<TypeElement> typeHandle) {
        if (source == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (typeHandle == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }

        this.source = source;
        this.typeHandle = typeHandle;
    }
}
