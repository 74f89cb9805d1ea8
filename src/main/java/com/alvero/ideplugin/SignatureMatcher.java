/*
 * Checks whether parameter type names from a query match the declared parameters of a method,
 * where T is whatever a subclass renders to a type name through describe. Declared names are
 * normalized by dropping generics and turning varargs into arrays, then compared position by
 * position.
 */
package com.alvero.ideplugin;

import com.alvero.util.Strings;

import java.util.ArrayList;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SignatureMatcher<T> {

    public boolean matchesSignatures(@NotNull String[] parameters,
                                     @Nullable T[] declaredParameters,
                                     @Nullable HashSet<String> toleratedArrayTypeNames) {
        // Missing declared parameters, or a different count, never match.
        if (declaredParameters == null) {
            return false;
        }

        if (parameters.length != declaredParameters.length) {
            return false;
        }

        ArrayList<String> declaredParameterTypeNames = new ArrayList<>();
        for (T declaredParameter : declaredParameters) {
            String declaredType;
            // If describe throws for any parameter, the error is logged and the whole signature
            // counts as not matching.
            try {
                declaredType = describe(declaredParameter);
            } catch (Throwable e) {
                IdeLogger.logThrowable(e);
                return false;
            }
            declaredParameterTypeNames.add(declaredType);
        }

        for (int i = 0; i < parameters.length; i++) {
            String parameterType = parameters[i];
            String declaredParameterType = normalizeType(declaredParameterTypeNames.get(i));
            // A position matches on equal names, or when the query name with '$' changed to '.'
            // equals the declared one, e.g. a.Outer$Inner against a.Outer.Inner.
            if (!declaredParameterType.equals(parameterType) &&
                    !declaredParameterType.equals(parameterType.replace('$', '.'))) {
                // Otherwise it matches only if tolerated names are given, both sides have the same
                // array depth, the declared base type is tolerated and the query base type is
                // java.lang.Object. For example, with T tolerated, declared T[] matches
                // java.lang.Object[].
                if (toleratedArrayTypeNames != null) {
                    ParsedType declaredType = new ParsedType(declaredParameterType);
                    ParsedType parsedParameterType = new ParsedType(parameterType);
                    if (declaredType.arrayDimensions == parsedParameterType.arrayDimensions) {
                        if (!toleratedArrayTypeNames.contains(declaredType.typeName)) {
                            return false;
                        }
                        if (!"java.lang.Object".equals(parsedParameterType.typeName)) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }

        return true;
    }

    @NotNull
    protected abstract String describe(@NotNull T item);

    /**
     * For example, List<String>... becomes List[].
     */
    static String normalizeType(@NotNull String declaredParameter) {
        declaredParameter = stripGenerics(declaredParameter);

        // turn varargs into an array type
        if (declaredParameter.endsWith("...")) {
            declaredParameter = declaredParameter.substring(0, declaredParameter.length() - 3) + "[]";
        }

        return declaredParameter;
    }

    /**
     * Removes everything from the first '<' through the last '>', so Map<K, List<V>> becomes Map.
     * The name is kept as is when it has no '<' or when its last '>' comes before it.
     */
    private static String stripGenerics(@NotNull String typename) {
        int p0 = typename.indexOf('<');
        if (p0 == -1) {
            return typename;
        }
        int p1 = typename.lastIndexOf('>');
        if (p1 < p0) {
            return typename;
        }
        return typename.substring(0, p0) + typename.substring(p1 + 1);
    }

    private static class ParsedType {

        private int arrayDimensions;
        private String typeName;

        /**
         * Counts and strips trailing [] pairs: int[][] gives typeName int and arrayDimensions 2.
         */
        ParsedType(String type) {
            this.typeName = type;
            this.arrayDimensions = 0;
            while (this.typeName.endsWith("[]")) {
                this.arrayDimensions++;
                this.typeName = Strings.removeSuffix(this.typeName, "[]");
            }
        }
    }


}
