/*
 * Walks an object graph by reflection. Steps are added in order, and collect applies the first
 * step to the root object. Each later step is then applied, depth first, to every child the
 * previous step returned. A step that returns null ends its branch, and children returned by the
 * last step are never visited. The terminal steps, which return null and add objects to the shared
 * results list, therefore belong at the end.
 */
package com.alvero.plugin.netbeans6.source;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Chain of reflective steps that walks an object graph and collects
 * the objects accepted by the final step.
 */
public final class LookupChain {
  /**
   * Steps in the order they were added; the step at index i is applied to objects found at depth
   * i.
   */
  private final ArrayList steps = new ArrayList();
  /**
   * Filled only by the terminal steps; collect returns its contents as an array.
   */
  private final ArrayList results = new ArrayList();

  private interface Step {
    Object[] apply(Object objectToInspect);
  }

  public void addFieldValue(final String name) {
    steps.add(new Step() {
      public Object[] apply(Object objectToInspect) {
        ArrayList arrayList = new ArrayList();
        Class clazz = objectToInspect.getClass();
        try {
          // getDeclaredField searches only the runtime class itself, so an inherited field counts
          // as missing. A missing or inaccessible field, or a null value, yields an empty array,
          // and the branch ends without error.
          Field f = clazz.getDeclaredField(name);
          f.setAccessible(true);
          Object fieldValue = f.get(objectToInspect);
          if (fieldValue != null) {
            arrayList.add(fieldValue);
          }
        } catch (NoSuchFieldException e) {
          e.printStackTrace();
        } catch (SecurityException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        }
        return arrayList.toArray(new Object[arrayList.size()]);
      }
    });
  }

  public void addAllObjects() {
    steps.add(new Step() {
      public Object[] apply(Object objectToInspect) {
        results.add(objectToInspect);
        return null;
      }
    });
  }

  public void addMatchingClass(final String expectedClassName) {
    steps.add(new Step() {
      public Object[] apply(Object objectToInspect) {
        if (objectToInspect.getClass().getName().equals(expectedClassName)) {
          results.add(objectToInspect);
        }
        return null;
      }
    });
  }

  public void addArrayElements() {
    steps.add(new Step() {
      public Object[] apply(Object objectToInspect) {
        // The array itself becomes the child list, so each element is visited with the next step.
        // Primitive arrays are not Object[] and end the branch.
        if (!(objectToInspect instanceof Object[])) return null;
        return ((Object[]) objectToInspect);
      }
    });

  }

  public Object[] collect(Object object) {
    visit(0, object);
    return results.toArray(new Object[results.size()]);
  }

  private void visit(int stepId, Object objectToInspect) {
    // Null children, such as empty array slots, are skipped silently.
    if (objectToInspect == null) return;
    Object[] children = ((Step) steps.get(stepId)).apply(objectToInspect);
    if (children == null) return;

    if (stepId == steps.size() - 1) {
      // Nothing more to visit
      return;
    }

    for (int i = 0, childrenLength = children.length; i < childrenLength; i++) {
      visit(stepId + 1, children[i]);
    }
  }
}
