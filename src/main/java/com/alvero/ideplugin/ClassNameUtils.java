/*
 * Parses JVM-style class names. Numeric "$N" segments are peeled off the end and returned as ints,
 * and the text before the first '$' is taken as the outer name. stripSuffixes and getSuffixNumbers
 * share one loop, collectSuffixNumbers. getCandidateClassNames builds the names to try when
 * looking up a class, and adds guessed names only when the source file is not a .java file.
 */
package com.alvero.ideplugin;

import com.alvero.util.CollectionUtils;
import com.alvero.util.Strings;

import java.util.ArrayList;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClassNameUtils {
  // Strips trailing numeric "$N" segments, collecting the numbers in original order
  private static String collectSuffixNumbers(String cls, @Nullable ArrayList<Integer> list) {
    String result = cls;

    try {
      while(true) {
        int start = result.lastIndexOf('$');
        // The loop stops when no '$' remains, when '$' is the first character (as in "$5"), or
        // when '$' ends the name, so an empty segment is never parsed.
        if (start == 0 || start == result.length() - 1 || start == -1) {
          break;
        }
        // A non-numeric segment throws, which ends the loop but keeps the numbers already found:
        // "A$x$2" returns "A$x" with the list [2].
        int num = Integer.valueOf(result.substring(start + 1));
        if (list != null) {
          list.add(num);
        }

        result = result.substring(0, start);
      }
    } catch (NumberFormatException e) {
    }

    if (list != null) {
      // Numbers are gathered innermost first, so reversing restores source order: "Outer$1$2"
      // yields [1, 2] and returns "Outer".
      Collections.reverse(list);
    }

    return result;
  }

  public static String stripSuffixes(String className) {
    return collectSuffixNumbers(className, null);
  }

  public static String getOuterClassName(String className) {
    int ind = className.indexOf('$');
    if (ind != -1) {
      return className.substring(0, ind);
    } else {
      return className;
    }
  }

  public static int[] getSuffixNumbers(String className) {
    ArrayList<Integer> suffixes = new ArrayList();
    collectSuffixNumbers(className, suffixes);
    int[] result = new int[suffixes.size()];

    for(int i = 0; i < result.length; ++i) {
      result[i] = suffixes.get(i);
    }

    return result;
  }

  public static boolean isLambdaName(@NotNull String className) {
    return className.toLowerCase().contains("lambda$");
  }

  public static boolean isJavaFileName(@NotNull String fileName) {
    return fileName.toLowerCase().endsWith(".java");
  }

  public static boolean isSyntheticName(@NotNull String className) {
    return className.startsWith("<") && className.endsWith(">");
  }

  public static String[] getCandidateClassNames(@NotNull String outerName, @Nullable String sourceFile) {
    // A missing or .java source file gives no basis for guessing, so only the given name is
    // returned.
    if (sourceFile == null || isJavaFileName(sourceFile)) {
      return new String[]{outerName};
    }
    ArrayList<String> result = new ArrayList();
    if (outerName.endsWith("$class")) {
      result.add(Strings.removeSuffix(outerName, "$class"));
    }

    result.add(outerName);
    int lastDotInFileName = sourceFile.lastIndexOf('.');
    String fileNameWoExtension = lastDotInFileName > 0 ? sourceFile.substring(0, lastDotInFileName) : sourceFile;
    int lastDotInClassName = outerName.lastIndexOf('.');
    // With no package dot, the file name alone is used. For example, "a.b.Foo$class" with
    // "Bar.scala" yields ["a.b.Foo", "a.b.Foo$class", "a.b.Bar"].
    String guessedName = lastDotInClassName <= 0 ? fileNameWoExtension : outerName.substring(0, lastDotInClassName + 1) + fileNameWoExtension;
    if (!guessedName.equals(outerName)) {
      result.add(guessedName);
    }

    return CollectionUtils.toStringArray(result);
  }
}
